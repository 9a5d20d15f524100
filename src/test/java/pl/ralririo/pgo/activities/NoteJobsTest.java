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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.NotePut;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.services.UploadService;
import pl.ralririo.pgo.soap.StandInServerBase;

/** Notes for a PGO or a load: a predefined one, an own text, with photos, buffered as NotePut for UploadService. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest extends StandInServerBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Bound only by the photo test; the others never start the service.
     */
    private ServiceController<UploadService> upload;

    @Before
    public void device() {
        AppDevice.prepare();
    }

    @After
    public void stopUpload() {
        // Null when the test never bound the service.
        if (upload != null) upload.destroy();
    }

    /** The buffered NotePut rows, oldest first. */
    NotePut[] notes() {
        DatabaseManager db = new DatabaseManager(app);
        // Ordered by _id, so index 0 is the first note buffered.
        Cursor c = db.query("NotePut", new String[]{"dic_note_id", "value", "pgo_id", "pgo_tmp_id", "load_id", "location_lat", "login"},
                null, null, "_id");
        NotePut[] rows = new NotePut[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            NotePut n = rows[i] = new NotePut();
            // getLong turns NULL into 0, so isNull keeps an absent id null for the assertNull
            // checks.
            n.dic_note_id = c.isNull(0) ? null : c.getLong(0);
            n.value = c.getString(1);
            n.pgo_id = c.isNull(2) ? null : c.getLong(2);
            n.pgo_tmp_id = c.isNull(3) ? null : c.getLong(3);
            n.load_id = c.isNull(4) ? null : c.getLong(4);
            // Only the latitude column is read back; nothing here checks the rest.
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
        // The fix comes before the note is saved, so the note carries this latitude.
        AppDevice.gpsFix(54.3525, 18.6470);
        ((ListView) LoadJobsTest.click(loads, 0).findViewById(R.id.load_options_list)).performItemClick(null, 0, 0);
        AddNoteActivity add = AppDevice.next(loads, AddNoteActivity.class);
        ListView choices = add.findViewById(R.id.add_note_list);
        assertEquals(3, choices.getAdapter().getCount());

        // Submitting with no choice is refused and saves nothing.
        add.findViewById(R.id.btn_submit).performClick();
        assertEquals(add.getString(R.string.emptyNote), ShadowToast.getTextOfLatestToast());
        // The second choice is dictionary note 2, "No access", which the row below checks.
        choices.performItemClick(null, 1, 1);
        add.findViewById(R.id.btn_submit).performClick();
        // Saving finishes the screen asynchronously; reading rows before that would find none.
        AppDevice.waitUntil(add::isFinishing);

        assertEquals(add.getString(R.string.noteAdded), ShadowToast.getTextOfLatestToast());
        NotePut note = notes()[0];
        assertEquals(Long.valueOf(2), note.dic_note_id);
        assertEquals("No access", note.value);
        assertEquals(Long.valueOf(1001), note.load_id);
        // A note made for a load names the load and no PGO.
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
        // The result is handed over by hand, since the test itself has to deliver the own-note
        // screen's result code to the add screen, which then finishes.
        shadowOf(add).receiveResult(new Intent(add, OwnNoteActivity.class), shadowOf(own).getResultCode(), null);

        assertTrue(add.isFinishing());
        NotePut note = notes()[0];
        assertEquals("Bins behind the gate", note.value);
        assertEquals(Long.valueOf(101), note.pgo_id);
        // Own text has no dictionary id.
        assertNull(note.dic_note_id);
    }

    @Test
    public void ownNoteForAStoredPgoNotYetApprovedNamesItsTemporaryId() {
        AppDevice.start();
        AppDevice.gpsFix(54.3525, 18.6470);
        // Only the temporary id is set, as for a PGO stored but not yet approved.
        PGO pgo = new PGO();
        pgo.setTmp_id(201L);
        OwnNoteActivity own = Robolectric.buildActivity(OwnNoteActivity.class,
                new Intent(app, OwnNoteActivity.class).putExtra("pgo_options_dialog_pgo_get", pgo)).setup().get();
        ((EditText) own.findViewById(R.id.et_note)).setText("New shop, no bins yet");
        own.findViewById(R.id.btn_submit).performClick();
        AppDevice.waitUntil(own::isFinishing);

        assertEquals(Long.valueOf(201), notes()[0].pgo_tmp_id);
    }

    /**
     * Plays the camera the gallery called: writes a 2000x1500 picture through the FileProvider address it
     * was given, answers OK and lets the gallery shrink it (Picasso works on its own loopers).
     */
    private void takePhoto(PhotoGalleryActivity gallery) throws IOException {
        ShadowActivity.IntentForResult camera = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the FileProvider address in EXTRA_OUTPUT, not into the result
        // intent.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(gallery).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Taken before waiting, so the loop watches the dialog of this photo.
        Dialog processing = ShadowDialog.getLatestDialog();
        AppDevice.waitUntil(() -> {
            // Each pass moves the clock on 250 ms, so delayed work on every looper gets its turn.
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            return !processing.isShowing();
        });
    }

    @Test
    public void takesUpToFivePhotosShrunkAndSentWithTheNote() throws IOException {
        PGOListActivity list = LoadJobsTest.pickPgoOption(AppDevice.start(), 0, 1);
        AppDevice.gpsFix(54.3525, 18.6470);
        AddNoteActivity add = AppDevice.next(list, AddNoteActivity.class);
        add.findViewById(R.id.activity_note_photos_btn).performClick();
        PhotoGalleryActivity gallery = AppDevice.next(add, PhotoGalleryActivity.class);
        // Opening the gallery already started the camera, so the first photo needs no button.
        takePhoto(gallery);
        // Starts at 1 because the first photo is taken; the loop brings the count to
        // MAX_IMAGES_NUMBER.
        for (int i = 1; i < PhotoGalleryActivity.MAX_IMAGES_NUMBER; i++) {
            gallery.takePhotoButtonOnClick(null);
            takePhoto(gallery);
        }
        // A sixth tap is refused with a toast and adds no photo.
        gallery.takePhotoButtonOnClick(null);
        assertEquals(gallery.getString(R.string.message_cant_add_more_photos), ShadowToast.getTextOfLatestToast());
        assertEquals(5, ((GridView) gallery.findViewById(R.id.photos_grid_view)).getAdapter().getCount());
        gallery.saveButtonOnClick(null);

        ((ListView) add.findViewById(R.id.add_note_list)).performItemClick(null, 0, 0);
        add.findViewById(R.id.btn_submit).performClick();
        AppDevice.waitUntil(add::isFinishing);
        // Bound only after the note is buffered; the service then sends it with its photos.
        upload = AppDevice.bindUploadService();
        // Gives the service time to send the buffered note.
        AppDevice.aMinutePasses();

        List<byte[]> sent = server.notePhotos("Container damaged");
        assertEquals(5, sent.size());
        for (byte[] jpeg : sent) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
            // 2000x1500 shrunk to 1024 wide keeps 4:3: 1500 * 1024 / 2000 = 768.
            assertEquals(1024, size.outWidth);
            assertEquals(768, size.outHeight);
        }
    }
}
