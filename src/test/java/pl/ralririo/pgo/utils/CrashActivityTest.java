/*
 * Follows a crash from the failing activity to the crash report. MapActivity fails in onCreate,
 * finishes and starts the report screen. That screen shows the stack trace in a dialog, saves it
 * to a file, and on the positive button starts a send intent and finishes.
 */
package pl.ralririo.pgo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.activities.MapActivity;

/** The crash report Tools.handleCrash opens. */
@RunWith(RobolectricTestRunner.class)
public class CrashActivityTest {

    @Test
    public void aCrashIsShownSavedAndOfferedForSending() throws Exception {
        AppDevice.prepare();
        // the map screen, started without its data, fails in onCreate and hands on to the report
        MapActivity map = Robolectric.buildActivity(MapActivity.class).create().get();
        assertTrue(map.isFinishing());
        // The intent that MapActivity started is used to build the report screen, and setup takes
        // it through create, start and resume.
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("java.lang.NullPointerException"));
        // The saved log is expected in a file named PGOManager_crashLogs in the app's external
        // files directory.
        String saved = new String(Files.readAllBytes(new File(crash.getExternalFilesDir(null), "PGOManager_crashLogs").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("onCreate() fails") && saved.contains("MapActivity.onCreate"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent wraps the send intent in its EXTRA_INTENT extra.
        Intent send = shadowOf(crash).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("3. STACK"));
        assertTrue(crash.isFinishing());
    }
}
