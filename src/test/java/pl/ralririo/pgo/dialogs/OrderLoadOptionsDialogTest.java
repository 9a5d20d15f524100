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

import com.ralvivan.function.openapi.unstable.FakeLfReader;
import com.ralvivan.iot.support.device.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.activities.AddEditLoadScanTest;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.PGOGet;

/** Confirming an order's load on a PAD device: its LF reader's tag is checked against the load. */
@RunWith(RobolectricTestRunner.class)
public class OrderLoadOptionsDialogTest {

    @Test
    public void padTagOfThePickupLoadAsksToPickItUp() throws Exception {
        AppDevice.prepare();
        // Gives every media source an info entry, so any sound the app prepares under the shadow
        // player does not fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Manufacturer and model "PAD" make this run count as a PAD device, which is what brings
        // the LF reader into the flow.
        ShadowBuild.setManufacturer("PAD");
        ShadowBuild.setModel("PAD");
        TestDevice.use("ST-T012", "", "V1.0OG");
        Activity list = Robolectric.setupActivity(Activity.class);
        // GPS is reported enabled, but no location is ever simulated, so confirming leads to the
        // no-position prompt.
        shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LoadGet load = new LoadGet();
        load.id = 1001L;
        load.comm_id = 5001L;
        load.action_type = 2;
        // The reader below sends a frame built from 1234567890 and 528. That frame has to
        // correspond to this rfid_1 for the dialog to ask to pick the load up.
        load.rfid_1 = "80008400499602D2";
        Bundle args = new Bundle();
        args.putSerializable(OrderLoadOptionsDialog.LOAD_GET, load);
        // The PGO is empty. Only the load and task id matter to this flow.
        args.putSerializable("pgo_options_dialog_pgo_get", new PGOGet(false));
        args.putString("task_id", "1");
        OrderLoadOptionsDialog dialog = new OrderLoadOptionsDialog(list, args, new Handler(Looper.getMainLooper()));
        dialog.show();

        // The fake reader on /dev/ttyHSL0 answers every command with null and every read with the
        // same tag frame. try-with-resources closes it even when the wait fails.
        try (FakeLfReader reader = new FakeLfReader("/dev/ttyHSL0", command -> null,
                () -> AddEditLoadScanTest.lfFrame(1234567890L, 528))) {
            // confirm; with no position yet the user goes on without one
            shadowOf((ListView) dialog.findViewById(R.id.load_options_list)).performItemClick(1);
            // Accepts the prompt to go on without a position.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // getMessage returns a CharSequence, so it is compared as a String with the expected
            // resource text.
            AppDevice.waitUntil(() -> list.getString(R.string.pick_up_load)
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        }
    }
}
