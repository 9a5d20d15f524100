/*
 * Shows a crash report built from intent extras. onCreate reads the exception name, message, stack
 * trace and custom logs, joins them into one numbered text, saves it through Tools.writeToFile and
 * opens a dialog. Choosing to send starts an email chooser with that text and then closes the
 * activity; choosing to close only finishes it.
 */
package pl.ralririo.pgo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

import pl.ralririo.pgo.R;

public class CrashActivity extends Activity {

        /**
         * Extra keys that the launching code must use when putting the four crash strings into the
         * intent.
         */
        public static final String EXCEPTION = "map_activity_exception";
        public static final String STACK_TRACE = "map_activity_stack_trace";
        public static final String EXCEPTION_MESSAGE = "map_activity_message";
        public static final String CUSTOM_LOGS = "map_activity_logs";

        String exception;
        String stackTrace;
        String exceptionMessage;
        String customLogs;
        String body;

        private final String logFileName = "PGOManager_crashLogs";

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_crash);

            // A missing extra gives null, which the string concatenation below prints as the word
            // null rather than failing.
            exception = getIntent().getStringExtra(EXCEPTION);
            stackTrace = getIntent().getStringExtra(STACK_TRACE);
            exceptionMessage = getIntent().getStringExtra(EXCEPTION_MESSAGE);
            customLogs = getIntent().getStringExtra(CUSTOM_LOGS);

            // The body keeps the four parts in fixed numbered sections. mail sends this same
            // field, so it must be built before the dialog can be answered.
            body = "1. EXCEPTION: " + exception + "\n" +
                    "2. MESSAGE: " + exceptionMessage + "\n" +
                    "3. STACK: " + "\n" + stackTrace +
                    "\n4. LOGS: " + "\n" + customLogs;
            // A failed write is swallowed, so the dialog is still shown.
            try {
                Tools.writeToFile(this, logFileName, body);
            } catch (Exception e) {
            }

            new AlertDialog.Builder(this)
                    .setTitle("B\u0142\u0105d")
                    .setMessage("Wyst\u0105pi\u0142 b\u0142\u0105d " + exception + ". Raport zosta\u0142 zapisany na karcie SD w pliku \"" + logFileName + "\".\n" +
                            "Czy chcesz wys\u0142a\u0107 raport?\n" + stackTrace)
                    .setPositiveButton("Wy\u015blij raport", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mail();
                            finish();
                        }
                    })
                    .setNegativeButton("Zamknij", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        public void mail()
        {
            // The message/rfc822 type narrows the chooser to apps that handle email. The subject
            // gets the current local time, so each report's subject carries when it was sent.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[] { "crash-reports@mail.example" });
            i.putExtra(Intent.EXTRA_TEXT, body.toString());
            i.putExtra(Intent.EXTRA_SUBJECT, "PGOManager - raport o b\u0142\u0119dzie " + new Date().toString());
            i.setType("message/rfc822");
            startActivity(Intent.createChooser(i,"Wysy\u0142anie raportu o b\u0142\u0119dzie"));
        }
}
