/*
 * Fills DatabaseManager's upload buffers, binds UploadService through the application and advances
 * time by a minute, then checks which buffered rows were sent and removed. The test class extends
 * StandInServerBase, so the SOAP calls go to the server object the base class provides, and the
 * test reads results back from it. An EventBus subscriber records the load events the upload
 * posts.
 */
package pl.ralririo.pgo.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.ThisApplication;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.events.EventAddEditLoad;
import pl.ralririo.pgo.models.Address;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.NotePut;
import pl.ralririo.pgo.models.PGOPut;
import pl.ralririo.pgo.models.PhotoData;
import pl.ralririo.pgo.requests.GetLoadRequest;
import pl.ralririo.pgo.results.LoadResult;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.soap.StandInServerBase;
import pl.ralririo.pgo.utils.Preferences;

/** UploadService: bound by the app, it sends what the screens buffered once a minute. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest extends StandInServerBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<LoadPut> sent = new ArrayList<>();
    /**
     * Kept so that stopService can destroy the service after each test.
     */
    private ServiceController<UploadService> service;

    @Before
    public void device() {
        AppDevice.prepare();
    }

    @After
    public void stopService() {
        // Null when a test fails before binding.
        if (service != null) service.destroy();
    }

    @Subscribe
    public void onEvent(EventAddEditLoad event) {
        // Records only the events whose isSend is false; the first test expects exactly one, for
        // the route load.
        if (!event.isSend()) sent.add(event.getLoad());
    }

    /**
     * Opens a manager of its own and closes it, so counts are read from the database rather than
     * from the test's open manager.
     */
    private int rows(String table) {
        DatabaseManager db = new DatabaseManager(app);
        Cursor c = db.query(table, new String[]{"_id"}, null, null, null);
        int count = c.getCount();
        c.close();
        db.close();
        return count;
    }

    /**
     * Container type 1, waste 2 and a fixed position are set on every load; id, PGO and code vary.
     */
    private static LoadPut load(Long id, Long pgoId, String code) {
        LoadPut load = new LoadPut();
        load.id = id;
        load.pgo_id = pgoId;
        load.code = code;
        load.container_type_id = 1L;
        load.waste_id = 2L;
        load.location = new GpsCoordinates(18.64, 54.36);
        return load;
    }

    private static NotePut note(String value) {
        NotePut note = new NotePut();
        note.pgo_id = 102L;
        note.value = value;
        note.location = new GpsCoordinates(18.64, 54.36);
        note.login = "jan";
        note.firm = "DEMO";
        return note;
    }

    @Test
    public void sendsEachBufferedKindEveryMinuteAndKeepsARefusedRow() {
        AppDevice.logIn("DEMO", "jan", "jan123");
        DatabaseManager db = new DatabaseManager(app);
        PGOPut pgo = new PGOPut();
        pgo.name = "Kiosk";
        pgo.address = new Address();
        pgo.address.city = "Gdansk";
        pgo.location = new GpsCoordinates(18.64, 54.36);
        db.insert(pgo);
        // A new load with no id, for PGO 102. It should later appear in the server's load list for
        // that PGO.
        db.insert(load(null, 102L, "K2001"));
        // A route load with a commission and a task. Its comm_id 5002 is expected back in the
        // recorded event.
        LoadPut route = load(1002L, 101L, "K1002");
        route.comm_id = 5002L;
        route.task_id = 1L;
        route.type = 1;
        db.insert(route);
        // A removal of load 999 with no PGO and no code. The single LoadPut row still present
        // after each minute is, by the test's name, this refused row.
        LoadPut refused = load(999L, null, null);
        refused.remove = true;
        db.insert(refused);
        NotePut note = note("Lid broken");
        PhotoData photo = new PhotoData();
        photo.name = "note_photo_1";
        photo.photo = new byte[]{1, 2, 3};
        note.photo_list = new ArrayList<>();
        note.photo_list.add(photo);
        db.insert(note);
        // Registered after the rows are written, so only events from the upload are recorded.
        EventBus.getDefault().register(this);

        service = AppDevice.bindUploadService();
        // Binding puts the same service instance into ThisApplication, which is where the app
        // reaches it.
        assertSame(service.get(), ((ThisApplication) app).getService());
        // One minute is one upload cycle, and it sends every buffered kind.
        AppDevice.aMinutePasses();

        assertEquals(0, rows("NotePut"));
        assertEquals(0, rows("PGOPut"));
        assertEquals(1, rows("LoadPut"));
        // The note's photo is removed with the note once sent, and the server holds its bytes.
        assertEquals(0, rows("PhotoData"));
        assertArrayEquals(new byte[]{1, 2, 3}, server.notePhotos("Lid broken").get(0));
        assertEquals(1, sent.size());
        assertEquals(Long.valueOf(5002), sent.get(0).comm_id);
        // Asks the server for PGO 102's loads to confirm that the new load with code K2001
        // arrived.
        LoadResult loads = new SoapManager(app).invokeSoapMethod(
                new GetLoadRequest(new Preferences(app).getString("user_uid"), 102L, null), null);
        boolean added = false;
        for (LoadGet l : loads.load_list) added |= "K2001".equals(l.code);
        assertTrue(added);

        db.insert(note("Gate locked"));
        // A second cycle sends the new note, while the refused load remains buffered.
        AppDevice.aMinutePasses();
        assertEquals(0, rows("NotePut"));
        assertEquals(1, rows("LoadPut"));
    }

    @Test
    public void sendsABufferLargerThanOneCursorWindow() {
        AppDevice.logIn("DEMO", "jan", "jan123");
        DatabaseManager db = new DatabaseManager(app);
        // Each note is 800000 one-byte characters, so three notes come to about 2.4 MB, more than
        // one default 2 MB CursorWindow; the upload must still read and send them all.
        char[] text = new char[800000];
        Arrays.fill(text, 'x');
        for (int i = 0; i < 3; i++) db.insert(note(new String(text)));
        service = AppDevice.bindUploadService();
        AppDevice.aMinutePasses();
        assertEquals(0, rows("NotePut"));
    }
}
