/*
 * Shows a dialog of storage and memory figures. onCreate hides the statistics block behind a
 * progress image and starts GetStatsTask, which measures the app data directory and the parent of
 * the external cache directory off the UI thread. onPostExecute fills the storage rows through
 * showStats or shows an error toast, then reveals the block. After a successful fill, a Handler
 * loop rereads native heap and Java runtime memory once a second until dismiss removes the pending
 * message. Each value appears as readable text beside a percentage of its maximum or total.
 */
package pl.ralririo.pgo.diagnostics;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.ralririo.pgo.R;

public class DiagnosticsDialog extends Dialog {
    /**
     * Message code of the refresh tick; dismiss removes messages with this code.
     */
    final int HANDLER_WHAT         = 100;
    /**
     * Delay in milliseconds between heap refreshes.
     */
    final int HANDLER_REFRESH_TIME = 1000;
    Context context             = null;
    ImageView progressImage = null;
    LinearLayout linearLayout = null;
    Button buttonClose       = null;
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A null message or one with another code is ignored and does not reschedule, so the
            // loop only continues from its own tick.
            if (msg != null && msg.what == HANDLER_WHAT)
            {
                try
                {
                    // Native heap figures are shown against getNativeHeapSize and runtime figures
                    // against maxMemory, so each available row reads 100.00 %.
                    long total = Debug.getNativeHeapAllocatedSize();
                    long max   = Debug.getNativeHeapSize();
                    long free  = Debug.getNativeHeapFreeSize();

                    long run_total = Runtime.getRuntime().totalMemory();
                    long run_max   = Runtime.getRuntime().maxMemory();
                    long run_free  = Runtime.getRuntime().freeMemory();

                    DiagnosticsDialog.this.setText(R.id.diag_heap_available,        DiagnosticsHelpers.bytesToHuman(max));
                    DiagnosticsDialog.this.setPercent(R.id.diag_heap_available_p,   max, max);
                    DiagnosticsDialog.this.setText(R.id.diag_heap_free,             DiagnosticsHelpers.bytesToHuman(free));
                    DiagnosticsDialog.this.setPercent(R.id.diag_heap_free_p,        max, free);
                    DiagnosticsDialog.this.setText(R.id.diag_heap_allocated,        DiagnosticsHelpers.bytesToHuman(total));
                    DiagnosticsDialog.this.setPercent(R.id.diag_heap_allocated_p,   max, total);

                    DiagnosticsDialog.this.setText(R.id.diag_runtime_available,         DiagnosticsHelpers.bytesToHuman(run_max));
                    DiagnosticsDialog.this.setPercent(R.id.diag_runtime_available_p,    run_max, run_max);
                    DiagnosticsDialog.this.setText(R.id.diag_runtime_free,              DiagnosticsHelpers.bytesToHuman(run_free));
                    DiagnosticsDialog.this.setPercent(R.id.diag_runtime_free_p,         run_max, run_free);
                    DiagnosticsDialog.this.setText(R.id.diag_runtime_allocated,         DiagnosticsHelpers.bytesToHuman(run_total));
                    DiagnosticsDialog.this.setPercent(R.id.diag_runtime_allocated_p,    run_max, run_total);
                }
                catch (Exception e)
                {

                }
                // Reposts even when a read or a view update threw, so one failure does not stop
                // the refresh.
                handler.sendEmptyMessageDelayed(HANDLER_WHAT, HANDLER_REFRESH_TIME);
            }
        }
    };

    public DiagnosticsDialog(Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public void dismiss()
    {
        // Removing the queued tick ends the self-rescheduling loop; without it the handler would
        // keep updating the closed dialog every second.
        handler.removeMessages(HANDLER_WHAT);
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_diagnostics);

        setTitle(context.getString(R.string.diag_title));
        setCancelable(true);

        linearLayout = findViewById(R.id.diag_statistics);
        // Statistics stay hidden until GetStatsTask finishes.
        linearLayout.setVisibility(View.GONE);

        progressImage =  findViewById(R.id.diag_progress_image);
        progressImage.setVisibility(View.VISIBLE);
        // setAlpha(int) takes 0–255, so the image is partly transparent (100 of 255) while loading
        // and is dimmed to 25 once results arrive.
        progressImage.setAlpha(100);

        buttonClose = findViewById(R.id.diag_button);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                DiagnosticsDialog.this.dismiss();
            }
        });

        new GetStatsTask().execute();
    }

    private class GetStatsTask extends AsyncTask<Void,Void,ArrayList<Diagnostics>>
    {
        @Override
        protected ArrayList<Diagnostics> doInBackground(Void... params)
        {
            try
            {
                // Index 0 is internal storage and index 1 the external one; showStats depends on
                // this order.
                Diagnostics main = new Diagnostics(context.getApplicationInfo().dataDir).runDiagnostics();
                // A null external cache directory throws here, which the catch turns into a null
                // result and the error toast.
                Diagnostics sd =   new Diagnostics(context.getExternalCacheDir().getParentFile().getAbsolutePath()).runDiagnostics();

                ArrayList<Diagnostics> result = new ArrayList<Diagnostics>();
                result.add(main);
                result.add(sd);
                return result;
            }
            catch (Exception e)
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Diagnostics> result)
        {
            if(result != null)
            {
                DiagnosticsDialog.this.showStats(result);
            }
            else
            {
                Toast.makeText(context, R.string.diag_error, Toast.LENGTH_SHORT).show();
            }

            // Runs in both branches, so the block becomes visible even after an error, with its
            // labels as the layout left them.
            progressImage.setAlpha(25);
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showStats(ArrayList<Diagnostics> result)
    {
        try
        {
            // Percentages use each path's total bytes as the whole, so the total rows read 100.00
            // %, or 0.00 % when the total is 0.
            setText(R.id.diag_phone_total,          result.get(0).getTotalHRMemory());
            setPercent(R.id.diag_phone_total_p,       result.get(0).getTotalMemory(),   result.get(0).getTotalMemory());
            
            setText(R.id.diag_phone_free,           result.get(0).getFreeHRMemory());
            setPercent(R.id.diag_phone_free_p,        result.get(0).getTotalMemory(),   result.get(0).getFreeMemory());
            
            setText(R.id.diag_phone_busy,           result.get(0).getBusyHRMemory());
            setPercent(R.id.diag_phone_busy_p,        result.get(0).getTotalMemory(),   result.get(0).getBusyMemory());
            
            setText(R.id.diag_phone_app,            result.get(0).getConsumedHRMemory());
            setPercent(R.id.diag_phone_app_p,         result.get(0).getTotalMemory(),   result.get(0).getConsumedMemory());
            
            setText(R.id.diag_sd_total,             result.get(1).getTotalHRMemory());
            setPercent(R.id.diag_sd_total_p,          result.get(1).getTotalMemory(),   result.get(1).getTotalMemory());
            
            setText(R.id.diag_sd_free,              result.get(1).getFreeHRMemory());
            setPercent(R.id.diag_sd_free_p,           result.get(1).getTotalMemory(),   result.get(1).getFreeMemory());
            
            setText(R.id.diag_sd_busy,              result.get(1).getBusyHRMemory());
            setPercent(R.id.diag_sd_busy_p,           result.get(1).getTotalMemory(),   result.get(1).getBusyMemory());
            
            setText(R.id.diag_sd_app,               result.get(1).getConsumedHRMemory());
            setPercent(R.id.diag_sd_app_p,            result.get(1).getTotalMemory(),   result.get(1).getConsumedMemory());
        }
        catch (Exception e)
        {
        }
        // Starts the heap loop only here, so it never runs when GetStatsTask returned null or the
        // dialog was dismissed first.
        if (isShowing()) handler.sendEmptyMessage(HANDLER_WHAT);
    }

    private void setText(int id, String text)
    {
        // A view id missing from the current layout throws here; both callers catch it.
        TextView obj = ((TextView)findViewById(id));
        obj.setText(text);
    }

    /**
     * Shows part as a percentage of whole, capped at 100. For example, whole 200 and part 50 give
     * 25.00 %. Part ≥ whole gives 100.00 %, and either value ≤ 0 gives 0.00 %.
     */
    private void setPercent(int id, long whole, long part)
    {
        double value = 100;

        if(whole > 0 && part > 0)
        {
            if(part < whole)
            {
                value = 100.0 * ((double) part / (double) whole);
            }
        }
        else
        {
            value = 0.0;
        }

        // Grouping never appears because value is at most 100, so the replace only turns a
        // locale's comma decimal separator into a dot, e.g. 25,00 becomes 25.00.
        String result = String.format("%,.2f", value);

        // %% emits the literal percent sign after a space.
        setText(id, String.format("%s %%", result.replace(',', '.')));
    }
}
