/*
 * Exercises the load screens of one PGO against a server restarted for every test. The load list
 * merges the server's loads with the LoadPut rows still waiting to be sent, and the add and edit
 * form writes new LoadPut rows that UploadService sends later. Static helpers walk from the login
 * to the chosen PGO's options, wait for the list's load task, and read its rows and dialogs.
 * buffered() reads LoadPut straight from the database. Tests that bind UploadService keep it in a
 * field so the after-step can destroy it, and two tests feed the editor a load stored by a route
 * sync.
 */
package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import com.jb.smartkit.smartdatabase.database.Select;
import org.junit.After;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.requests.GetLoadRequest;
import pl.ralririo.pgo.results.LoadResult;
import pl.ralririo.pgo.services.UploadService;
import pl.ralririo.pgo.soap.SoapManager;
import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.dialogs.LoadOptionsBlockedNoteDialog;
import pl.ralririo.pgo.dialogs.LoadOptionsDialog;
import pl.ralririo.pgo.events.EventUpdateCfg;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.soap.StandInServerBase;
import pl.ralririo.pgo.utils.Preferences;

/** A PGO's loads: the list, adding, editing and deleting a load, each buffered for UploadService. */
@RunWith(RobolectricTestRunner.class)
public class LoadJobsTest extends StandInServerBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Set only by tests that bind UploadService and null otherwise, which the after-step checks
     * before destroying it.
     */
    private ServiceController<UploadService> upload;

    @Before
    public void device() throws Exception {
        AppDevice.prepare();
        // each test starts from the server's data file: the tests here change it
        stopServer();
        startServer();
        pointAtServer();
    }

    @After
    public void stopUpload() {
        // Destroys the bound service so a service bound in one test does not outlive that test.
        if (upload != null) upload.destroy();
    }

    /** Searches all PGOs from the list the login opened, clicks the given row and picks an entry of its options. */
    static PGOListActivity pickPgoOption(LoginActivity login, int row, int option) {
        PGOListActivity start = AppDevice.next(login, PGOListActivity.class);
        PGOListActivity list = AppDevice.next(AppDevice.search(start, filter -> { }), PGOListActivity.class);
        ListView pgos = list.findViewById(R.id.pgolist_list_view);
        // Waits until the row exists past the header rows; ListView positions count headers, so
        // both the clicked position and its id are taken at the header count plus row.
        AppDevice.waitUntil(() -> pgos.getAdapter() != null && pgos.getAdapter().getCount() > pgos.getHeaderViewsCount() + row);
        int at = pgos.getHeaderViewsCount() + row;
        pgos.performItemClick(null, at, pgos.getAdapter().getItemId(at));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pgo_options_list)).performItemClick(null, option, option);
        return list;
    }

    static LoadListActivity openLoads(LoginActivity login, int row) {
        // Option 0 of the PGO's options opens its load list, and shown then waits for that list's
        // loading to end.
        return shown(AppDevice.next(pickPgoOption(login, row, 0), LoadListActivity.class));
    }

    /** Waits until the list's load task has ended. */
    static LoadListActivity shown(LoadListActivity loads) {
        ListView rows = loads.findViewById(R.id.activity_load_list_list_view);
        // An adapter alone is not enough, because the list may still be loading; the wait also
        // needs the progress bar hidden.
        AppDevice.waitUntil(() -> rows.getAdapter() != null && loads.findViewById(R.id.activity_load_list_progress_bar).getVisibility() == View.GONE);
        return loads;
    }

    static LoadGet row(LoadListActivity loads, int i) {
        // Returns the adapter's item itself, a LoadGet, so tests can check fields the row view
        // does not show.
        return (LoadGet) ((ListView) loads.findViewById(R.id.activity_load_list_list_view)).getAdapter().getItem(i);
    }

    static int rowCount(LoadListActivity loads) {
        return ((ListView) loads.findViewById(R.id.activity_load_list_list_view)).getAdapter().getCount();
    }

    /** Clicks a row of the list and returns the dialog it opened, or null. */
    static Dialog click(LoadListActivity loads, int i) {
        // Clearing the last dialog first means a click that opens no dialog returns null instead
        // of an earlier dialog.
        ShadowDialog.reset();
        ListView rows = loads.findViewById(R.id.activity_load_list_list_view);
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        return ShadowDialog.getLatestDialog();
    }

    /** The buffered LoadPut rows, oldest first. */
    LoadPut[] buffered() {
        DatabaseManager db = new DatabaseManager(app);
        Cursor c = db.query("LoadPut", new String[]{"load_id", "code", "rfid_1", "container_type_id", "waste_id",
                "frequency_id", "freq_id", "location_lat", "location_lon", "remove", "address", "login", "pgo_tmp_id"}, null, null, "_id");
        LoadPut[] rows = new LoadPut[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            LoadPut l = rows[i] = new LoadPut();
            // Nullable columns are checked with isNull so an absent id, frequency or position
            // stays null instead of being read as a number.
            l.id = c.isNull(0) ? null : c.getLong(0);
            l.code = c.getString(1);
            l.rfid_1 = c.getString(2);
            l.container_type_id = c.getLong(3);
            l.waste_id = c.getLong(4);
            l.frequency_id = c.isNull(5) ? null : c.getLong(5);
            l.freq_id = c.isNull(6) ? null : c.getLong(6);
            // Location is null when location_lat is null; otherwise it is built from location_lon,
            // then location_lat, in that order of arguments.
            l.location = c.isNull(7) ? null : new GpsCoordinates(c.getDouble(8), c.getDouble(7));
            // remove is stored as an integer, and any non-zero value reads as true.
            l.remove = c.getInt(9) != 0;
            l.address = c.getString(10);
            l.login = c.getString(11);
            l.pgo_tmp_id = c.getLong(12);
        }
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void listsTheServersLoadsWithTheUnsentOnes() {
        // The LoadPut rows below are written before the load list opens, as if they had been saved
        // earlier and not yet sent.
        LoginActivity login = AppDevice.start();
        DatabaseManager db = new DatabaseManager(app);
        // An unsent edit of server load 1002 in PGO 101, with another container type, must replace
        // that load's row rather than add a new one.
        LoadPut edited = new LoadPut();
        edited.id = 1002L;
        edited.pgo_id = 101L;
        edited.code = "K1002";
        edited.container_type_id = 3L;
        db.insert(edited);
        // An unsent new load has no id; the same object is inserted again under PGO 102, and that
        // copy must not appear in PGO 101's list.
        LoadPut added = new LoadPut();
        added.pgo_id = 101L;
        added.code = "K2002";
        db.insert(added);
        added.pgo_id = 102L;
        db.insert(added);

        LoadListActivity loads = openLoads(login, 0);

        // The list therefore has 3 rows: server load 1001, then the edited 1002 marked as an
        // update and shown with the buffered container, then the new load with a null id.
        assertEquals(3, rowCount(loads));
        assertEquals(Long.valueOf(1001), row(loads, 0).id);
        assertTrue(row(loads, 1).isUpdate);
        assertEquals("K1002", row(loads, 1).code);
        assertNull(row(loads, 2).id);
        assertEquals("K2002", row(loads, 2).code);
        ListView rows = loads.findViewById(R.id.activity_load_list_list_view);
        View shown = rows.getAdapter().getView(1, null, rows);
        assertEquals("1100 l container", ((TextView) shown.findViewById(R.id.list_item_load_container)).getText().toString());
        assertTrue(((TextView) loads.findViewById(R.id.tv_pgo_identifier)).getText().toString().endsWith("PGO-101"));

        // A server row opens the options dialog, while the unsent edit in row 1 opens none.
        assertTrue(click(loads, 0) instanceof LoadOptionsDialog);
        assertNull(click(loads, 1));
        // Blocking notes and posting the config event lets the open list pick up the setting, so
        // the same row now opens the blocked-note dialog.
        new Preferences(app).set("notes_blocked", true);
        EventBus.getDefault().post(new EventUpdateCfg());
        assertTrue(click(loads, 0) instanceof LoadOptionsBlockedNoteDialog);
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void addsALoadToTheOpenList() {
        LoadListActivity loads = openLoads(AppDevice.start(), 0);
        // The fix is set before the form opens, and the form keeps that position; a later fix only
        // changes the distance line.
        AppDevice.gpsFix(54.3525, 18.6470);
        loads.findViewById(R.id.activity_load_list_add_load).performClick();
        AddEditLoadActivity add = AppDevice.next(loads, AddEditLoadActivity.class);

        Spinner container = add.findViewById(R.id.add_edit_load_containerTypeSpinner);
        Spinner waste = add.findViewById(R.id.add_edit_load_loadSpinner);
        Spinner cycle = add.findViewById(R.id.add_edit_load_frequency_type_spinner);
        Spinner frequency = add.findViewById(R.id.add_edit_load_frequency_spinner);
        assertEquals(3, container.getAdapter().getCount());
        assertEquals(4, waste.getAdapter().getCount());
        assertEquals(3, cycle.getAdapter().getCount());
        assertEquals(4, frequency.getAdapter().getCount());
        // The chosen rows show up as ids in the buffered load: container row 2 gives id 3, waste
        // row 1 gives id 2, cycle row 1 gives frequency_id 1 and frequency row 3 gives freq_id 3.
        container.setSelection(2);
        waste.setSelection(1);
        cycle.setSelection(1);
        frequency.setSelection(3);
        assertEquals("54.3525, 18.6470", ((TextView) add.findViewById(R.id.add_edit_load_coordinatesTextView)).getText().toString());
        // Moving the fix 0.001 degrees north, at about 111 km per degree of latitude, makes the
        // shown distance 111 m, while the coordinates line keeps the first fix.
        AppDevice.gpsFix(54.3535, 18.6470);
        assertEquals("111 m " + add.getString(R.string.distanceFromCurrent), text(add, R.id.add_edit_load_distanceTextView));
        type(add, R.id.add_edit_load_code0EditText, "K2002");
        type(add, R.id.add_edit_load_code1EditText, "40000012AB34CD");
        // G is not a hex digit, so saving stops with the RFID 2 toast; emptying that field lets
        // the save go through, so RFID 2 may be left blank.
        type(add, R.id.add_edit_load_code2EditText, "4000GG");
        add.findViewById(R.id.add_edit_load_confirmButton).performClick();
        assertEquals(add.getString(R.string.notHexValue, "RFID 2"), ShadowToast.getTextOfLatestToast());

        type(add, R.id.add_edit_load_code2EditText, "");
        add.findViewById(R.id.add_edit_load_confirmButton).performClick();
        // The form finishes once the load is saved, and only then are the toast and the buffer
        // read.
        AppDevice.waitUntil(add::isFinishing);

        assertEquals(add.getString(R.string.loadAdded), ShadowToast.getTextOfLatestToast());
        LoadPut put = buffered()[0];
        assertEquals("K2002", put.code);
        assertEquals("40000012AB34CD", put.rfid_1);
        assertEquals(Long.valueOf(3), put.container_type_id);
        assertEquals(Long.valueOf(2), put.waste_id);
        assertEquals(Long.valueOf(1), put.frequency_id);
        assertEquals(Long.valueOf(3), put.freq_id);
        assertEquals(54.3525, put.location.lat, 1e-9);
        // The buffered load also takes the PGO's address and the logged-in user's login, and the
        // list that is still open gains it as row 2 without being reopened.
        assertEquals("Gdansk 80-001, Oak Street 5", put.address);
        assertEquals("jan", put.login);
        assertEquals(3, rowCount(loads));
        assertEquals("K2002", row(loads, 2).code);
    }

    static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    @Test
    public void editsALoadFromItsOptions() {
        LoadListActivity loads = openLoads(AppDevice.start(), 0);
        ((ListView) click(loads, 1).findViewById(R.id.load_options_list)).performItemClick(null, 1, 1);
        AddEditLoadActivity edit = AppDevice.next(loads, AddEditLoadActivity.class);
        // The editor is filled from the server's load: its RFID, its bin number and its stored
        // position.
        assertEquals("E20017221890ABCF", text(edit, R.id.add_edit_load_code1EditText));
        assertEquals("2", text(edit, R.id.et_bin_nr));
        assertEquals("54.3522, 18.6468", text(edit, R.id.add_edit_load_coordinatesTextView));

        type(edit, R.id.add_edit_load_code0EditText, "K1002");
        edit.findViewById(R.id.add_edit_load_confirmButton).performClick();
        AppDevice.waitUntil(edit::isFinishing);

        assertEquals(edit.getString(R.string.loadEdited), ShadowToast.getTextOfLatestToast());
        LoadPut put = buffered()[0];
        // Only the code was typed, so the buffered row keeps id 1002 and the load's existing
        // container and frequency ids, and the list's row 1 shows the new code.
        assertEquals(Long.valueOf(1002), put.id);
        assertEquals("K1002", put.code);
        assertEquals(Long.valueOf(2), put.container_type_id);
        assertEquals(Long.valueOf(2), put.frequency_id);
        assertEquals(Long.valueOf(2), put.freq_id);
        assertEquals("K1002", row(loads, 1).code);
    }

    @Test
    public void asksBeforeSavingACodeTheServerKnows() {
        LoadListActivity loads = openLoads(AppDevice.start(), 0);
        // CHECK_CODE set to 1 makes the form ask the server about the code before saving; the
        // server knows K1003 at the Birch Avenue address, which the question shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CHECK_CODE", "1").commit();
        AppDevice.gpsFix(54.3525, 18.6470);
        loads.findViewById(R.id.activity_load_list_add_load).performClick();
        AddEditLoadActivity add = AppDevice.next(loads, AddEditLoadActivity.class);

        // The same code is tried twice: declining first must clear the code and buffer nothing,
        // then accepting saves it.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            type(add, R.id.add_edit_load_code0EditText, "K1003");
            // Dialogs are reset each round so the wait cannot find the previous round's question.
            ShadowDialog.reset();
            add.findViewById(R.id.add_edit_load_confirmButton).performClick();
            // A ProgressDialog is also an AlertDialog, so the wait skips it and stops only at the
            // question itself.
            AppDevice.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(add.getString(R.string.barcode) + " K1003", shadowOf(asked).getTitle().toString());
            assertEquals(add.getString(R.string.find_code, "Gdansk 80-002, Birch Avenue 12"), shadowOf(asked).getMessage().toString());
            asked.getButton(button).performClick();
            // AlertDialog buttons deliver their clicks through the main looper, so the looper is
            // idled before the field and the buffer are checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (button == AlertDialog.BUTTON_NEGATIVE) {
                assertEquals("", text(add, R.id.add_edit_load_code0EditText));
                assertEquals(0, buffered().length);
            }
        }
        // After the question is accepted, the form saves and finishes, and K1003 is the first
        // buffered code.
        AppDevice.waitUntil(add::isFinishing);
        assertEquals("K1003", buffered()[0].code);
    }

    @Test
    public void deletesALoadAndUploadSendsTheRemoval() {
        LoadListActivity loads = openLoads(AppDevice.start(), 0);
        ((ListView) click(loads, 0).findViewById(R.id.load_options_list)).performItemClick(null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the confirm click, which is delivered through the main looper, before the
        // wait for the deleted toast.
        shadowOf(Looper.getMainLooper()).idle();
        AppDevice.waitUntil(() -> loads.getString(R.string.loadDeleted).equals(ShadowToast.getTextOfLatestToast()));

        // A deletion is buffered like an edit: a LoadPut for 1001 with remove set. The reloaded
        // list marks row 0 as removed rather than dropping it.
        LoadPut put = buffered()[0];
        assertEquals(Long.valueOf(1001), put.id);
        assertTrue(put.remove);
        assertTrue(row(shown(loads), 0).remove);

        // The service is kept in the field so the after-step destroys it; a minute later the
        // removal is sent, the buffer empties and the list ends with 1002 alone.
        upload = AppDevice.bindUploadService();
        AppDevice.aMinutePasses();
        assertEquals(0, buffered().length);
        AppDevice.waitUntil(() -> rowCount(loads) == 1 && Long.valueOf(1002).equals(row(loads, 0).id));
    }

    @Test
    public void editsAStoredRouteLoadKeepingItsPgoAndPosition() {
        AppDevice.start();
        // syncRoute stores loads in the local Load table, where load 1002 is then read back.
        AppDevice.syncRoute(1);
        Load stored = Select.select(Load.class).whereEqual(Load.C_ID, 1002L).findList().get(0);
        // The service is bound before the editor opens, and the send a minute later happens only
        // after the editor has been destroyed.
        upload = AppDevice.bindUploadService();
        // what a route list's load options hand the editor
        Intent intent = new Intent(app, AddEditLoadActivity.class).putExtra("load_options_dialog_load_get", stored)
                .putExtra("change_type", true).putExtra("id_pgo", "101");
        // The editor is built from the intent directly so its controller can take it through
        // pause, stop and destroy.
        ActivityController<AddEditLoadActivity> screen = Robolectric.buildActivity(AddEditLoadActivity.class, intent).setup();
        AddEditLoadActivity edit = screen.get();
        type(edit, R.id.add_edit_load_code0EditText, "K1002");
        edit.findViewById(R.id.add_edit_load_confirmButton).performClick();
        AppDevice.waitUntil(edit::isFinishing);
        screen.pause().stop().destroy(); // the editor held uploads back while open

        // The stored load keeps PGO 101 and gains the new code, and the buffered position equals
        // the stored load's latitude and longitude exactly.
        Load saved = Select.select(Load.class).whereEqual(Load.C_ID, 1002L).findList().get(0);
        assertEquals("K1002", saved.getCode());
        assertEquals(Long.valueOf(101), saved.getPgo().getId());
        LoadPut put = buffered()[0];
        assertEquals(stored.getLatitude(), put.location.lat, 0);
        assertEquals(stored.getLongitude(), put.location.lon, 0);

        // After the send the buffer is empty, and the server's own list for PGO 101 has K1002 at
        // index 1; it is read with soapLoads, not through the app's screens.
        AppDevice.aMinutePasses();
        assertEquals(0, buffered().length);
        LoadResult onServer = soapLoads(101L);
        assertEquals("K1002", onServer.load_list.get(1).code);
    }

    @Test
    public void savesAndPrintsARouteLoadWhenPrintingIsOn() {
        AppDevice.start();
        AppDevice.syncRoute(1);
        Load stored = Select.select(Load.class).whereEqual(Load.C_ID, 1002L).findList().get(0);
        upload = AppDevice.bindUploadService();
        // TURN_ON_PRINT_MODE set to 1 shows the print button, and clicking it saves the load and
        // finishes the editor.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TURN_ON_PRINT_MODE", "1").commit();
        Intent intent = new Intent(app, AddEditLoadActivity.class).putExtra("load_options_dialog_load_get", stored)
                .putExtra("change_type", true).putExtra("id_pgo", "101");
        AddEditLoadActivity edit = Robolectric.buildActivity(AddEditLoadActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.add_edit_load_print).getVisibility());
        edit.findViewById(R.id.add_edit_load_print).performClick();
        AppDevice.waitUntil(edit::isFinishing);

        // The printer screen gets the load's RFID and its PGO id as extras, while the buffered row
        // and the stored load keep the stored position and PGO 101.
        Intent printer = AppDevice.started(edit, PrinterActivity.class);
        assertEquals("E20017221890ABCF", printer.getStringExtra("rfid"));
        assertEquals("101", printer.getStringExtra("pgo_id"));
        assertEquals(stored.getLatitude(), buffered()[0].location.lat, 0);
        assertEquals(Long.valueOf(101), Select.select(Load.class).whereEqual(Load.C_ID, 1002L).findList().get(0).getPgo().getId());
    }

    LoadResult soapLoads(long pgoId) {
        // Calls the server directly with the user_uid saved at login, so the result does not
        // depend on the app's list or buffer.
        return new SoapManager(app).invokeSoapMethod(new GetLoadRequest(new Preferences(app).getString("user_uid"), pgoId, null), null);
    }

    @Test
    public void addsALoadToAPgoNotYetApproved() {
        // Row 4 of the search is a PGO with no loads; saving the form untouched still adds a load,
        // and the buffered row refers to that PGO through pgo_tmp_id.
        LoadListActivity loads = openLoads(AppDevice.start(), 4);
        assertEquals(0, rowCount(loads));
        AppDevice.gpsFix(54.3550, 18.6500);
        loads.findViewById(R.id.activity_load_list_add_load).performClick();
        AddEditLoadActivity add = AppDevice.next(loads, AddEditLoadActivity.class);
        add.findViewById(R.id.add_edit_load_confirmButton).performClick();
        AppDevice.waitUntil(add::isFinishing);

        assertEquals(Long.valueOf(201), buffered()[0].pgo_tmp_id);
    }
}
