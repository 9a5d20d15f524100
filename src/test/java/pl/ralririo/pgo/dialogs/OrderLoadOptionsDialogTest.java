/*
 * Robolectric tests of the order load options dialogs on confirming a pickup load: the tag read by
 * the reader for the device make is checked against the load, and a match brings up the
 * pick_up_load question. screenOn prepares the app, sets the make and model that decide the
 * reader, and opens a bare activity with GPS enabled to host the dialogs. Each test confirms,
 * answers the alert about going on without a position, then waits for the question while a
 * FakeLfReader serves a frame on the reader's path. The second test shows that a scan left by a
 * closed blocked-note dialog does not stop the next dialog's scan.
 */
package pl.ralririo.pgo.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import com.ralvivan.function.openapi.unstable.FakeLfReader;
import com.ralvivan.iot.support.device.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.activities.AddEditLoadScanTest;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.utils.DeviceUtil;

/** Confirming an order's load: the tag that a PAD device's LF reader or a collector's internal reader reads is checked against the load. */
@RunWith(RobolectricTestRunner.class)
public class OrderLoadOptionsDialogTest {

    /** Makes this device the given make and model and opens the screen the dialogs show over, with GPS on. */
    private static Activity screenOn(String manufacturer, String model) {
        AppDevice.prepare();
        // The media player is given a media info for any source, so sounds played during a scan
        // can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        Activity list = Robolectric.setupActivity(Activity.class);
        // GPS is enabled but has no fix, so confirming asks whether to go on without a position.
        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return list;
    }

    @Test
    public void padTagOfThePickupLoadAsksToPickItUp() throws Exception {
        Activity list = screenOn("PAD", "PAD");
        TestDevice.use("ST-T012", "", "V1.0OG");
        LoadGet load = new LoadGet();
        load.id = 1001L;
        load.comm_id = 5001L;
        // Action type 2 is the pickup, and rfid_1 is the value the reader's frame has to match for
        // the pick-up question to come.
        load.action_type = 2;
        load.rfid_1 = "80008400499602D2";
        Bundle args = new Bundle();
        args.putSerializable(OrderLoadOptionsDialog.LOAD_GET, load);
        args.putSerializable("pgo_options_dialog_pgo_get", new PGOGet(false));
        args.putString("task_id", "1");
        // The dialog posts its work through a handler on the main looper.
        OrderLoadOptionsDialog dialog = new OrderLoadOptionsDialog(list, args, new Handler(Looper.getMainLooper()));
        dialog.show();

        try (FakeLfReader reader = new FakeLfReader("/dev/ttyHSL0", command -> null,
                () -> AddEditLoadScanTest.lfFrame(1234567890L, 528))) {
            // confirm; with no position yet the user goes on without one
            shadowOf((ListView) dialog.findViewById(R.id.load_options_list)).performItemClick(1);
            // The positive answer goes on without a position, and the scan starts.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            AppDevice.waitUntil(() -> list.getString(R.string.pick_up_load)
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        }
    }

    @Test
    public void collectorScanReachesTheBlockedNoteDialogOpenNow() throws Exception {
        Activity list = screenOn("Texas_Instruments_Inc", "PDA");
        // The DeviceUtil singleton is cleared so that it detects the collector make set in
        // screenOn.
        ReflectionHelpers.setStaticField(DeviceUtil.class, "instance", null);
        Files.createDirectories(Paths.get(TestDevice.root(), "proc/driver"));
        AtomicBoolean held = new AtomicBoolean();
        // Frames are returned only once held is set, so the first dialog's scan gets none.
        try (FakeLfReader reader = new FakeLfReader("/dev/ttyS2", command -> null,
                () -> held.get() ? AddEditLoadScanTest.lfFrame(1234567890L, 528) : null)) {
            // a dialog for another load starts a scan and is closed before a tag comes
            OrderLoadOptionsBlockedNoteDialog first = confirmBlockedNote(list, 1002L, "80000000000000FF");
            // The scanning dialog is cancelled and its owner dismissed while the scan still waits.
            ShadowDialog.getLatestDialog().cancel();
            first.dismiss();

            confirmBlockedNote(list, 1001L, "80008400499602D2");
            // The frame is released after the second dialog starts scanning, so the question can
            // only come from that scan.
            held.set(true);
            AppDevice.waitUntil(() -> list.getString(R.string.pick_up_load)
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        } finally {
            // The singleton is cleared again so that later tests detect their own device.
            ReflectionHelpers.setStaticField(DeviceUtil.class, "instance", null);
        }
    }

    /** Opens the blocked-notes dialog for a pickup load and confirms it without a position. */
    private static OrderLoadOptionsBlockedNoteDialog confirmBlockedNote(Activity list, long id, String rfid) {
        LoadGet load = new LoadGet();
        load.id = id;
        // The commission id is the load id plus 4000, so load 1001 gets commission 5001.
        load.comm_id = id + 4000;
        load.action_type = 2;
        load.rfid_1 = rfid;
        Bundle args = new Bundle();
        args.putSerializable(OrderLoadOptionsBlockedNoteDialog.LOAD_GET, load);
        args.putSerializable("pgo_options_dialog_pgo_get", new PGOGet(false));
        OrderLoadOptionsBlockedNoteDialog dialog = new OrderLoadOptionsBlockedNoteDialog(list, args, new Handler(Looper.getMainLooper()));
        dialog.show();
        // Without the note row, the confirm is the first option of this dialog.
        shadowOf((ListView) dialog.findViewById(R.id.load_options_list)).performItemClick(0);
        // The positive answer goes on without a position, which starts the scan.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }
}
