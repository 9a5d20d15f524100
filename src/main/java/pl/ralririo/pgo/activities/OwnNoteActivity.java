/*
 * Lets the user write a note tied to the current position and, optionally, to a PGO and a load,
 * then saves it with any note photos to the local database. onCreate reads the linked objects and
 * the task and comm ids from the intent extras and seeds currentLocation from LoginActivity's last
 * location. EventLocation events from EventBus keep the location updated while the activity is
 * registered. Pressing send needs non-empty text and a known location; NoteTask then builds the
 * note off the UI thread and inserts it through DatabaseManager. After a successful insert the
 * activity finishes with a result; otherwise a toast reports the problem and the screen stays
 * open.
 */
package pl.ralririo.pgo.activities;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.events.EventLocation;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.NotePut;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.PhotoData;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.requests.AddNoteRequest;
import pl.ralririo.pgo.utils.Parser;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

public class OwnNoteActivity extends BaseActivity {

    private ImageButton ibSettings;

    /**
     * Stays null until setCoords or an EventLocation supplies a position, and the send button
     * refuses to start NoteTask while it is null.
     */
    Location currentLocation = null;
    LocationManager locationManager = null;
    /**
     * Static, so every instance of this activity shares it; each onCreate reassigns it, and
     * NoteTask reads login and firm from it.
     */
    private static SharedPreferences sp;
    /**
     * Built in setupControls; onDestroy detaches it from locationManager, but only below Android
     * R.
     */
    GpsStatus.Listener locationManagerListener = null;
    Preferences prefs = null;
    DatabaseManager dbManager = null;
    Button btnPhotos = null;
    PGOGet currentPGO = null;
    PGO pgodb = null;
    LoadGet currentLoad = null;
    Load loaddb = null;
    /**
     * Holds the most recently started NoteTask; each send press replaces it with a new one.
     */
    NoteTask task = null;
    private ProgressDialog progressDialog;

