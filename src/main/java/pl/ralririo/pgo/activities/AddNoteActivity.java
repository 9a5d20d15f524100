/*
 * Lists the note entries of the local Dictionary table and lets the user pick one. On submit it
 * builds a NotePut from that entry, the intent extras, the current position and the login and firm
 * saved at login. NoteTask then adds the photos and inserts the note off the main thread. The
 * position starts as the one known at creation and is kept current by EventLocation events,
 * received between register in onCreate and unregister in onDestroy. Result 1 goes back to the
 * caller when this screen or OwnNoteActivity has stored a note.
 */
package pl.ralririo.pgo.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.adapters.AddNoteAdapter;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.events.EventLocation;
import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.NotePut;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.PhotoData;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.utils.Parser;
import pl.ralririo.pgo.utils.Tools;

/**
 * A note for a PGO or a load chosen from the server's note dictionary, with the position, the
 * photos taken for it and the task and commission it was started with. It is buffered as a
 * NotePut for UploadService. "Own note" opens OwnNoteActivity with the same extras for free text.
 */
public class AddNoteActivity extends BaseActivity {
    /**
     * Request code that lets onActivityResult recognise the answer from OwnNoteActivity.
     */
    private static final int OWN_NOTE_REQUEST = 1;

    /** The highlighted row of the note list, read by AddNoteAdapter; -1 while none is chosen. */
    public static int selectedListItem = -1;

