/*
 * Drives the PGO form end to end on a Robolectric device. A filtered PGO list opens the add form,
 * and the form's checks and spinners write one PGOPut row. UploadService's send a minute later
 * empties that buffer, and a reopened list must then show the new PGO with its address. A second
 * test edits an existing PGO from its options and checks the list under the new name. The helpers
 * read the buffer straight from the app's database and run one send, so each test can check the
 * state between steps.
 */
package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.services.UploadService;
import pl.ralririo.pgo.soap.StandInServerBase;
import pl.ralririo.pgo.utils.Preferences;

/** Adding and editing a PGO: the form's checks, the PGOPut buffer, UploadService's PutPGO and the server's list (names and addresses with their zip) afterwards. */
@RunWith(RobolectricTestRunner.class)
public class AddPGOActivityTest extends StandInServerBase {

    @Before
    public void device() {
        AppDevice.prepare();
        AppDevice.gpsFix(54.3530, 18.6480);
        new Preferences(RuntimeEnvironment.getApplication()).set("dictionary_teryt_downloaded", true); // as TerytService's first run
    }

    @Test
    public void addsAPgoThatTheServerThenLists() {
        PGOListActivity start = AppDevice.next(AppDevice.start(), PGOListActivity.class);
        // The switch and the city narrow the search, and the server's list for Gdansk then holds 3
        // PGOs, the count the later 4 is checked against.
        PGOListActivity gdansk = AppDevice.next(AppDevice.search(start, filter -> {
            filter.swToggle.setChecked(true);
            filter.etCity.setText("Gdansk");
        }), PGOListActivity.class);
        assertEquals(3, AppDevice.names(gdansk).size());

        gdansk.findViewById(R.id.pgolist_add).performClick();
        // The list's click only records the intent, so the form is built here from that same
        // intent; the test then holds the controller and can pause and stop the form later.
        ActivityController<AddPGOActivity> form = Robolectric.buildActivity(AddPGOActivity.class, AppDevice.started(gdansk, AddPGOActivity.class)).setup();
        // Saving an empty form must stop at the city check: the toast asks for the city and
        // nothing reaches the buffer.
        form.get().findViewById(R.id.add_pgo_add_btn).performClick();
        assertEquals(form.get().getString(R.string.cityRequired), ShadowToast.getTextOfLatestToast());
        assertEquals(0, buffered());

        form.get().etName.setText("Corner kiosk");
        form.get().acCity.setText("Gdansk");
        form.get().acStreet.setText("Elm Lane");
        form.get().etZip.setText("87-101");
        form.get().spType.setSelection(3); // Business, after the blank row
        form.get().spProvince.setSelection(1); // pomorskie
        // Choosing a province fills the district spinner in the background, so the test waits for
        // its two rows before picking one; the commune spinner is awaited the same way and ends
        // with a single row.
        AppDevice.waitUntil(() -> form.get().spDistrict.getCount() == 2);
        shadowOf(Looper.getMainLooper()).idle(); // the province's selection events are all out
        form.get().spDistrict.setSelection(1); // gdańsk
        AppDevice.waitUntil(() -> form.get().spCommune.getCount() == 1);
        form.get().findViewById(R.id.add_pgo_add_btn).performClick();
        // The save completes after the click returns, so the test waits for the added toast before
        // counting exactly one buffered PGOPut row.
        AppDevice.waitUntil(() -> form.get().getString(R.string.pgoAdded).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, buffered());
        form.pause().stop();

        // After the send, the list opened from the form must hold the new PGO among 4 rows. Its
        // address cell puts the city and zip first, then the street: Gdansk, 87-101 and Elm Lane
        // give "Gdansk 87-101, Elm Lane".
        upload();
        PGOListActivity after = AppDevice.next(form.get(), PGOListActivity.class);
        assertTrue(AppDevice.names(after).contains("Corner kiosk"));
        assertEquals(4, AppDevice.names(after).size());
        assertEquals("Gdansk 87-101, Elm Lane", address(after, "Corner kiosk"));

        // the form remembers the last type and units chosen for the next PGO
        after.findViewById(R.id.pgolist_add).performClick();
        // The next form starts from the previous choices: province, district and commune come back
        // as text, and the type spinner stays at row 3.
        AddPGOActivity next = AppDevice.next(after, AddPGOActivity.class);
        assertEquals("pomorskie", ((EditText) next.findViewById(R.id.province)).getText().toString());
        assertEquals("gdańsk", ((EditText) next.findViewById(R.id.district)).getText().toString());
        assertEquals("Gdańsk", ((EditText) next.findViewById(R.id.commune)).getText().toString());
        assertEquals(3, next.spType.getSelectedItemPosition());
    }

    @Test
    public void editsAPgoFromItsOptions() {
        PGOListActivity all = AppDevice.next(AppDevice.search(AppDevice.logInToPgoList(), filter -> { }), PGOListActivity.class);
        AddPGOActivity oak = AppDevice.choose(all, "Oak Street houses", 5, AddPGOActivity.class); // Edit PGO
        // The edit form opens filled from the chosen PGO, and only the name is changed, so after
        // the send the address is looked up under the new name and is unchanged.
        assertEquals("Oak Street houses", oak.etName.getText().toString());
        oak.etName.setText("Oak Street homes");
        oak.findViewById(R.id.add_pgo_add_btn).performClick();
        AppDevice.waitUntil(() -> oak.getString(R.string.pgoEdited).equals(ShadowToast.getTextOfLatestToast()));
        upload();
        assertEquals("Gdansk 80-001, Oak Street 5", address(AppDevice.next(oak, PGOListActivity.class), "Oak Street homes"));
    }

    /** The address a PGO list shows for the PGO named name. */
    private static String address(PGOListActivity list, String name) {
        // This relies on the names and the address column being in the same row order; a name that
        // is not listed gives index -1 from indexOf.
        return AppDevice.column(list, R.id.addressCell).get(AppDevice.names(list).indexOf(name));
    }

    /** The PGOs buffered for UploadService. */
    private int buffered() {
        // Counts every row of the PGOPut table with no filter, and closes the cursor before
        // returning the count.
        Cursor cursor = new DatabaseManager(RuntimeEnvironment.getApplication()).query("PGOPut", new String[]{"_id"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** UploadService, bound as the app binds it, sends what the buffers hold a minute later. */
    private void upload() {
        ServiceController<UploadService> service = AppDevice.bindUploadService();
        AppDevice.aMinutePasses();
        service.destroy();
        // This check makes each caller fail unless the single send emptied the PGOPut buffer.
        assertEquals(0, buffered());
    }
}
