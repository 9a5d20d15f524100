/*
 * Autocomplete text field that shows a caller-supplied progress bar while its filter runs: the bar
 * appears when filtering starts and is hidden when the filter reports its result count.
 * setLoadingIndicator must be called before the first filtering, since both callbacks use the
 * field without a null check.
 */
package pl.ralririo.pgo.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

public class AutoCompleteTextViewWithProgressBar extends AutoCompleteTextView {
    private ProgressBar mLoadingIndicator;

    public AutoCompleteTextViewWithProgressBar(Context context) {
        super(context);
    }

    public AutoCompleteTextViewWithProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteTextViewWithProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        mLoadingIndicator.setVisibility(View.VISIBLE);
        super.performFiltering(text, keyCode);
    }

    @Override
    public void onFilterComplete(int count) {
        // Hidden before the superclass updates the dropdown, and this happens even when the count
        // is zero.
        mLoadingIndicator.setVisibility(View.GONE);
        super.onFilterComplete(count);
    }
}