    /**
     * Parallel to noteIds: index i here is the text shown and index i there is its dictionary item
     * id. Both are filled in the same cursor loop, so they stay aligned and one selectedListItem
     * indexes both.
     */
    final ArrayList<String> noteValues = new ArrayList<>();
    final ArrayList<Long> noteIds = new ArrayList<>();
    AddNoteAdapter adapter;
    DatabaseManager dbManager;
    /**
     * May be null at creation and stays null until a non-null EventLocation arrives; submit
     * refuses to build a note while it is null.
     */
    Location currentLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);
        // The field is static, so it outlives the previous screen; without this reset a row picked
        // there would show as chosen here.
        selectedListItem = -1;
        dbManager = new DatabaseManager(this);
        // Null while Global has no location manager or the manager has no fix yet.
        currentLocation = LoginActivity.getLocation();
        // Lets onEvent receive position updates; onDestroy unregisters, so the bus drops this
        // activity when it is gone.
        EventBus.getDefault().register(this);

        // Only rows whose dictionary_id is the notes type; the loop reads column 0 as item_id and
        // column 1 as value by index.
        Cursor c = dbManager.query("Dictionary", new String[]{"item_id", "value"}, "dictionary_id = ?",
                new String[]{String.valueOf(Dictionary.Type.NOTES)}, null);
        while (c.moveToNext()) {
            noteIds.add(c.getLong(0));
            noteValues.add(c.getString(1));
        }
        c.close();

        ListView listView = findViewById(R.id.add_note_list);
        adapter = new AddNoteAdapter(noteValues, this);
        listView.setAdapter(adapter);
        // Stores the clicked position and redraws the list so the adapter can highlight that row.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            selectedListItem = position;
            adapter.notifyDataSetChanged();
        });

        Button btnOwnNote = findViewById(R.id.add_note_own_note_btn);
        btnOwnNote.setOnClickListener(v -> {
            Intent intent = new Intent(this, OwnNoteActivity.class);
            // Hands on the same extras (PGO or load, task, commission); an empty Bundle stands in
            // when the intent has none.
            intent.putExtras(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            startActivityForResult(intent, OWN_NOTE_REQUEST);
        });

        Button btnPhotos = findViewById(R.id.activity_note_photos_btn);
        btnPhotos.setOnClickListener(v -> {
            // Photos live on external storage, so the gallery opens only when it is writable;
            // otherwise a toast asks to turn off USB mass storage.
            if (Tools.isExternalStorageWritable()) {
                startActivity(new Intent(this, PhotoGalleryActivity.class));
            } else {
                Toast.makeText(this, getString(R.string.turn_off_USB_mass_storage), Toast.LENGTH_SHORT).show();
            }
        });

        Button btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(v -> {
            // Covers both -1 (nothing chosen) and a position past the end of the list.
            if (selectedListItem < 0 || selectedListItem >= noteIds.size()) {
                Tools.makeToast(this, getString(R.string.emptyNote));
            } else if (currentLocation == null) {
                Tools.makeToast(this, getString(R.string.positionRequired));
            } else {
                // The note is built here on the main thread, after the null check, because
                // buildNote reads currentLocation without checking it.
                new NoteTask(buildNote(noteIds.get(selectedListItem), noteValues.get(selectedListItem))).execute();
            }
        });

        ImageButton ibSettings = findViewById(R.id.ib_settings);
        ibSettings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    @Subscribe
    public void onEvent(EventLocation eventLocation) {
        // A null position is ignored, so a known position is never replaced by nothing.
        if (eventLocation.getLocation() != null) currentLocation = eventLocation.getLocation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OwnNoteActivity answers 1 once it tried to save, and the note is then done.
        if (requestCode == OWN_NOTE_REQUEST && resultCode == 1) {
            setResult(1);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The note for the PGO or load in the extras; a load link replaces the PGO link, and a PGO or
     * load not yet sent is named by its temporary id as well.
     */
    NotePut buildNote(Long dictionaryId, String value) {
        // Without extras every lookup below yields null, and the note has no PGO, load, task or
        // commission.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        NotePut note = new NotePut();
        note.dic_note_id = dictionaryId;
        note.value = value;
        note.date = Parser.toString(new Date());
        note.location = new GpsCoordinates();
        note.location.lat = currentLocation.getLatitude();
        note.location.lon = currentLocation.getLongitude();

        // The extra may hold either a server object (PGOGet) or a local row (PGO); any other type
        // leaves the PGO fields null.
        Serializable pgo = extras.getSerializable("pgo_options_dialog_pgo_get");
        if (pgo instanceof PGOGet) {
            note.pgo_id = ((PGOGet) pgo).id;
            note.pgo_tmp_id = positive(((PGOGet) pgo).tmp_id);
        } else if (pgo instanceof PGO) {
            note.pgo_id = ((PGO) pgo).getId();
            note.pgo_tmp_id = positive(((PGO) pgo).getTmp_id());
        }
        Serializable load = extras.getSerializable("load_options_dialog_load_get");
        if (load instanceof LoadGet) {
            note.load_id = ((LoadGet) load).id;
            note.load_tmp_id = positive(((LoadGet) load).tmp_id);
        } else if (load instanceof Load) {
            note.load_id = ((Load) load).getId();
            note.load_tmp_id = positive(((Load) load).getTmpId());
        }
        // Example: a PGO with id 5 and a load with id 9 give pgo_id null and load_id 9. If no load
        // was passed, or its id is null, pgo_id stays 5.
        if (note.load_id != null) note.pgo_id = null;

        String taskId = extras.getString("task_id");
        String commId = extras.getString("comm_id");
        // The ids arrive as text: null, "" or the word "null" leave the field unset, while "42"
        // becomes 42.
        if (!StringUtils.isEmpty(taskId) && !taskId.equalsIgnoreCase("null")) note.task_id = Long.parseLong(taskId);
        if (!StringUtils.isEmpty(commId) && !commId.equalsIgnoreCase("null")) note.comm_id = Long.parseLong(commId);

        // Read from the "pfref" file that LoginActivity writes after a successful login; both are
        // "" if nobody has logged in.
        note.login = getSharedPreferences("pfref", Context.MODE_PRIVATE).getString("login", "");
        note.firm = getSharedPreferences("pfref", Context.MODE_PRIVATE).getString("firm", "");
        return note;
    }

    /**
     * Maps null, zero and negative ids to null, so 0 or -3 become null and 7 stays 7.
     */
    private static Long positive(Long id) {
        return id != null && id > 0 ? id : null;
    }

    /**
     * Adds the photos taken for the note and buffers it; the answer is the toast's string.
     */
    private class NoteTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Built on the main thread; only doInBackground changes it afterwards, by setting
         * photo_list.
         */
        private final NotePut note;

        NoteTask(NotePut note) {
            this.note = note;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(getString(R.string.save_note));
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            ArrayList<byte[]> photos;
            try {
                // If reading the photos runs out of memory or fails with an IO error, the task
                // returns before the insert, so no note is stored.
                photos = Tools.getNotePhotos(AddNoteActivity.this);
            } catch (OutOfMemoryError | IOException e) {
                return R.string.photosError;
            }
            if (photos != null && !photos.isEmpty()) {
                note.photo_list = new ArrayList<>();
                for (byte[] image : photos) {
                    PhotoData photo = new PhotoData();
                    // Names are numbered from 1 in list order, giving note_photo_1, note_photo_2
                    // and so on.
                    photo.name = "note_photo_" + (note.photo_list.size() + 1);
                    photo.photo = image;
                    note.photo_list.add(photo);
                }
            }
            // A null or non-positive row id counts as a failed insert.
            Long row = dbManager.insert(note);
            // The string resource id is both the toast text and, in onPostExecute, the success
            // marker.
            return row != null && row > 0 ? R.string.noteAdded : R.string.noteAddFailedNotBuffered;
        }

        @Override
        protected void onPostExecute(Integer message) {
            dismissProgressDialog();
            Tools.makeToast(AddNoteActivity.this, getString(message));
            // On any other message the screen stays open with the same choice, so the user can
            // submit again.
            if (message == R.string.noteAdded) {
                setResult(1);
                finish();
            }
        }
    }
}
