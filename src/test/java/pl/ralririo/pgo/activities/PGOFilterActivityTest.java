package pl.ralririo.pgo.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.soap.StandInServerBase;

/** Search and filter: a code typed in, the messages for searches that find nothing, and the local filter over a route's stored PGOs. */
@RunWith(RobolectricTestRunner.class)
public class PGOFilterActivityTest extends StandInServerBase {

    @Before
    public void device() {
        AppDevice.prepare();
    }

    @Test
    public void findsByATypedCodeAndSaysWhenNothingMatches() {
        PGOListActivity start = AppDevice.logInToPgoList();
        start.findViewById(R.id.pgolist_load_pgo).performClick();
        ActivityController<PGOFilterActivity> screen = Robolectric.buildActivity(PGOFilterActivity.class,
                shadowOf(start).getNextStartedActivity()).setup();
        PGOFilterActivity filter = screen.get();
        while (shadowOf(filter).getNextStartedActivity() != null) {
            // only what the search starts counts
        }

        filter.findViewById(R.id.activity_load_pgo_qr_btn).performClick();
        PGOFilterCodeDialog dialog = (PGOFilterCodeDialog) ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.find_from_code_et);
        for (char key : "k1003\n".toCharArray()) code.getText().insert(code.getSelectionStart(), String.valueOf(key));
        dialog.findViewById(R.id.find_from_code_bt).performClick();
        AppDevice.waitUntil(() -> shadowOf(filter).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        assertEquals(asList("Birch Avenue block"), AppDevice.names(AppDevice.next(filter, PGOListActivity.class)));

        ((CheckBox) filter.findViewById(R.id.activity_load_pgo_distance_check_box)).setChecked(true);
        filter.findViewById(R.id.activity_load_pgo_download_pgo_button).performClick();
        assertEquals(filter.getString(R.string.noDistanceToSpecified), ShadowToast.getTextOfLatestToast());
        ((CheckBox) filter.findViewById(R.id.activity_load_pgo_distance_check_box)).setChecked(false);
        ((EditText) filter.findViewById(R.id.pgo_name)).setText("castle");
        filter.findViewById(R.id.activity_load_pgo_download_pgo_button).performClick();
        AppDevice.waitUntil(() -> filter.getString(R.string.pagingBadFilter).equals(ShadowToast.getTextOfLatestToast()));

        Bundle[] noExtras = {new Bundle()};
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, new byte[]{0x04, 0x1a, 0x2b}),
                ClassParameter.from(int[].class, new int[]{1}), ClassParameter.from(Bundle[].class, noExtras), ClassParameter.from(long.class, 0L));
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        String noLoad = filter.getString(R.string.nr_rfid) + " 41A2B";
        AppDevice.waitUntil(() -> noLoad.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(filter.getString(R.string.no_load_for_rfid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void filtersTheStoredPgosOfARouteByDistance() {
        PGOListActivity start = AppDevice.logInToPgoList();
        Task route = AppDevice.syncRoute(1);
        AppDevice.position(54.3520, 18.6466); // at Oak Street 5; Birch Avenue 12 is about 1 km away
        Intent routeFilter = new Intent(start, PGOFilterActivity.class).putExtra(PGOListActivity.SELECTED_TASK, route);
        PGOFilterActivity filter = Robolectric.buildActivity(PGOFilterActivity.class, routeFilter).setup().get();
        ((CheckBox) filter.findViewById(R.id.activity_load_pgo_distance_check_box)).setChecked(true);
        ((EditText) filter.findViewById(R.id.activity_load_pgo_distance_edit_text)).setText("500");
        filter.findViewById(R.id.activity_load_pgo_download_pgo_button).performClick();

        ActivityController<PGOListActivity> list = Robolectric.buildActivity(PGOListActivity.class, shadowOf(filter).getNextStartedActivity()).setup();
        assertEquals(asList("Oak Street houses"), AppDevice.names(list.get()));
        assertEquals(asList("2 (1)"), AppDevice.column(list.get(), R.id.loadCell)); // the route's loads, stored with it
        list.pause().resume();
        assertEquals(asList("Oak Street houses"), AppDevice.names(list.get()));
    }
}
