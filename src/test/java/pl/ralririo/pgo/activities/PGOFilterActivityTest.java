package pl.ralririo.pgo.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralvivan.function.openapi.unstable.FakeLfReader;
import com.ralvivan.iot.support.device.TestDevice;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.soap.StandInServerBase;

/** Search and filter: a code typed in, a PGO type, a collector RFID tag, the messages for searches that find nothing, and the local filter over a route's stored PGOs. */
@RunWith(RobolectricTestRunner.class)
public class PGOFilterActivityTest extends StandInServerBase {

    @Before
    public void device() {
        AppDevice.prepare();
    }

    /** The filter screen, opened from the PGO list after logging in. */
    private static ActivityController<PGOFilterActivity> open() {
        PGOListActivity start = AppDevice.next(AppDevice.start(), PGOListActivity.class);
        start.findViewById(R.id.pgolist_load_pgo).performClick();
        ActivityController<PGOFilterActivity> screen = Robolectric.buildActivity(PGOFilterActivity.class,
                shadowOf(start).getNextStartedActivity()).setup();
        AppDevice.forgetStarted(screen.get());
        return screen;
    }

    @Test
    public void findsByATypedCodeOrATypeAndSaysWhenNothingMatches() {
        ActivityController<PGOFilterActivity> screen = open();
        PGOFilterActivity filter = screen.get();

        filter.findViewById(R.id.activity_load_pgo_qr_btn).performClick();
        PGOFilterCodeDialog dialog = (PGOFilterCodeDialog) ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.find_from_code_et);
        // The code is typed in one character at a time at the cursor, trailing newline included.
        // The search must still find the PGO despite the line break.
        for (char key : "k1003\n".toCharArray()) code.getText().insert(code.getSelectionStart(), String.valueOf(key));
        dialog.findViewById(R.id.find_from_code_bt).performClick();
        // Either an opened list or a toast ends the wait, so a search that finds nothing fails at
        // the next assertion instead of hanging.
        AppDevice.waitUntil(() -> shadowOf(filter).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        assertEquals(asList("Birch Avenue block"), AppDevice.names(AppDevice.next(filter, PGOListActivity.class)));

        // Type rows start with a blank one, so index 3 depends on the spinner's order.
        filter.etType.setSelection(3); // Business, after the blank row
        filter.findViewById(R.id.activity_load_pgo_download_pgo_button).performClick();
        assertEquals(asList("Harbour shop", "New corner shop"), AppDevice.names(AppDevice.next(filter, PGOListActivity.class)));
        // Resetting to blank keeps the later searches from being limited to Business.
        filter.etType.setSelection(0);

        ((CheckBox) filter.findViewById(R.id.activity_load_pgo_distance_check_box)).setChecked(true);
        filter.findViewById(R.id.activity_load_pgo_download_pgo_button).performClick();
        // Distance checked with no distance typed gives this toast and no search, so no wait is
        // needed.
        assertEquals(filter.getString(R.string.noDistanceToSpecified), ShadowToast.getTextOfLatestToast());
        ((CheckBox) filter.findViewById(R.id.activity_load_pgo_distance_check_box)).setChecked(false);
        ((EditText) filter.findViewById(R.id.pgo_name)).setText("castle");
        filter.findViewById(R.id.activity_load_pgo_download_pgo_button).performClick();
        // A name that matches nothing is only reported once the server search returns, hence the
        // wait.
        AppDevice.waitUntil(() -> filter.getString(R.string.pagingBadFilter).equals(ShadowToast.getTextOfLatestToast()));

        // The id bytes 04 1A 2B are searched as the hex number 41A2B, with the leading zero
        // dropped.
        touch(screen, (byte) 0x04, (byte) 0x1a, (byte) 0x2b);
        String noLoad = filter.getString(R.string.nr_rfid) + " 41A2B";
        AppDevice.waitUntil(() -> noLoad.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(filter.getString(R.string.no_load_for_rfid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // an 8-byte id with the top bit set is searched by its whole hex, as a shorter one
        touch(screen, (byte) 0xE0, (byte) 0x04, (byte) 0x01, (byte) 0x50, (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78);
        String longId = filter.getString(R.string.nr_rfid) + " E004015012345678";
        AppDevice.waitUntil(() -> longId.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** Holds an NFC tag with this id to the screen. */
    private static void touch(ActivityController<PGOFilterActivity> screen, byte... id) {
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[0], new Bundle[0], 0)));
    }

    @Test
    public void searchesByACollectorTagWithAHexLetterInItsHead() throws Exception {
        Files.createDirectories(Paths.get(TestDevice.root(), "proc/driver"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the beep on each tag
        // country 616 puts "9a" into the head of the 15-digit hex tag
        try (FakeLfReader reader = new FakeLfReader("/dev/ttyS2", command -> null, () -> AddEditLoadScanTest.lfFrame(1234567890L, 616))) {
            PGOFilterActivity filter = open().get();
            // F1 starts the LF read that the fake reader answers.
            filter.onKeyDown(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
            // The tail 499602D2 is 1234567890 in hex. Here the leading 0 of the tag is kept.
            String noLoad = filter.getString(R.string.nr_rfid) + " 09A00499602D2";
            // The dialog appears only after the reader answers, so the test waits on its title and
            // then checks the message.
            AppDevice.waitUntil(() -> filter.getString(R.string.no_load_for_rfid).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            assertEquals(noLoad, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    @Test
    public void filtersTheStoredPgosOfARouteByDistance() {
        AppDevice.logInToPgoList();
        Task route = AppDevice.syncRoute(1);
        AppDevice.gpsFix(54.3520, 18.6466); // at Oak Street 5; Birch Avenue 12 is about 1 km away
        ActivityController<PGOListActivity> list = AppDevice.searchRoute(route, filter -> {
            ((CheckBox) filter.findViewById(R.id.activity_load_pgo_distance_check_box)).setChecked(true);
            ((EditText) filter.findViewById(R.id.activity_load_pgo_distance_edit_text)).setText("500");
        });
        assertEquals(asList("Oak Street houses"), AppDevice.names(list.get()));
        assertEquals(asList("2 (1)"), AppDevice.column(list.get(), R.id.loadCell)); // the route's loads, stored with it
        // Pausing and resuming must keep the filtered list rather than reload the whole route.
        list.pause().resume();
        assertEquals(asList("Oak Street houses"), AppDevice.names(list.get()));
    }
}
