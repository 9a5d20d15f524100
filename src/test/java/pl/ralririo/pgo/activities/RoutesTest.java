package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jb.smartkit.smartdatabase.database.Select;
import com.ralvivan.function.openapi.unstable.FakeLfReader;
import com.ralvivan.iot.support.device.TestDevice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.database.ManagerDB;
import pl.ralririo.pgo.events.EventUpdateCfg;
import pl.ralririo.pgo.map.MapVals;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.models.databasemodels.PGOTask;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.services.UpdateService;
import pl.ralririo.pgo.services.UploadService;
import pl.ralririo.pgo.soap.StandInServerBase;
import pl.ralririo.pgo.utils.DeviceUtil;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.ScanDecode;
import pl.ralririo.pgo.utils.Tools;

/** The route jobs, each from the start: anna logs in; her route 4 starts today, routes 2 and 3 long ago. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest extends StandInServerBase {

    /**
     * The Robolectric application, shared by the buffer below and by every
     * ManagerDB.getInstance(context, "name1") call in the tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own
     * DatabaseManager; the tests read it to count or inspect the rows waiting to be uploaded.
     */
    private final DatabaseManager buffer = new DatabaseManager(context);
    /**
     * Set in device() and destroyed in stop(), so no test leaves the service running into the
     * next.
     */
    private ServiceController<UploadService> upload;

    @Before
    public void device() {
        // The app is prepared first, then the UploadService is bound, and the controller is kept
        // for stop().
        AppDevice.prepare();
        upload = AppDevice.bindUploadService();
    }

    @After
    public void stop() {
        // The service is destroyed before the database is closed, and @After runs even when a test
        // fails.
        upload.destroy();
        ManagerDB.closeDatabase();
    }

    /** Logs in and opens the routes screen from the PGO list, waiting for its first sync. */
    private StocktakingRoadsActivity openRoutes() {
        // AppDevice.next returns the screen the login started, as a PGOListActivity.
        PGOListActivity list = AppDevice.next(AppDevice.logIn("DEMO", "anna", "anna123"), PGOListActivity.class);
        list.findViewById(R.id.pgolist_load_stocktaking_roads).performClick();
        StocktakingRoadsActivity routes = AppDevice.next(list, StocktakingRoadsActivity.class);
        ListView view = routes.findViewById(R.id.stoacktaking_road_list_view);
        // Row 0 of this list is not a route (the tests read routes from index 1), so more than one
        // row means at least one route has arrived from the first sync.
        AppDevice.waitUntil(() -> view.getAdapter().getCount() > 1);
        return routes;
    }

    /** Picks the route in the list's first row and returns the intent of the screen it opens, of cls. */
    private static Intent pick(StocktakingRoadsActivity routes, Class<? extends Activity> cls) {
        // Earlier started intents are cleared so that the wait below can only be ended by the
        // screen this pick starts.
        AppDevice.forgetStarted(routes);
        ((ListView) routes.findViewById(R.id.stoacktaking_road_list_view)).performItemClick(null, 1, 0);
        // The row clicked above is the selection that this button acts on.
        routes.findViewById(R.id.pick_for_realisation).performClick();
        // The next screen is started after the click returns, so the test polls until an intent
        // appears.
        AppDevice.waitUntil(() -> shadowOf(routes).peekNextStartedActivity() != null);
        return AppDevice.started(routes, cls);
    }

    /** Opens anna's route as the setting says and returns the screen started for it. */
    private <T extends Activity> T openRoute(Class<T> screen) {
        // setup() runs the new screen through create, start and resume, with the intent that the
        // pick produced.
        return Robolectric.buildActivity(screen, pick(openRoutes(), screen)).setup().get();
    }

    private static String cell(ListView list, int row, int id) {
        // getView with a null convertView inflates a fresh row view for that position, and the
        // text is read from its child with the given id.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Picks a row of the dialog shown last and returns the screen it starts. */
    private static Intent choose(Activity on, int listId, int row) {
        // Clearing the started intents first makes the intent returned below the one this choice
        // caused, or null if it started nothing.
        AppDevice.forgetStarted(on);
        ListView options = ShadowDialog.getLatestDialog().findViewById(listId);
        options.performItemClick(null, row, row);
        // The option's work is posted to the main looper, so it is idled before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so a later call on the same screen sees only
        // what was started after it.
        return shadowOf(on).getNextStartedActivity();
    }

    /** Opens the orders of the route's first PGO, 101. */
    private ActivityController<OrdersListActivity> openOrders() {
        // Row 1 of the PGO list is its first PGO (row 0 is not a PGO), and option 0 of its dialog
        // opens the orders.
        OrderPGOListActivity pgos = openRoute(OrderPGOListActivity.class);
        ((ListView) pgos.findViewById(R.id.pgolist_list_view)).performItemClick(null, 1, 1);
        return Robolectric.buildActivity(OrdersListActivity.class, choose(pgos, R.id.pgo_options_list, 0)).setup();
    }

    /** Holds an NFC tag with this id to the screen in front. */
    private static void touchTag(ActivityController<?> screen, byte... id) {
        // The tag arrives as a new intent, so the screen in front handles it in onNewIntent; the
        // mock tag has the given id and no technologies.
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[0], new Bundle[0], 0)));
    }

    /** Answers yes to the alert shown last. */
    private static void yes() {
        // Pressing the positive button and idling the main looper lets whatever the answer posts
        // run before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int row(ListView list, long commId) {
        // Scans from row 0 (this list has no header row) until the load with that commId; the load
        // has to be listed, as no bound stops the loop.
        int row = 0;
        while (((Load) list.getAdapter().getItem(row)).getCommId() != commId) row++;
        return row;
    }

    private static int pgosOfRoute(long id) {
        List<Task> route = Select.select(Task.class).whereEqual("id", id).findList();
        // A route that is not stored counts 0; otherwise its PGOs are counted through the PGOTask
        // links.
        return route.isEmpty() ? 0 : PGOTask.getPGOForTask(route.get(0)).findList().size();
    }

    private int buffered(String table) {
        // Only the _id column is read, since only the row count matters, and try-with-resources
        // closes the cursor.
        try (Cursor c = buffer.query(table, new String[]{"_id"}, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void syncSendsTheBufferStoresTheRoutesAndPickingOpensTheRouteAsSet() {
        // Route 3 is stored with a date long past, and a commission 5005 of it in "name1", so the
        // purge after sync has rows to remove.
        Task old = new Task();
        old.setId(3L);
        old.setData("2024-05-08");
        old.insert();
        ManagerDB.getInstance(context, "name1").insertCommission(5005, 3, 0);
        StocktakingRoadsActivity routes = openRoutes();

        ListView view = routes.findViewById(R.id.stoacktaking_road_list_view);
        // One route besides the first row: the synced route 4 is listed and the old route 3 is
        // not.
        assertEquals(1, view.getAdapter().getCount() - 1);
        assertEquals("Route West", ((Task) view.getAdapter().getItem(1)).getName());
        // the routes older than 8 days are purged with their commissions
        AppDevice.waitUntil(() -> ManagerDB.getInstance(context, "name1").getCommissions(3).isEmpty());

        // A picked-up load 1004 of PGO 103, queued as removed before the sync, which the sync must
        // send so that the LoadPut table ends empty.
        LoadPut pickedUp = new LoadPut();
        pickedUp.id = 1004L;
        pickedUp.pgo_id = 103L;
        pickedUp.remove = true;
        buffer.insert(pickedUp);
        routes.findViewById(R.id.stocktaking_sync).performClick();
        // a route's PGO is stored with its loads, then linked to the route: the sync is done once all three are
        AppDevice.waitUntil(() -> buffered("LoadPut") == 0 && Select.select(Load.class).findList().size() == 4
                && pgosOfRoute(4L) == 3);
        // All four stored loads belong to route 4.
        assertEquals(4, Select.select(Load.class).whereEqual("task_id", 4L).findList().size());

        // Without the CHANGE_STOCKTAKING_ROUTE setting the pick opens the route's PGO list, with
        // the route as the "selected_task" extra.
        Intent opened = pick(routes, OrderPGOListActivity.class);
        assertEquals(Long.valueOf(4), ((Task) opened.getSerializableExtra("selected_task")).getId());
        // With the setting at "1" the same pick is expected to start the offline load list
        // instead.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CHANGE_STOCKTAKING_ROUTE", "1").commit();
        pick(routes, LoadListOfflineActivity.class);
    }

    @Test
    public void routePgosWithLoadCountsSearchSortMapAndTheirOptions() {
        OrderPGOListActivity pgos = openRoute(OrderPGOListActivity.class);
        ListView list = pgos.findViewById(R.id.pgolist_list_view);
        // Four rows: the first row plus the three PGOs that the map data below also counts.
        assertEquals(4, list.getAdapter().getCount());
        // The load count cell shows the number followed by a space: the first PGO has 2 loads.
        assertEquals("2 ", cell(list, 1, R.id.loadCell));

        EditText search = pgos.findViewById(R.id.etSearch);
        search.setText("birch");
        // The search "birch" leaves one PGO besides the first row, and that PGO has a single load.
        AppDevice.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("1 ", cell(list, 1, R.id.loadCell));
        search.setText("");
        AppDevice.waitUntil(() -> list.getAdapter().getCount() == 4);

        // The first click puts "Oak Street houses" first and the second reverses the order,
        // bringing "Elm Court" to the top.
        pgos.findViewById(R.id.sortByAddress).performClick();
        assertEquals("Oak Street houses", cell(list, 1, R.id.nameCell));
        pgos.findViewById(R.id.sortByAddress).performClick();
        assertEquals("Elm Court", cell(list, 1, R.id.nameCell));

        pgos.findViewById(R.id.pgolist_map).performClick();
        Intent map = shadowOf(pgos).getNextStartedActivity();
        // The map screen receives one MapVals entry for each of the three PGOs.
        assertEquals(3, ((MapVals) map.getSerializableExtra(OrderPGOListActivity.MAP_DATA)).data.size());

        // After the second sort, row 1 is PGO 104, whose first option opens its orders with the
        // route id as the String "4".
        list.performItemClick(null, 1, 1);
        Intent orders = choose(pgos, R.id.pgo_options_list, 0);
        assertEquals(OrdersListActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals("4", orders.getStringExtra("task_id"));
        assertEquals(Long.valueOf(104), ((PGO) orders.getSerializableExtra("pgo_options_dialog_pgo_get")).getId());

        // Each change of setting is taken up only once EventUpdateCfg is posted; the options list
        // then shifts, so with notes blocked option 1 opens the map, and with changes blocked too
        // option 3 opens the declarations.
        Preferences prefs = new Preferences(pgos);
        prefs.set("notes_blocked", true);
        EventBus.getDefault().post(new EventUpdateCfg());
        list.performItemClick(null, 1, 1);
        assertEquals(OSMMapActivity.class.getName(), choose(pgos, R.id.pgo_options_list, 1).getComponent().getClassName());
        prefs.set("changes_blocked", true);
        EventBus.getDefault().post(new EventUpdateCfg());
        list.performItemClick(null, 1, 1);
        assertEquals(DeclarationsActivity.class.getName(), choose(pgos, R.id.pgo_options_list, 3).getComponent().getClassName());
    }

    @Test
    public void routeLoadConfirmedByItsTagAndPickedUp() {
        ActivityController<OrdersListActivity> screen = openOrders();
        OrdersListActivity orders = screen.get();
        ListView list = orders.findViewById(R.id.activity_load_list_list_view);
        // PGO 101 has two loads on this route: 5001 to pick up and 5002 to confirm.
        assertEquals(2, list.getAdapter().getCount());

        // with notes blocked, load 5002 (to confirm) has no note row: confirm, then pick-up
        Preferences prefs = new Preferences(orders);
        prefs.set("notes_blocked", true);
        EventBus.getDefault().post(new EventUpdateCfg());
        list.performItemClick(null, row(list, 5002), 0);
        // Only two options are left without the note row, and the second opens the emergency
        // pickup screen.
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.load_options_list)).getCount());
        assertEquals(EmergencyPickupActivity.class.getName(), choose(orders, R.id.load_options_list, 1).getComponent().getClassName());
        // choose already consumed the one intent, so nothing else was started.
        assertNull(shadowOf(orders).getNextStartedActivity());
        // With notes allowed again, option 1 of the same load is the confirm.
        prefs.set("notes_blocked", false);
        EventBus.getDefault().post(new EventUpdateCfg());

        // its tag is read (no GPS fix: confirmed without) and the load buffered with it
        list.performItemClick(null, row(list, 5002), 0);
        choose(orders, R.id.load_options_list, 1);
        yes();
        touchTag(screen, (byte) 0x18, (byte) 0x90, (byte) 0xAB, (byte) 0xCF);
        // Once its tag is read and the load buffered, load 5002 leaves the list.
        AppDevice.waitUntil(() -> list.getAdapter().getCount() == 1);

        // load 5001 is to be picked up: its tag is read and the pick-up confirmed
        list.performItemClick(null, row(list, 5001), 0);
        choose(orders, R.id.load_options_list, 1);
        // The first answer goes on without a position; the second, after the tag, confirms the
        // pick-up.
        yes();
        touchTag(screen, (byte) 0x18, (byte) 0x90, (byte) 0xAB, (byte) 0xCD);
        yes();
        AppDevice.waitUntil(() -> list.getAdapter().getCount() == 0);

        // Rows are ordered by comm_id, so 5001 is read first.
        try (Cursor c = buffer.query("LoadPut", new String[]{"comm_id", "rfid_1", "remove"}, null, null, "comm_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(5001, c.getLong(0));
            // The picked-up load is buffered with remove set to 1.
            assertEquals(1, c.getInt(2));
            c.moveToNext();
            assertEquals(5002, c.getLong(0));
            // The confirmed load is buffered with the tag id in upper-case hex, "1890ABCF", and
            // remove set to 0.
            assertEquals("1890ABCF", c.getString(1));
            assertEquals(0, c.getInt(2));
        }
        PGO pgo = new PGO();
        pgo.setId(101L);
        pgo.fetch();
        // With both loads done, the PGO's stored load count is 0.
        assertEquals(Integer.valueOf(0), pgo.getLoads());
    }

    @Test
    public void offlineLoadsFilteredToTheUndoneAndOpenedByATypedOrScannedCode() {
        // load 5003 of the route was already done here
        ManagerDB.getInstance(context, "name1").insertCommission(5003, 4, 0);
        // The setting makes the pick start the offline list for this test.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CHANGE_STOCKTAKING_ROUTE", "1").commit();
        ActivityController<LoadListOfflineActivity> screen = Robolectric.buildActivity(LoadListOfflineActivity.class,
                pick(openRoutes(), LoadListOfflineActivity.class)).setup();
        LoadListOfflineActivity offline = screen.get();
        ListView list = offline.findViewById(R.id.activity_load_list_list_view);
        // The adapter is set only after the screen's loading, so the test waits for it.
        AppDevice.waitUntil(() -> list.getAdapter() != null);
        // Before filtering all four loads of the route are listed; the filter hides 5003 and the
        // button then offers to show all.
        assertEquals(4, list.getAdapter().getCount());
        Button filter = offline.findViewById(R.id.bt_filter);
        filter.performClick();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(offline.getString(R.string.show_all), filter.getText().toString());

        // a typed code opens its load for editing, which then counts as done
        ((EditText) offline.findViewById(R.id.et_barcode)).setText("k1001");
        Intent edit = shadowOf(offline).getNextStartedActivity();
        assertEquals(AddEditLoadActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Long.valueOf(5001), ((Load) edit.getSerializableExtra("load_options_dialog_load_get")).getCommId());
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) offline.findViewById(R.id.et_barcode)).setText("K9999");
        assertEquals(offline.getString(R.string.not_find_load_by_code), ShadowToast.getTextOfLatestToast());

        // back on the list, the scan key starts the device's scan, whose code opens that load
        screen.pause().resume();
        // The key with code 135 starts the scan, and a second of the main looper's time lets its
        // delayed work run.
        offline.onKeyDown(135, new KeyEvent(KeyEvent.ACTION_DOWN, 135));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(offline.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> ScanDecode.ACTION_START.equals(sent.getAction())));
        // The decoded code ends in CR LF and still opens load 5005, so the screen has to drop
        // those characters before matching.
        context.sendBroadcast(new Intent(ScanDecode.ACTION_DECODE).putExtra(ScanDecode.EXTRA_BARCODE, "K1005\r\n"));
        shadowOf(Looper.getMainLooper()).idle();
        edit = shadowOf(offline).getNextStartedActivity();
        assertEquals(Long.valueOf(5005), ((Load) edit.getSerializableExtra("load_options_dialog_load_get")).getCommId());
        // A load opened by a scan is handed to the editor with rfid_on true.
        assertTrue(edit.getBooleanExtra("rfid_on", false));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void offlineListAddsANewLoadThroughTheEditor() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CHANGE_STOCKTAKING_ROUTE", "1").commit();
        LoadListOfflineActivity offline = openRoute(LoadListOfflineActivity.class);
        // The intent the UpdateService was started with is handled once, on this thread.
        Robolectric.buildIntentService(UpdateService.class, AppDevice.startedService(UpdateService.class)).handleIntent(); // the dictionaries
        AppDevice.forgetStarted(offline);
        // A GPS fix is set before the editor opens, so the new load has a position.
        AppDevice.gpsFix(54.3525, 18.6470);
        offline.findViewById(R.id.activity_load_list_add_load).performClick();
        AddEditLoadActivity add = AppDevice.next(offline, AddEditLoadActivity.class);
        LoadJobsTest.type(add, R.id.add_edit_load_code0EditText, "K3003");
        LoadJobsTest.type(add, R.id.add_edit_load_code1EditText, "40000012AB34CE");
        add.findViewById(R.id.add_edit_load_confirmButton).performClick();
        // The editor finishes once the load is saved.
        AppDevice.waitUntil(add::isFinishing);

        assertEquals(add.getString(R.string.loadAdded), ShadowToast.getTextOfLatestToast());
        try (Cursor c = buffer.query("LoadPut", new String[]{"code", "rfid_1", "pgo_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("K3003", c.getString(0));
            assertEquals("40000012AB34CE", c.getString(1));
            // A load added from the offline list belongs to no PGO, so its pgo_id is null.
            assertTrue(c.isNull(2));
        }
        AppDevice.aMinutePasses();
        try (Cursor c = buffer.query("LoadPut", null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        Element kept = server.kept("LoadList").get(0);
        assertEquals("K3003", kept.getElementsByTagName("code").item(0).getTextContent());
        assertEquals("40000012AB34CE", kept.getElementsByTagName("rfid_1").item(0).getTextContent());
    }

    @Test
    public void emergencyPickupsTickScannedLoadsAndBufferTheChosenAsRemoved() throws Exception {
        OrdersListActivity orders = openOrders().get();
        ListView loads = orders.findViewById(R.id.activity_load_list_list_view);
        loads.performItemClick(null, row(loads, 5001), 0);
        // Option 2 of load 5001 gives the emergency pickup intent; it is built here by the test,
        // and nothing else was started.
        Intent intent = choose(orders, R.id.load_options_list, 2);
        assertNull(shadowOf(orders).getNextStartedActivity());
        ActivityController<EmergencyPickupActivity> screen = Robolectric.buildActivity(EmergencyPickupActivity.class, intent).setup();
        ListView list = screen.get().findViewById(R.id.activity_emergency_pickup_list_view);
        AppDevice.waitUntil(() -> list.getAdapter() != null);
        // The tag touched ticks the load that carries it, in row 1.
        touchTag(screen, (byte) 0x18, (byte) 0x90, (byte) 0xAB, (byte) 0xCF);
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox)).isChecked());
        list.getAdapter().getView(1, null, list).performClick();
        screen.get().findViewById(R.id.activity_load_list_add_load).performClick();
        // Confirming finishes the screen; load 5001 is the only one still stored at PGO 101.
        AppDevice.waitUntil(() -> screen.get().isFinishing());
        assertEquals(1, Select.select(Load.class).whereEqual("pgo_id", 101L).findList().size());
        assertEquals(Long.valueOf(5001), ((Load) Select.select(Load.class).whereEqual("pgo_id", 101L).findList().get(0)).getCommId());

        // the second screen, as the scan dialog's button opens it for a server load, adds a note
        // with the photos taken that the tag could not be read
        File photos = new File(Tools.getActualTempFilesPath(context));
        photos.mkdirs();
        Files.write(new File(photos, "iPGO_NP_1.jpg").toPath(), new byte[]{1, 2, 3});
        // The ids are passed as longs but the task and commission as Strings, as this screen reads
        // them.
        Intent second = new Intent(context, EmergencyPickupLoadActivity.class).putExtra("pgoId", 101L)
                .putExtra("loadId", 1001L).putExtra("task_id", "4").putExtra("comm_id", "5001");
        ActivityController<EmergencyPickupLoadActivity> noTag = Robolectric.buildActivity(EmergencyPickupLoadActivity.class, second).setup();
        ListView list2 = noTag.get().findViewById(R.id.activity_emergency_pickup_list_view);
        AppDevice.waitUntil(() -> list2.getAdapter() != null);
        // This tag ticks the screen's one row; confirming asks a question, and the yes buffers the
        // load with the note.
        touchTag(noTag, (byte) 0x18, (byte) 0x90, (byte) 0xAB, (byte) 0xCD);
        assertTrue(((CheckBox) list2.getAdapter().getView(0, null, list2).findViewById(R.id.checkbox)).isChecked());
        list2.getAdapter().getView(0, null, list2).performClick();
        noTag.get().findViewById(R.id.add_edit_load_confirmButton).performClick();
        yes();
        AppDevice.waitUntil(() -> noTag.get().isFinishing());

        // Both pickups are buffered as removed; 5002, from the first screen, has no code.
        try (Cursor c = buffer.query("LoadPut", new String[]{"load_id", "comm_id", "code", "remove"}, null, null, "comm_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("1001 5001 K1001 1", c.getLong(0) + " " + c.getLong(1) + " " + c.getString(2) + " " + c.getInt(3));
            c.moveToNext();
            assertEquals("1002 5002 null 1", c.getLong(0) + " " + c.getLong(1) + " " + c.getString(2) + " " + c.getInt(3));
        }
        try (Cursor c = buffer.query("NotePut", new String[]{"value", "load_id", "task_id", "comm_id"}, null, null, null)) {
            c.moveToFirst();
            // The note holds the text for an unread tag with the load, route and commission ids.
            assertEquals(context.getString(R.string.can_not_read_rfid) + " 1001 4 5001",
                    c.getString(0) + " " + c.getLong(1) + " " + c.getLong(2) + " " + c.getLong(3));
        }
        assertEquals(1, buffered("PhotoData"));
        // No load is left stored at PGO 101.
        assertTrue(Select.select(Load.class).whereEqual("pgo_id", 101L).findList().isEmpty());
    }

    @Test
    public void emergencyPickupOpenedAgainReadsTheCollectorsInternalReader() throws Exception {
        // The media player is given a media info for any source, so the screens' sounds can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowBuild.setManufacturer("Texas_Instruments_Inc");
        ShadowBuild.setModel("PDA");
        // The DeviceUtil singleton is cleared so that it detects the collector make and model set
        // above.
        ReflectionHelpers.setStaticField(DeviceUtil.class, "instance", null);
        // The directory is created under the TestDevice root before any screen looks for the
        // reader.
        Files.createDirectories(Paths.get(TestDevice.root(), "proc/driver"));
        Intent intent = new Intent(context, EmergencyPickupActivity.class).putExtra("pgoId", 101L)
                .putExtra("loadId", 1001L).putExtra("comm_id", "5001");
        AtomicBoolean held = new AtomicBoolean();
        // The reader returns a frame only once held is set, so the first screen's scan never gets
        // one.
        try (FakeLfReader reader = new FakeLfReader("/dev/ttyS2", command -> null,
                () -> held.get() ? AddEditLoadScanTest.lfFrame(1234567890L, 528) : null)) {
            // the first screen scans, and is closed before a tag comes
            ActivityController<EmergencyPickupActivity> first = Robolectric.buildActivity(EmergencyPickupActivity.class, intent).setup();
            first.get().findViewById(R.id.scan).performClick();
            ShadowDialog.getLatestDialog().cancel();
            // The first screen is destroyed while its scan is still waiting.
            first.pause().stop().destroy();

            ActivityController<EmergencyPickupActivity> second = Robolectric.buildActivity(EmergencyPickupActivity.class, intent).setup();
            second.get().findViewById(R.id.scan).performClick();
            Dialog scanning = ShadowDialog.getLatestDialog();
            assertTrue(scanning.isShowing());
            // The frame is released only now, so the dialog closing shows the second screen's scan
            // received it.
            held.set(true);
            AppDevice.waitUntil(() -> !scanning.isShowing());
        } finally {
            // The singleton is cleared again so that later tests detect their own device.
            ReflectionHelpers.setStaticField(DeviceUtil.class, "instance", null);
        }
    }
}
