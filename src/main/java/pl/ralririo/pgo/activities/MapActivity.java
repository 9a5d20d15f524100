/*
 * Opens a map screen from a serialized marker list passed in the launching intent and builds the
 * loading dialog that goes with it. onCreate inflates the layout and hides the map view, reads the
 * list, and composes the dialog message, adding a note about the marker limit when the caller asks
 * for it. Each step is written to a bounded text log, which goes to the crash handler if any step
 * throws.
 */
package pl.ralririo.pgo.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;

import java.util.ArrayList;
import java.util.List;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.map.MapVals;
import pl.ralririo.pgo.utils.Locationable;
import pl.ralririo.pgo.utils.Tools;

public class MapActivity extends BaseActivity {

    public static final String DISPLAY_MARKERS_LIMIT = "map_activity_display_markers_limit";

    public static final int MARKERS_LIMIT = 1000;

    /**
     * Holds the step log passed to Tools.handleCrash; created on the first log call.
     */
    StringBuilder logBuilder = null;

    /**
     * loading dialog for the map
     **/
    ProgressDialog dialog = null;
    List<? extends Locationable> pgoList = null;

    private void log(String string) {
        // Once the text passes 10000 characters the whole buffer is dropped and started fresh, so
        // the log keeps only recent steps.
        if (null == logBuilder || logBuilder.length() > 10000)
            logBuilder = new StringBuilder();
        logBuilder.append(string + "\n");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        log("onCreate() starts");

        super.onCreate(savedInstanceState);

        try {

            setContentView(pl.ralririo.pgo.R.layout.activity_map);
            // Alpha 0 makes the map invisible while it still takes its place in the layout.
            findViewById(R.id.map).setAlpha(0);

            // If the extra is missing, the cast value is null and reading data throws, which the
            // catch below reports.
            pgoList = ((MapVals) getIntent().getSerializableExtra("pgo_list_activity_map_data")).data;
                if( null==pgoList )
                    pgoList = new ArrayList<>();

                String msg = getString(R.string.map_loading_msg);
                // Defaults to false when the caller did not set the flag.
                boolean showLimited = getIntent().getBooleanExtra(DISPLAY_MARKERS_LIMIT, false);
                // The limit is passed to the format string as text, so the note shows "1000".
                if (showLimited)
                    msg += "\n\n" + String.format(getString(R.string.tooManyMapPoints), String.valueOf(MARKERS_LIMIT));

                dialog = new ProgressDialog(this);
                dialog.setMessage(msg);
                dialog.setTitle(getString(R.string.map_loading_title));

        } catch (Exception e) {
            log("onCreate() fails");
            // The log lets the crash report show how far onCreate got before the failure.
            Tools.handleCrash(this, e, logBuilder);
        }

        log("onCreate() ends");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }
}
