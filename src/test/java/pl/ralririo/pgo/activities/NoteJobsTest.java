package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.NotePut;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.soap.StandInServerBase;

/** Notes for a PGO or a load: a predefined one, an own text, with photos, buffered as NotePut for UploadService. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest extends StandInServerBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        AppDevice.prepare();
    }

    /** The buffered NotePut rows, oldest first. */
    NotePut[] notes() {
        DatabaseManager db = new DatabaseManager(app);
        Cursor c = db.query("NotePut", new String[]{"dic_note_id", "value", "pgo_id", "pgo_tmp_id", "load_id", "location_lat", "login"},
                null, null, "_id");
        NotePut[] rows = new NotePut[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            NotePut n = rows[i] = new NotePut();
            n.dic_note_id = c.isNull(0) ? null : c.getLong(0);
            n.value = c.getString(1);
            n.pgo_id = c.isNull(2) ? null : c.getLong(2);
            n.pgo_tmp_id = c.isNull(3) ? null : c.getLong(3);
            n.load_id = c.isNull(4) ? null : c.getLong(4);
            n.location = new GpsCoordinates(null, c.getDouble(5));
            n.login = c.getString(6);
        }
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void addsAPredefinedNoteForALoad() {
        LoadListActivity loads = LoadJobsTest.openLoads(AppDevice.start(), 0);
        AppDevice.gpsFix(54.3525, 18.6470);
        ((ListView) LoadJobsTest.click(loads, 0).findViewById(R.id.load_options_list)).performItemClick(null, 0, 0);
        AddNoteActivity add = AppDevice.next(loads, AddNoteActivity.class);
        ListView choices = add.findViewById(R.id.add_note_list);
        assertEquals(3, choices.getAdapter().getCount());

        add.findViewById(R.id.btn_submit).performClick();
        assertEquals(add.getString(R.string.emptyNote), ShadowToast.getTextOfLatestToast());
        choices.performItemClick(null, 1, 1);
        add.findViewById(R.id.btn_submit).performClick();
        AppDevice.waitUntil(add::isFinishing);

        assertEquals(add.getString(R.string.noteAdded), ShadowToast.getTextOfLatestToast());
        NotePut note = notes()[0];
        assertEquals(Long.valueOf(2), note.dic_note_id);
        assertEquals("No access", note.value);
        assertEquals(Long.valueOf(1001), note.load_id);
        assertNull(note.pgo_id);
        assertEquals(54.3525, note.location.lat, 1e-9);
        assertEquals("jan", note.login);
    }

    @Test
    public void writesAnOwnNoteForAPgo() {
        PGOListActivity list = LoadJobsTest.pickPgoOption(AppDevice.start(), 0, 1);
        AppDevice.gpsFix(54.3525, 18.6470);
        AddNoteActivity add = AppDevice.next(list, AddNoteActivity.class);
        add.findViewById(R.id.add_note_own_note_btn).performClick();
        OwnNoteActivity own = AppDevice.next(add, OwnNoteActivity.class);

        own.findViewById(R.id.btn_submit).performClick();
        assertEquals(own.getString(R.string.emptyNote), ShadowToast.getTextOfLatestToast());
        ((EditText) own.findViewById(R.id.et_note)).setText("Bins behind the gate");
        own.findViewById(R.id.btn_submit).performClick();
        AppDevice.waitUntil(own::isFinishing);
        shadowOf(add).receiveResult(new Intent(add, OwnNoteActivity.class), shadowOf(own).getResultCode(), null);

        assertTrue(add.isFinishing());
        NotePut note = notes()[0];
        assertEquals("Bins behind the gate", note.value);
        assertEquals(Long.valueOf(101), note.pgo_id);
        assertNull(note.dic_note_id);
    }

    @Test
    public void ownNoteForAStoredPgoNotYetApprovedNamesItsTemporaryId() {
        AppDevice.start();
        AppDevice.gpsFix(54.3525, 18.6470);
        PGO pgo = new PGO();
        pgo.setTmp_id(201L);
        OwnNoteActivity own = Robolectric.buildActivity(OwnNoteActivity.class,
                new Intent(app, OwnNoteActivity.class).putExtra("pgo_options_dialog_pgo_get", pgo)).setup().get();
        ((EditText) own.findViewById(R.id.et_note)).setText("New shop, no bins yet");
        own.findViewById(R.id.btn_submit).performClick();
        AppDevice.waitUntil(own::isFinishing);

        assertEquals(Long.valueOf(201), notes()[0].pgo_tmp_id);
    }
}