    private Button btSend;
    private EditText etMessage;
    private String noteText;
    /**
     * Raw string ids from the extras; NoteTask parses them as longs unless they are empty or the
     * literal text "null".
     */
    String taskId;
    String comm_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_own_note);

        prefs = new Preferences(this);

        btSend = findViewById(R.id.btn_submit);
        etMessage = findViewById(R.id.et_note);
        dbManager = new DatabaseManager(this);

        btnPhotos = findViewById(R.id.activity_note_photos_btn);
        progressDialog = new ProgressDialog(this);
        setupControls();

        this.sp = getSharedPreferences("pfref", Context.MODE_PRIVATE);

        // getExtras() is not checked for null here, so the activity needs an extras bundle even
        // when no PGO is passed. Either a PGOGet or a PGO may arrive under the same key, and only
        // one of currentPGO/pgodb is set.
        Serializable ser = getIntent().getExtras().getSerializable("pgo_options_dialog_pgo_get");
        if(ser != null) {
            if(ser instanceof PGOGet) {
                currentPGO = (PGOGet)ser;
            } else if(ser instanceof PGO) {
                pgodb = (PGO)ser;
            }
        }
        // ZMIENNE PRZYKAZANE
        Bundle extras = getIntent().getExtras();
        // A missing key leaves the field null, which NoteTask treats the same as an empty id.
        this.taskId = extras != null ? extras.getString("task_id") : null;
        this.comm_id = extras != null ? extras.getString("comm_id") : null;

        // The load comes under its own key, so a note can be linked to both a PGO and a load;
        // NoteTask later drops pgo_id whenever a load_id is set.
        ser = getIntent().getExtras().getSerializable("load_options_dialog_load_get");
        if(ser != null) {
            if(ser instanceof LoadGet) {
                currentLoad = (LoadGet)ser;
            } else if(ser instanceof Load) {
                loaddb = (Load)ser;
            }
        }

        btSend.setOnClickListener(v -> {
            // Empty text is checked before location, so an empty note shows only the empty-note
            // toast, even when no position is known.
            if(StringUtils.isEmpty(etMessage.getText().toString())) {
                Tools.makeToast(OwnNoteActivity.this, getString(R.string.emptyNote), true);
            } else {
                if(currentLocation == null) {
                    Tools.makeToast(OwnNoteActivity.this, getString(R.string.positionRequired), true);
                } else {

                    // The text is copied on the UI thread because NoteTask reads noteText from a
                    // background thread.
                    noteText = etMessage.getText().toString();

                    // An AsyncTask instance can run only once, so every press creates a fresh task
                    // rather than reusing the previous one.
                    task = new NoteTask();
                    task.execute();

                }
            }
        });

        btnPhotos.setOnClickListener(view -> {
            boolean isExternalStorageWritable = Tools.isExternalStorageWritable();
            // The gallery opens only when external storage is writable; otherwise a toast asks the
            // user to turn off USB mass storage.
            if(isExternalStorageWritable) {
                Intent i = new Intent(OwnNoteActivity.this, PhotoGalleryActivity.class);
                startActivity(i);
            } else {
                Toast.makeText(OwnNoteActivity.this, getString(R.string.turn_off_USB_mass_storage), Toast.LENGTH_SHORT).show();
            }
        });

        ibSettings = findViewById(R.id.ib_settings);
        ibSettings.setOnClickListener(view -> {
            Intent intent = new Intent(OwnNoteActivity.this, SettingsActivity.class);
            startActivity(intent);
        });

        // Seeds the position silently; if LoginActivity has none yet, currentLocation stays null
        // until an EventLocation arrives.
        setCoords(false);

    }

    @Override
    public void onResume() {
        super.onResume();

        Tools.updateTheme(this);

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        PendingIntent pendingIntent;

        // From Android S on, a PendingIntent must state its mutability, and foreground dispatch
        // needs a mutable one so the system can add the tag extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        if (nfcAdapter != null) {
            // With null filters and tech lists, every NFC tag goes to this activity while it is in
            // the foreground; SINGLE_TOP delivers the tag to this instance instead of starting a
            // new one.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override protected void onStart() {
        super.onStart();
        // The check prevents a second registration: EventBus throws on one, and unregistering
        // happens only in onDestroy, so onStart can run again on an already registered instance.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe
    public void onEvent(EventLocation eventLocation) {
        // Each event overwrites the position without the null check that setCoordinates applies.
        currentLocation = eventLocation.getLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (locationManager != null && locationManagerListener != null) {
                locationManager.removeGpsStatusListener(locationManagerListener);
            }
        }
        System.gc();
    }

    private void setupControls() {

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // Copies currentLocation's coordinates into a new Location built from LoginActivity's
        // location; the copy is a local variable, so the listener changes no field.
        locationManagerListener = event -> {
            Location loc = LoginActivity.getLocation();
            if (loc != null) {
                if (currentLocation != null) {
                    if (loc == null) return;
                    Location gpsLocation = new Location(loc);
                    gpsLocation.setLatitude(currentLocation.getLatitude());
                    gpsLocation.setLongitude(currentLocation.getLongitude());
                }
            }
        };
    }

    private void setCoordinates(Location loc) {
        // A null argument is ignored, so this never clears a position already known.
        if (loc != null) {
            currentLocation = loc;
        }
    }

    private void setCoords(boolean showInfo) {
        Location loc = LoginActivity.getLocation();
        if (loc != null) {
            setCoordinates(loc);
        } else {
            // A toast appears only when showInfo is set; either way the current position is left
            // unchanged.
            if (showInfo)
                Tools.makeToast(OwnNoteActivity.this, getString(R.string.gpsError));
            setCoordinates(null);
        }
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // Result code 1 equals Activity.RESULT_FIRST_USER, and the empty intent carries no data,
        // so the caller can tell only that a note was buffered.
        setResult(1, intent);
        finish();
    }


    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // True only when an active network exists and reports itself connected; a missing network
        // gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    private class NoteTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Return codes read by onPostExecute; the flags below are written in doInBackground and
         * read there afterwards.
         */
        private final int PHOTOS_ERROR = 1;
        private final int OK = 2;

        /**
         * Set when the database insert returns a positive row id.
         */
        private boolean buffered = false;
        private int photoListSize = 0;
        private boolean photosError = false;
        private boolean outOfMemory = false;

        @Override
        protected void onPreExecute() {

            progressDialog.show();
            progressDialog.setMessage(getString(R.string.save_note));

        }

        @Override
        protected Integer doInBackground(Void... voids) {
            AddNoteRequest addNoteRequest = new AddNoteRequest();
            addNoteRequest.uid = prefs.getString("user_uid");
            addNoteRequest.note = new NotePut();
            // The date is taken when the task runs, not when the user started typing.
            addNoteRequest.note.date = Parser.toString(new Date());
            addNoteRequest.note.location = new GpsCoordinates();
            // The click handler already required a position, so in normal use both coordinates are
            // filled.
            if (currentLocation != null) {
                addNoteRequest.note.location.lat = currentLocation.getLatitude();
                addNoteRequest.note.location.lon = currentLocation.getLongitude();
            }
            ArrayList<byte[]> photoList = null;
            try {
                photoList = Tools.getNotePhotos(OwnNoteActivity.this);
            } catch (OutOfMemoryError err) {
                outOfMemory = true;
            } catch (IOException err) {
                photosError = true;
            }

            if (!outOfMemory && !photosError) {
                if (photoList != null && photoList.size() > 0) {
                    photoListSize = photoList.size();
                    addNoteRequest.note.photo_list = new ArrayList<PhotoData>();
                    int it = 0;
                    PhotoData pd;
                    // Names follow list order from 1; for example, three photos become
                    // note_photo_1, note_photo_2 and note_photo_3.
                    for (byte[] image : photoList) {
                        pd = new PhotoData();
                        it++;
                        pd.name = "note_photo_" + it;
                        pd.photo = image;
                        addNoteRequest.note.photo_list.add(pd);
                    }
                }
                addNoteRequest.note.value = noteText;
                // Only the outer list is cleared; each PhotoData still holds its byte array until
                // photo_list is cleared after the insert.
                if (photoList != null)
                    photoList.clear();
                if (currentPGO != null) {
                    // A tmp_id above zero puts both ids on the note; for example, tmp_id 5 and id
                    // 12 give pgo_tmp_id 5 and pgo_id 12, while a null or zero tmp_id sets pgo_id
                    // alone.
                    if(currentPGO.tmp_id != null && currentPGO.tmp_id > 0) {
                        addNoteRequest.note.pgo_tmp_id = currentPGO.tmp_id;
                        addNoteRequest.note.pgo_id = currentPGO.id;
                    } else {
                        addNoteRequest.note.pgo_id = currentPGO.id;
                    }
                }

                // A database PGO not yet synced is named by its tmp_id too, as a PGOGet is above.
                if (pgodb != null) {
                    if(pgodb.getTmp_id() != null && pgodb.getTmp_id() > 0) {
                        addNoteRequest.note.pgo_tmp_id = pgodb.getTmp_id();
                        addNoteRequest.note.pgo_id = pgodb.getId();
                    } else {
                        addNoteRequest.note.pgo_id = pgodb.getId();
                    }
                }

                // Loads follow the same rule as PGOs: a tmp_id above zero is sent together with
                // the id.
                if (currentLoad != null) {
                    if(currentLoad.tmp_id != null && currentLoad.tmp_id > 0) {
                        addNoteRequest.note.load_tmp_id = currentLoad.tmp_id;
                        addNoteRequest.note.load_id = currentLoad.id;
                    } else {
                        addNoteRequest.note.load_id = currentLoad.id;
                    }
                }
                if (loaddb != null) {
                    if(loaddb.getTmpId() != null && loaddb.getTmpId() > 0) {
                        addNoteRequest.note.load_tmp_id = loaddb.getTmpId();
                        addNoteRequest.note.load_id = loaddb.getId();
                    } else {
                        addNoteRequest.note.load_id = loaddb.getId();
                    }
                }

                addNoteRequest.note.login = sp.getString("login", "");
                addNoteRequest.note.firm = sp.getString("firm", "");

                // For example, "42" becomes 42, while "" or "NULL" leaves task_id unset; any other
                // text that is not a number makes Long.parseLong throw.
                if (!StringUtils.isEmpty(taskId) && !taskId.equalsIgnoreCase("null")){
                    addNoteRequest.note.task_id = Long.parseLong(taskId);
                }
                if (!StringUtils.isEmpty(comm_id) && !comm_id.equalsIgnoreCase("null")){
                    addNoteRequest.note.comm_id = Long.parseLong(comm_id);
                }
                // A load link takes priority, so only pgo_id is cleared and pgo_tmp_id keeps
                // whatever was set above.
                if (addNoteRequest.note.load_id != null){
                    addNoteRequest.note.pgo_id = null;
                }
                // The insert runs on this background thread, and its result decides both the toast
                // shown and whether the activity finishes.
                buffered = dbManager.insert(addNoteRequest.note) > 0;


                // Drops the photo bytes right after the insert so they can be reclaimed before
                // onPostExecute.
                if (addNoteRequest.note.photo_list != null) {
                    addNoteRequest.note.photo_list.clear();
                    addNoteRequest.note.photo_list = null;

                }
                return OK;
            } else {
                // On this path buffered stays false and photoListSize stays 0, because both are
                // set only after the photos load.
                if (photoList != null)
                    photoList.clear();

                return PHOTOS_ERROR;
            }
        }

        @Override
        protected void onCancelled() {
            Tools.makeToast(OwnNoteActivity.this, getString(R.string.operationCancelled));
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialog.dismiss();

            if (photoListSize > 0)
                System.gc();

            // The Integer result is unboxed here; OK is the only success code, and any other value
            // shows the photo error toasts.
            if (result == OK) {
                if (buffered) {
                    Tools.makeToast(OwnNoteActivity.this, getString(R.string.noteAdded));
                } else {
                    Tools.makeToast(OwnNoteActivity.this, getString(R.string.noteAddFailedNotBuffered));
                }
            } else {
                if (outOfMemory)
                    Tools.makeToast(OwnNoteActivity.this, String.format(getString(R.string.outOfMemory), photoListSize));
                if (photosError)
                    Tools.makeToast(OwnNoteActivity.this, getString(R.string.photosError));
            }

            // The screen finishes only when the note was buffered, so a failed save keeps the
            // typed note on screen for another attempt.
            if (result == OK && buffered)
                finishWithResult();
        }
    }
}
