/*
 * Demo screen for a low-frequency tag reader: the Start button initializes the reader and
 * registers a tag listener, and each tag found appends a hex line to a text view and plays a
 * sound. Views binds the buttons and keeps Start and Stop enabled opposite to each other through
 * setRunning. Leaving the screen (onStop) and destroying it both uninitialize the reader, so
 * reading does not continue in the background.
 */
package pl.ralririo.pgo;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvivan.function.openapi.unstable.StLf;

import pl.ralririo.pgo.utils.CommMonitorUtil;

/**
 * 测试低频模块
 *
 * 模块型号：Model D
 */
public class ActivityModelD extends Activity {
    /**
     * Obtained during construction of the activity, before onCreate runs.
     */
    StLf.TransceiverModelD modelD = StLf.getInstanceAs(StLf.TransceiverModel.TransceiverModelD).getTransceiverAs(StLf.TransceiverModelD.class);
    Views views;
    CommMonitorUtil.SoundsHelper soundsHelper = new CommMonitorUtil.SoundsHelper(this);
    StringBuilder sb = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity4_d);
        setTitle("Low Frequency Moddel D 134KHZ Demo");

        // Views must be built after setContentView, because its field initializers look up views
        // in the inflated layout.
        views = new Views();
        soundsHelper.init();
        soundsHelper.loadSoundManager();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the activity shuts the reader down and resets the buttons, so Start has to be
        // pressed again on return.
        onUiBtnUninit();
    }

    @Override
    protected void onDestroy() {
        // Uninitialized before the sound manager is released; this may repeat the uninit already
        // done in onStop.
        modelD.uninit();
        views.setRunning(false);
        soundsHelper.unloadSoundManager();
        super.onDestroy();
    }

    protected void onUiBtnStart() {
        // If init fails the method returns early, so no listener is set and the buttons stay in
        // the stopped state.
        if (!modelD.init()) return;
        // Waits 100 ms after init before registering the listener.
        SystemClock.sleep(100L);
        modelD.setTagListener(new StLf.TransceiverModelD.TagInfoListener() {
            @Override
            public void onNewTag(final StLf.TransceiverModelD.TagInfo tagInfo) {
                // Tag callbacks are moved to the UI thread, since views may only be changed there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        soundsHelper.playSounds(1, 0);
                        // Long.toHexString prints the value in lowercase without leading zeros,
                        // e.g. 6699 gives "tagInfo:1a2b" followed by CRLF.
                        views.tvUid.setText(views.tvUid.getText().toString() + "tagInfo:" + Long.toHexString(tagInfo.getFirst64BitsAsLong()) + "\r\n");
                    }
                });
            }
        });
        views.setRunning(true);
    }

    protected void onUiBtnUninit() {
        modelD.uninit();
        views.setRunning(false);
    }

    private class Views {
        TextView tvUid = findViewById(R.id.idActivityModelD_tvUid);
        Button btnInit = findViewById(R.id.idActivityModelD_btnInit);
        Button btnUninit = findViewById(R.id.idActivityModelD_btnUninit);
        Button btnClearRecords = findViewById(R.id.idActivityModelD_btnClearRecords);

        private Views() {
            btnInit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUiBtnStart();
                }
            });
            btnUninit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUiBtnUninit();
                }
            });

            btnClearRecords.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tvUid.setText("");
                }
            });

            // Starts in the stopped state: only Start is enabled.
            setRunning(false);
        }

        /**
         * Enables Start when not running and Stop when running, so only one of them can be pressed
         * at a time.
         */
        public void setRunning(boolean running) {
            btnInit.setEnabled(!running);
            btnUninit.setEnabled(running);
        }
    }

}
