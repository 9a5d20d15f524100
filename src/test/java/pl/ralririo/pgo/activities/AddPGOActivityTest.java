package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.services.UploadService;
import pl.ralririo.pgo.soap.StandInServerBase;
import pl.ralririo.pgo.teryt.Commune;
import pl.ralririo.pgo.teryt.District;
import pl.ralririo.pgo.teryt.Province;
import pl.ralririo.pgo.utils.Preferences;

/** Adding and editing a PGO: the form's checks, the PGOPut buffer, UploadService's PutPGO and the server's list afterwards. */
@RunWith(RobolectricTestRunner.class)
public class AddPGOActivityTest extends StandInServerBase {

    private DatabaseManager buffers;

    @Before
    public void device() {
        AppDevice.prepare();
        AppDevice.position(54.3530, 18.6480);
        buffers = new DatabaseManager(RuntimeEnvironment.getApplication());
        // what TerytService's import leaves: the TERYT units and the flag
        long province = buffers.insert(new Province(22, "Pomorskie", new SparseArray<>()));
        long district = buffers.insert(new District(2261, "Gdansk", new SparseArray<>()), (int) province);
        buffers.insert(new Commune(2261011, "Gdansk"), (int) district);
        new Preferences(RuntimeEnvironment.getApplication()).set("dictionary_teryt_downloaded", true);
    }

    @Test
    public void addsAPgoThatTheServerThenLists() {
        PGOListActivity gdansk = AppDevice.next(AppDevice.search(AppDevice.logInToPgoList(), filter -> {
            filter.swToggle.setChecked(true);
            filter.etCity.setText("Gdansk");
        }), PGOListActivity.class);
        assertEquals(3, AppDevice.names(gdansk).size());

        gdansk.findViewById(R.id.pgolist_add).performClick();
        ActivityController<AddPGOActivity> form = Robolectric.buildActivity(AddPGOActivity.class, AppDevice.started(gdansk, AddPGOActivity.class)).setup();
        form.get().findViewById(R.id.add_pgo_add_btn).performClick();
        assertEquals(form.get().getString(R.string.cityRequired), ShadowToast.getTextOfLatestToast());
        assertEquals(0, buffered());

        form.get().etName.setText("Corner kiosk");
        form.get().acCity.setText("Gdansk");
        form.get().acStreet.setText("Elm Lane");
        form.get().findViewById(R.id.add_pgo_add_btn).performClick();
        AppDevice.waitUntil(() -> form.get().getString(R.string.pgoAdded).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, buffered());
        form.pause().stop();

        upload();
        PGOListActivity after = AppDevice.next(form.get(), PGOListActivity.class);
        assertTrue(AppDevice.names(after).contains("Corner kiosk"));
        assertEquals(4, AppDevice.names(after).size());

        // the form remembers the last units chosen for the next PGO
        after.findViewById(R.id.pgolist_add).performClick();
        AddPGOActivity next = AppDevice.next(after, AddPGOActivity.class);
        assertEquals("Pomorskie", ((EditText) next.findViewById(R.id.province)).getText().toString());
        assertEquals("Gdansk", ((EditText) next.findViewById(R.id.commune)).getText().toString());
    }

    @Test
    public void editsAPgoFromItsOptions() {
        PGOListActivity all = AppDevice.next(AppDevice.search(AppDevice.logInToPgoList(), filter -> { }), PGOListActivity.class);
        ListView rows = all.findViewById(R.id.pgolist_list_view);
        int oakRow = AppDevice.names(all).indexOf("Oak Street houses") + 1; // after the header
        rows.performItemClick(null, oakRow, rows.getItemIdAtPosition(oakRow));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pgo_options_list)).performItemClick(null, 5, 5); // Edit PGO
        AddPGOActivity oak = AppDevice.next(all, AddPGOActivity.class);
        assertEquals("Oak Street houses", oak.etName.getText().toString());
        oak.etName.setText("Oak Street homes");
        oak.findViewById(R.id.add_pgo_add_btn).performClick();
        AppDevice.waitUntil(() -> oak.getString(R.string.pgoEdited).equals(ShadowToast.getTextOfLatestToast()));
        upload();
        assertTrue(AppDevice.names(AppDevice.next(oak, PGOListActivity.class)).contains("Oak Street homes"));
    }

    /** The PGOs buffered for UploadService. */
    private int buffered() {
        Cursor cursor = buffers.query("PGOPut", new String[]{"_id"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Runs UploadService, as the app binds it, until it has sent what the buffers hold. */
    private void upload() {
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        AppDevice.waitUntil(() -> ReflectionHelpers.getField(service.get(), "handler") != null);
        service.get().sendImmediatelly();
        AppDevice.waitUntil(() -> buffered() == 0);
        service.destroy();
    }
}
