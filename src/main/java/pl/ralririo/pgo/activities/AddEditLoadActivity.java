/*
 * An Android screen that adds a container load to a PGO or edits an existing one. It gathers a
 * barcode, up to two RFID codes, container type, waste, frequency, container number and position.
 * The load arrives either as a server-side LoadGet with PGOGet, or as a database Load with PGO,
 * and most methods branch on which of these is set. Scanned codes can be checked against the
 * server through a SOAP query, and against loads already buffered in the LoadPut table, before
 * they are accepted. Saving runs in an AsyncTask that writes one LoadPut row and updates the
 * database Load, then returns to LoadListActivity or opens PrinterActivity. onCreate must read the
 * extras before setupControls, which fills the fields from whichever load it found.
 */
package pl.ralririo.pgo.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ralvivan.function.openapi.unstable.StLf;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.ThisApplication;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.database.ManagerDB;
import pl.ralririo.pgo.dialogs.ScanModesDialog;
import pl.ralririo.pgo.events.EventAddEditLoad;
import pl.ralririo.pgo.events.EventLocation;
import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.location.enums.LocationStatusEnum;
import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.PGOFilter;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.qr.QR;
import pl.ralririo.pgo.requests.GetPGORequest;
import pl.ralririo.pgo.requests.PutLoadRequest;
import pl.ralririo.pgo.results.PGOGetResult;
import pl.ralririo.pgo.results.PutLoadResult;
import pl.ralririo.pgo.rfid.RFIDResult;
import pl.ralririo.pgo.rfid.RFIDScanner;
import pl.ralririo.pgo.rfid2.ExternalRfidController;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.utils.DeviceUtil;
import pl.ralririo.pgo.utils.Parser;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

/**
 * Holds two parallel representations of the same data: currentPGO with currentLoad for server
 * objects, and pgodb with loaddb for database models. onCreate sets at most one of each pair, and
 * the save code picks the right source by checking which field is non-null.
 */
public class AddEditLoadActivity extends BaseActivity {

    /**
     * Set by the scan handler to the EditText carried in the message object, so the quick-read and
     * check paths know which field the scanner filled.
     */
    EditText et;
    /**
     * Becomes true on every etQR text change, including programmatic setText. A check clears it
     * when it starts. The confirm button uses it to decide whether the barcode must be checked
     * once more before saving.
     */
    private boolean isChangeBarcode;
    /**
     * Taken from the "rfid_on" extra. While true, a tag read through the scan handler saves the
     * load at once without a server check. The 7-second timer clears it, and so does the end of a
     * save. A save made in this mode gets LoadPut type 1.
     */
    private boolean quickRead = false;
    /**
     * Taken from the "change_type" extra. While true, the application service thread is stopped
     * from onCreate until onDestroy, and the opened database load is set to state 1 and stored
     * with a commission record.
     */
    private boolean changeType = false;


    /**
     * Shows the load's frequency name. It stays hidden unless the load carries a non-empty one.
     */
    private
    TextView tvFreqName;
    /**
     * Starts the print variant of saving. It is hidden unless print mode is turned on in the
     * settings.
     */
    Button btnPrint = null;
    /**
     * Container number field. Only AddEditLoadTask sends it, as LoadPut.container_id, and stores
     * it on the database load.
     */
    EditText etBinNr;
    /**
     * The field whose code the current CheckPGOFilterTask is checking. The "no" buttons of the
     * result dialogs clear this field, so each check method must set it before starting the task.
     */
    EditText editTextSearch;
    /**
     * Beep played for each tag read by the internal reader and by the PAD transceiver.
     */
    MediaPlayer mp;
    /**
     * Kept so that an open mode dialog can be dismissed before a new one is shown or a barcode
     * scan is started.
     */
    ScanModesDialog scanModesDialog;

    /**
     * Id of the PGO taken from whichever PGO type arrived in the extras.
     */
    Long pgoId;
    /**
     * Loaded from the CHECK_CODE setting in every onResume. Only the value 1 turns on server
     * checks of scanned and changed codes.
     */
    private int checkCode;

    /**
     * An instance of LocationManager class.
     */
    LocationManager locationManager = null;

    /**
     * Stores the PGO passed to this activity as a PGOGet object.
     */
    PGOGet currentPGO = null;

    /**
     * The PGO when it was passed as a database model instead of a PGOGet. It is used for the PGO
     * id, temporary id and address of the saved LoadPut, and it is attached to the database load.
     */
    PGO pgodb = null;

    /**
     * Stores a currently opened Load object when AddEditLoadActivity is called with a LoadGet object.
     */
    LoadGet currentLoad = null;

    /**
     * The load when it was passed as a database model. setCoordinates also creates an empty one
     * when no load arrived and the PGO came as a database PGO.
     */
    Load loaddb = null;

    /**
     * An instance of Preferences class.
     */
    Preferences prefs = null;

    /**
     * An instance of DatabasaManager class.
     */
    DatabaseManager dbManager = null;

    /**
     * An instance of QR class.
     */
    QR qr = null;

    /**
     * An instance of AddEditLoadTask class.
     */
    AddEditLoadTask task = null;

    /**
     * Built on first use by setupRFIDController. Its results go to scanResultHandler.
     */
    RFIDScanner rfidController = null;
    /**
     * External or USB reader used for handheld scans and as the fallback for the PAD transceiver.
     * It is closed in onStop and when an NFC tag arrives.
     */
    ExternalRfidController externalRfidController = null;

    /**
     * Each save task replaces this dialog in onPreExecute and dismisses it when done. onStop
     * dismisses it and sets the field to null.
     */
    ProgressDialog progressDialog = null;

    //Activity's controls
    Spinner spContainer = null;
    Spinner spLoad = null;
    EditText etQR = null;
    Button btnQR = null;
    EditText etRFID1 = null;
    Button btnRFID1 = null;
    EditText etRFID2 = null;
    Button btnRFID2 = null;
    TextView tvCoords = null;
    Button btnCoords = null;
    TextView tvDistance = null;
    Button btnAdd = null;
    Button btnCancel = null;

    /**
     * A boolean value indicating that an already buffered Load is being edited.
     */
    boolean edit = false;

    /**
     * Events listener for the GPS status.
     */
    GpsStatus.Listener locationManagerListener = null;

    /**
     * String extra "id_pgo". The print path forwards it to PrinterActivity as "pgo_id".
     */
    private String pgoIds;

    /**
     * Length of the last inserted run of text, captured in beforeTextChanged. After a function
     * key, afterTextChanged keeps only this many leading characters of etQR.
     */
    int count = 0;
    /**
     * Set to 1 by F1–F5 and to 0 by any other key. etQR's watcher trims and strips line breaks
     * only while it is above zero, then resets it.
     */
    int key = 0;

    /**
     * Filled from the FREQUENCY dictionary, with a blank first row. Its selected item id becomes
     * frequency_id.
     */
    Spinner spCycle;
    /**
     * Filled by setupDictionaryAdapter2, with a blank first row. Its selected item becomes
     * freq_id.
     */
    Spinner spFreq;


    /**
     * The last known GPS coordinates. Obtained from {@link EventLocation}.
     */
    Location currentLocation = null;

    /**
     * Shown while a CheckPGOFilterTask runs and dismissed when the task finishes or is cancelled.
     */
    ProgressDialog checkingFilterDialog = null;
    /**
     * Static, so it belongs to the class rather than to the activity instance. Dismissing or
     * cancelling it stops the internal RFID reader.
     */
    static ProgressDialog scanningDialog;

    /**
     * Only one check runs at a time. A pending or running one is cancelled before a new one
     * starts.
     */
    CheckPGOFilterTask checkPGOFilterTask = null;

    /**
     * Which RFID field (1 or 2) the last scan request targeted. The PAD transceiver listener uses
     * it, and so does the NFC path when neither field has focus.
     */
    private int rf = 0;
    /**
     * Set when the confirm button's barcode check needs the user's answer. The "yes" button of the
     * result dialog then saves the load, and both buttons clear the flag.
     */
    private boolean qrCodeIsChange = false;

    private NfcAdapter mNfcAdapter;
    private ManagerDB managerDB;

    /**
     * Private preferences named "pfref" that supply the login and firm written into each saved
     * LoadPut.
     */
    private static SharedPreferences sp;


    /* The below handler is used for catching results that come from the RFID controller */
    Handler scanResultHandler = new Handler() {

        // Message 1 carries, as its object, the EditText that the RFID scanner has already filled.
        // Message 0 and any other value are ignored.
        @Override
        public void handleMessage(Message msg) {

            if (msg != null) {

                switch (msg.what) {
                    case 0:
                        break;
                    case 1:

                        // The scanning dialog is dismissed first, and its dismiss listener stops
                        // the reader, so one press reads only one tag.
                        if (scanningDialog != null) {
                            scanningDialog.dismiss();

                            GetPGORequest gpgorequest = new GetPGORequest();
                            gpgorequest.pgo_filter = new PGOFilter();
                            mp.start();

                            if (msg.what == 1) {
                                et = (EditText) msg.obj;
                                // The code is taken from the field text, because the scanner
                                // writes its result directly into the field passed to
                                // setResultOutput.
                                gpgorequest.pgo_filter.rfid = et.getText().toString();
                                // In quick-read mode the timer is cancelled first, so that its
                                // onFinish cannot stop scanners during the save. addEditLoad then
                                // runs its validations and saves without any server check.
                                if (quickRead) {
                                    Toast.makeText(AddEditLoadActivity.this, R.string.save_rfid, Toast.LENGTH_SHORT).show();
                                    cancelTimer();
                                    addEditLoad();
                                } else {
                                    checkPGOFilter(gpgorequest, et);
                                }
                            }


                        }
                }
            }
        }
    };


    /**
     * Reads the intent extras into the PGO and load fields before setupControls. setupControls
     * relies on those fields to fill the controls and to decide whether to take a fresh position.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_load);
        // Registering for location events.
        EventBus.getDefault().register(this);

        // Beep sound for scan results, created once per activity.
        mp = MediaPlayer.create(this, R.raw.beep);


        managerDB = ManagerDB.getInstance(this, "name1");
        Tools.updateTheme(this);

        prefs = new Preferences(this);
        dbManager = new DatabaseManager(this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        qr = new QR(this, null, null);

        // The static field is reassigned on every creation, so the latest activity's context backs
        // it.
        sp = getSharedPreferences("pfref", MODE_PRIVATE);

        // putExtras gives an intent that came with none (Add on the offline route list) an empty bundle.
        Bundle args = getIntent().putExtras(new Bundle()).getExtras();

        // Retrieving the PGO object.
        Serializable serPGO = args.getSerializable("pgo_options_dialog_pgo_get");

        // Either PGO type is accepted. Any other type, or no value, leaves both PGO fields null.
        if (serPGO != null) {
            if (serPGO instanceof PGOGet) {
                currentPGO = (PGOGet) serPGO;
                pgoId = currentPGO.id;
            } else if (serPGO instanceof PGO) {
                pgodb = (PGO) serPGO;
                pgoId = pgodb.getId();
            }
        }

        // getExtras() cannot be null here, because the putExtras call above attached a bundle even
        // when the intent had none.
        quickRead = getIntent().getExtras().getBoolean("rfid_on", false);
        changeType = getIntent().getExtras().getBoolean("change_type", false);
        // The application service thread is paused for this screen and restarted in onDestroy.
        if (changeType)
            ((ThisApplication) getApplication()).getService().stopThread();

        pgoIds = getIntent().getStringExtra("id_pgo");


        Serializable serLoad = args.getSerializable("load_options_dialog_load_get");
        if (serLoad != null) {
            if (serLoad instanceof LoadGet) {
                currentLoad = (LoadGet) serLoad;
            } else if (serLoad instanceof Load) {
                loaddb = (Load) serLoad;
                // In change-type mode the database load is marked state 1 and written back. A
                // commission record is stored with its commission id, task id and the current time
                // in milliseconds.
                if (changeType) {
                    loaddb.setLoadState(1);
                    loaddb.insert();
                    managerDB.insertCommission(loaddb.getCommId(), loaddb.getTask_id(), new Date().getTime());
                }
            }
        }


        // Determining whether the AddEditLoadActivity is being created with a filled-in LoadGet object.
        if (currentLoad != null || loaddb != null) {
            edit = true;
            ((TextView) findViewById(R.id.activityTopTitle)).setText(getString(R.string.editingLoad));
        } else {
            ((TextView) findViewById(R.id.activityTopTitle)).setText(getString(R.string.addingLoad));
        }

        // Must run after the extras are read, because it fills the fields from currentLoad or
        // loaddb.
        setupControls();

        // Quick read starts scanning RFID 1 at once. The device's collector flag is passed negated
        // as the handheld flag, and any failure is swallowed so the screen still opens.
        if (quickRead) {
            rf = 1;
            etRFID1.requestFocus();
            try {
                startRFIDScanner(etRFID1, !DeviceUtil.getInstance().isCollector());
            } catch (Exception e) {
            }
        }

        // printing is offered only while label printing is turned on, as in the load options
        if (prefs.getSettingAsInt(Preferences.SettingsKey.TURN_ON_PRINT_MODE) != 1) {
            // Print mode counts as on only when the setting equals 1.
            btnPrint.setVisibility(View.GONE);
        }


    }


    /**
     * Asks for confirmation before closing without saving. The cancel button also routes through
     * here.
     */
    @Override
    public void onBackPressed() {
        Tools.showYesNoDialog(AddEditLoadActivity.this, R.string.confirmation, R.string.sureWantToCancelLoad, (dialog, which) -> {
            finish();
        }, null);
    }

    /**
     * Sets the GPS Coordinates from {@link EventLocation}.
     *
     * @param eventLocation The {@link EventLocation} to set the coordinates with.
     */
    @Subscribe
    public void onEvent(EventLocation eventLocation) {
        // Calls the GPS status listener directly with a satellite-status event, so the distance
        // line is recomputed on each location event.
        this.currentLocation = eventLocation.getLocation();
        // GpsStatus events stop at API 30, so each fix also updates the distance shown.
        if (locationManagerListener != null) locationManagerListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }

    /**
     * Checks if a device has a working camera.
     */
    final boolean cameraOk() {
        // Checking if the device has any camera feature.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {

            Camera camera;

            try {
                camera = Camera.open();
            } catch (Exception e) {
                return false;
            }

            // Releasing the camera if it was opened.
            if (camera != null) {
                camera.release();
            }

            return true;

        } else {
            return false;
        }
    }

    /**
     * Wires every control, builds the dialogs and spinner adapters, and fills the fields from the
     * passed load. It also takes a first position when the load has none.
     */
    private void setupControls() {

        // Initializing a checkingFilterDialog ProgressDialog
        checkingFilterDialog = new ProgressDialog(this);
        // Cancelable, so the user can close it without waiting for the server.
        checkingFilterDialog.setCancelable(true);
        checkingFilterDialog.setMessage(getString(R.string.checkingPGOFilter));

        // Finding all controls in the activity;
        spContainer = findViewById(R.id.add_edit_load_containerTypeSpinner);
        spLoad = findViewById(R.id.add_edit_load_loadSpinner);
        etQR = findViewById(R.id.add_edit_load_code0EditText);
        btnQR = findViewById(R.id.add_edit_load_code0Button);
        etRFID1 = findViewById(R.id.add_edit_load_code1EditText);
        btnRFID1 = findViewById(R.id.add_edit_load_code1Button);
        etRFID2 = findViewById(R.id.add_edit_load_code2EditText);
        btnRFID2 = findViewById(R.id.add_edit_load_code2Button);
        tvCoords = findViewById(R.id.add_edit_load_coordinatesTextView);
        btnCoords = findViewById(R.id.add_edit_load_positionButton);
        tvDistance = findViewById(R.id.add_edit_load_distanceTextView);
        btnAdd = findViewById(R.id.add_edit_load_confirmButton);
        btnCancel = findViewById(R.id.add_edit_load_cancelButton);
        spCycle = findViewById(R.id.add_edit_load_frequency_type_spinner);
        spFreq = findViewById(R.id.add_edit_load_frequency_spinner);

        tvFreqName = findViewById(R.id.tv_freq_name);
        btnPrint = findViewById(R.id.add_edit_load_print);
        etBinNr = findViewById(R.id.et_bin_nr);

        // Opens the settings screen. CHECK_CODE is read again in onResume on return, so a changed
        // setting takes effect at once.
        ImageButton ib_settings = findViewById(R.id.ib_settings);
        ib_settings.setOnClickListener(view -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        });

        // Created for this screen and closed again in onStop.
        externalRfidController = new ExternalRfidController(this, null, true);
        externalRfidController.loadSoundManager();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.pleaseWait));

        //RFID SCANNING DIALOG SETUP
        scanningDialog = new ProgressDialog(this);
        scanningDialog.setCancelable(true);
        scanningDialog.setMessage(getString(R.string.startScanning));
        // Whichever way the scanning dialog closes, the internal RFID reader is stopped.
        scanningDialog.setOnDismissListener(dialogInterface -> stopAllScanners());
        scanningDialog.setOnCancelListener(dialogInterface -> stopAllScanners());
        // Forwards keys pressed while the dialog is showing, so F1–F5 still work. Returning false
        // lets the dialog handle the key as usual.
        scanningDialog.setOnKeyListener((dialog, keyCode, event) -> {
            onKeyDownEvent(keyCode, event);
            return false;
        });

        // Container types and wastes use the ordered adapter without a blank row. Periodicity and
        // frequency use the adapters that add a blank first row.
        setupDictionaryAdapter(Dictionary.Type.CONTAINERS);
        setupDictionaryAdapter(Dictionary.Type.WASTES);

        setupDictionaryAdapter2(Dictionary.Type.PERIODICITY);
        setupDictionaryAdapter();


        // Only a non-empty frequency name from whichever load is present makes the label visible.
        if (currentLoad != null) {
            if (!StringUtils.isEmpty(currentLoad.freq_name)) {
                tvFreqName.setText(currentLoad.freq_name);
                tvFreqName.setVisibility(View.VISIBLE);
            }
        } else if (loaddb != null) {
            if (!StringUtils.isEmpty(loaddb.getFreqName())) {
                tvFreqName.setText(loaddb.getFreqName());
                tvFreqName.setVisibility(View.VISIBLE);
            }
        }


        //To receive all GPS data and update distance on the interface
        locationManagerListener = event -> {

            // A distance is shown only when there is a current fix and the load has a position.
            // For a database load, a latitude or longitude of 0 counts as no position.
            boolean distanceSet = false;
            Location location = LoginActivity.getLocation();

            if (location != null && ((currentLoad != null && currentLoad.location != null && currentLoad.location.lat != null && currentLoad.location.lon != null) || (loaddb != null && loaddb.getLatitude() != 0 && loaddb.getLongitude() != 0))) {

                Location loadLocation = null;

                if (location != null) {

                    // The load location is copied from the current fix and then given the load's
                    // coordinates. distanceTo then returns metres between the fix and the load,
                    // which Parser formats.
                    loadLocation = new Location(location);
                    loadLocation.setLatitude(currentLoad != null ? currentLoad.location.lat : loaddb.getLatitude());
                    loadLocation.setLongitude(currentLoad != null ? currentLoad.location.lon : loaddb.getLongitude());

                    tvDistance.setText(String.format("%s %s", Parser.toFormattedDistance(location.distanceTo(loadLocation)), getString(R.string.distanceFromCurrent)));
                    distanceSet = true;

                }
            }

            if (!distanceSet) {
                tvDistance.setText(getString(R.string.noDistance));
            }

        };

        // Without fine-location permission the method ends here. The GPS listener registration,
        // all button listeners below, the field filling and the text watcher are then all left
        // unset.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // GpsStatus listeners are registered only below API 30. From API 30 on, onEvent drives the
        // distance line instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            locationManager.addGpsStatusListener(locationManagerListener);
        }

        // Dismisses an open mode dialog before showing a new one, so only one is on screen.
        btnQR.setOnClickListener(v -> {
            if (scanModesDialog != null && scanModesDialog.isShowing()) {
                scanModesDialog.dismiss();
            }
            // The choices open the QR screen (when a camera can be opened) or read RFID 1, as the
            // filter screen's code dialog does.
            scanModesDialog = new ScanModesDialog(this, AddEditLoadActivity.this) {
                @Override
                public void onQR() {
                    // The QR screen's result returns through onActivityResult.
                    if (cameraOk()) qr.openQRActivity(AddEditLoadActivity.this);
                    else Tools.makeToast(AddEditLoadActivity.this, getString(R.string.cameraNotAvailable));
                }

                @Override
                public void onRFID() {
                    // Choosing RFID has the same effect as pressing the RFID 1 button.
                    btnRFID1.performClick();
                }
            };
            scanModesDialog.show();
        });

        // Records the target as field 1 and focuses it before scanning. Focus also routes a
        // following NFC tag to this field.
        btnRFID1.setOnClickListener(v -> {

            rf = 1;
            etRFID1.requestFocus();

            try {
                startRFIDScanner(etRFID1, !DeviceUtil.getInstance().isCollector());
            } catch (Exception e) {
            }
        });

        // Same as the RFID 1 button, but targets the second field.
        btnRFID2.setOnClickListener(v -> {

            rf = 2;
            etRFID2.requestFocus();

            try {
                startRFIDScanner(etRFID2, !DeviceUtil.getInstance().isCollector());
            } catch (Exception e) {
            }
        });

        btnCancel.setOnClickListener(v -> {
            onBackPressed();
        });

        // A manual request shows an error toast when there is no fix, which the automatic calls
        // leave out.
        btnCoords.setOnClickListener(v -> {
            setCoords(true);
        });

        // Adding or editing the Load on confirm
        btnAdd.setOnClickListener(v -> {

            // A changed barcode is checked against the server before saving.
            if (checkCode == 1) {
                // The check blocks until the server answer arrives. Status 2 (server data found)
                // or 4 (no internet) stops this save and sets qrCodeIsChange, so that the dialog's
                // "yes" saves instead. Any other status clears the change flag and saves at once.
                if (isChangeBarcode) {
                    GetPGORequest gr = new GetPGORequest();
                    gr.pgo_filter = new PGOFilter();
                    gr.pgo_filter.code = etQR.getText().toString();
                    int n = checkPGOFilterBarcode(gr, etQR);
                    if (n == 2 || n == 4) {
                        qrCodeIsChange = true;
                        return;
                    } else {
                        isChangeBarcode = false;
                    }
                }

            }

            addEditLoad();

        });

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Printing needs a load, which exists once a position has been taken.
                // AddEditPrintLoadTask runs without addEditLoad's RFID and position checks.
                if (currentLoad == null && loaddb == null) {
                    Tools.makeToast(AddEditLoadActivity.this, getString(R.string.positionRequired));
                    return;
                }
                new AddEditPrintLoadTask().execute();
            }
        });


        // Determining whether we need to fill in the controls with values of a LoadGet.
        if (currentLoad != null) {

            // Server loads fill the fields as they are. Their coordinates are shown only when both
            // latitude and longitude are present.
            if (!TextUtils.isEmpty(currentLoad.containerNumber))
                etBinNr.setText(currentLoad.containerNumber);

            etQR.setText(currentLoad.code);
            etRFID1.setText(currentLoad.rfid_1);
            etRFID2.setText(currentLoad.rfid_2);

            if (currentLoad.location != null && currentLoad.location.lat != null && currentLoad.location.lon != null) {
                // Four decimals with grouping in the default locale. For example, 52.229676 and
                // 21.012229 print as "52.2297, 21.0122" under an English locale.
                tvCoords.setText(String.format("%,.4f, %,.4f", new Object[]{currentLoad.location.lat, currentLoad.location.lon}));
            } else {
                setCoords(false);
            }

        } else if (loaddb != null) {

            // Null database values become empty text, so the fields never hold "null".
            etQR.setText(loaddb.getCode() != null ? loaddb.getCode() : "");
            etRFID1.setText(loaddb.getRfid_1() != null ? loaddb.getRfid_1() : "");
            etRFID2.setText(loaddb.getRfid_2() != null ? loaddb.getRfid_2() : "");
            if (!TextUtils.isEmpty(loaddb.getContainerNumber()))
                etBinNr.setText(loaddb.getContainerNumber());

            // A 0 in either coordinate counts as no stored position, so a fresh position is taken.
            if (loaddb.getLongitude() != 0 && loaddb.getLatitude() != 0) {
                tvCoords.setText(String.format("%,.4f, %,.4f", new Object[]{loaddb.getLatitude(), loaddb.getLongitude()}));
            } else {
                setCoords(false);
            }

        } else {
            // With no load passed, setCoords creates the empty load object once a fix exists.
            setCoords(false);
        }


        etQR.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                // The number of characters about to replace the old run. A hardware scan that
                // inserts "ABC\r\n" in one edit into an empty field gives 5.
                AddEditLoadActivity.this.count = after;
            }

            @Override
            public void afterTextChanged(Editable text) {
                // This also fires on setText from code, so callers that have already checked a
                // code clear the flag again afterwards.
                isChangeBarcode = true;
                // Only after a function key: keeps the first count characters, strips CR and LF
                // and writes the text back. For "ABC\r\n" with count 5 the field becomes "ABC".
                if (key > 0) {
                    // The listener is detached around setText, because setText would otherwise
                    // call this method again.
                    etQR.removeTextChangedListener(this);
                    String inputStr = "" + text.subSequence(0, count);

                    inputStr = inputStr.replaceAll("(\\r|\\n)", "");
                    etQR.setText(inputStr);

                    etQR.addTextChangedListener(this);

                    // Moves the cursor to the end, because setText resets it to the start.
                    etQR.setSelection(etQR.getText().toString().length());
                    key = 0;
                }
            }

        });

    }

    /**
     * Adds or edits a Load object.
     */
    private void addEditLoad() {

        // An edited load must already have a positive id, on either the server object or the
        // database object.
        if (edit) {

            if (currentLoad != null) {
                if (currentLoad.id == null || currentLoad.id <= 0) {
                    Tools.makeToast(AddEditLoadActivity.this, getString(R.string.LoadNotApproved));
                    return;
                }
            }
            if (loaddb != null) {
                if (loaddb.getId() <= 0) {
                    Tools.makeToast(AddEditLoadActivity.this, getString(R.string.LoadNotApproved));
                    return;
                }
            }
        }

        // The length check comes first, so a 17-character value gets the notHexVal message. A
        // shorter value with a non-hex character, such as "12G4", fails the pattern below and gets
        // notHexValue.
        if (!TextUtils.isEmpty(etRFID1.getText().toString()) && etRFID1.getText().toString().length() > 16) {
            Tools.makeToast(AddEditLoadActivity.this, String.format(getString(R.string.notHexVal), "RFID 1"));
            return;
        }

        if (!TextUtils.isEmpty(etRFID2.getText().toString()) && etRFID2.getText().toString().length() > 16) {
            Tools.makeToast(AddEditLoadActivity.this, String.format(getString(R.string.notHexVal), "RFID 2"));
            return;
        }

        if (!TextUtils.isEmpty(etRFID1.getText().toString()) && !etRFID1.getText().toString().matches("[0-9a-fA-F]{1,16}")) {
            Tools.makeToast(AddEditLoadActivity.this, String.format(getString(R.string.notHexValue), "RFID 1"));
            return;
        }

        if (!TextUtils.isEmpty(etRFID2.getText().toString()) && !etRFID2.getText().toString().matches("[0-9a-fA-F]{1,16}")) {
            Tools.makeToast(AddEditLoadActivity.this, String.format(getString(R.string.notHexValue), "RFID 2"));
            return;
        }

        // Saving requires a position, either full coordinates on the server load or non-zero
        // latitude and longitude on the database load.
        if ((currentLoad == null || currentLoad.location == null || currentLoad.location.lat == null || currentLoad.location.lon == null) && (loaddb == null || loaddb.getLatitude() == 0 || loaddb.getLongitude() == 0)) {

            Tools.makeToast(AddEditLoadActivity.this, getString(R.string.positionRequired));
            return;
        }


        // Empty fields become null, so updateRfid only receives codes that were actually entered.
        String rfid_1 = !TextUtils.isEmpty(etRFID1.getText().toString()) ? etRFID1.getText().toString() : null;
        String rfid_2 = !TextUtils.isEmpty(etRFID2.getText().toString()) ? etRFID2.getText().toString() : null;


        // For a database load with an RFID code, updateRfid runs first, and the save task starts
        // from its callback. Otherwise the task starts at once.
        if (loaddb != null && (rfid_1 != null || rfid_2 != null))
            loaddb.updateRfid(this, rfid_1, rfid_2, quickRead, () -> {
                task = new AddEditLoadTask();
                task.execute();
            });
        else {
            task = new AddEditLoadTask();
            task.execute();
        }

    }

    @Override
    public void onStop() {

        // The external reader and its sounds are freed whenever the screen stops.
        if (externalRfidController != null) {
            externalRfidController.close();
            externalRfidController.unloadSoundManager();
        }


        // Set to null after dismissing. A later save task creates its own dialog in onPreExecute.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }

    /**
     * Transceiver handle obtained when the activity instance is built. It is used only on devices
     * reporting manufacturer and model "PAD".
     */
    StLf.TransceiverModelD modelD = StLf.getInstanceAs(StLf.TransceiverModel.TransceiverModelD).getTransceiverAs(StLf.TransceiverModelD.class);

    /**
     * Initialises the transceiver. On success it waits 100 ms and registers a listener that fills
     * the targeted RFID field with the next tag. If init returns false or throws, it falls back to
     * the external USB reader.
     */
    protected void onUiBtnStart(final EditText text) {

        try {
            boolean initTemp = modelD.init();
            if (initTemp) {
                SystemClock.sleep(100);
                modelD.setTagListener(new StLf.TransceiverModelD.TagInfoListener() {
                    @Override
                    public void onNewTag(final StLf.TransceiverModelD.TagInfo tagInfo) {
                        // Tag callbacks may arrive off the main thread, so the view updates are
                        // posted to the UI thread.
                        runOnUiThread(() -> {

                            mp.start();

                            long rfid1 = tagInfo.getFirst64BitsAsLong();
                            long uid = tagInfo.uid();
                            String hexRfid1 = Long.toHexString(tagInfo.getFirst64BitsAsLong());
                            int hexRfidLength = hexRfid1.length();

                            // Short tag ids are padded with the "4000..." prefix.
                            if (rfid1 == uid && (hexRfidLength == 8 || hexRfidLength == 7)) {

                                // Only when the first 64 bits equal the uid. For example,
                                // "12ab34cd" (8 digits) becomes "40000012ab34cd", and a 7-digit id
                                // gets one more zero, so both results are 14 hex digits.
                                if (hexRfidLength == 8) {
                                    hexRfid1 = "400000" + hexRfid1;
                                } else if (hexRfidLength == 7) {
                                    hexRfid1 = "4000000" + hexRfid1;
                                }
                            }

                            // The target field follows the last button pressed: 1 means RFID 1,
                            // and any other value means RFID 2.
                            EditText rfidEditText = rf == 1 ? etRFID1 : etRFID2;
                            // The check starts before setText and does not depend on the field's
                            // text, since the code travels in the request.
                            if (checkCode == 1) {
                                GetPGORequest gr = new GetPGORequest();
                                gr.pgo_filter = new PGOFilter();
                                gr.pgo_filter.rfid = hexRfid1;
                                checkPGOFilter(gr, rfidEditText);
                            }

                            rfidEditText.setText(hexRfid1);
                            // The transceiver is released after each tag, so each button press
                            // reads a single tag.
                            onUiBtnUninit();

                        });

                    }
                });
            } else {
                startUsbScan(text);
            }
        } catch (Exception e) {
            startUsbScan(text);
        }
    }

    protected void onUiBtnUninit() {

        modelD.uninit();

    }

    /**
     * Protected method inherited from {@link android.app.Activity}.
     */
    @Override
    public void onResume() {
        super.onResume();
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        NfcAdapter nfcadapter = mNfcAdapter;
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 a PendingIntent must declare mutability. It is mutable so the system can
            // attach the tag extras.
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }


        if (nfcadapter != null) {
            nfcadapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }

        // Read again on each resume, so a setting changed in SettingsActivity applies as soon as
        // this screen returns.
        checkCode = prefs.getSettingAsInt(Preferences.SettingsKey.CHECK_CODE);

    }

    /**
     * Stores the given location in the current load and shows it in tvCoords.
     */
    private void setCoordinates(Location location) {
        if (location == null) {
            tvCoords.setText(getString(R.string.noGPS));
        } else {

            // When opened without a load, the first fix creates an empty LoadGet or Load,
            // depending on whether the PGO came as PGOGet (or none came) or as PGO.
            if (currentLoad == null && loaddb == null) {
                // When only a database PGO exists, the new database load gets that PGO. In every
                // other case a LoadGet is created.
                if (currentPGO != null || pgodb == null) {
                    currentLoad = new LoadGet();
                } else {
                    loaddb = new Load();
                    loaddb.setPgo(pgodb);
                }
            }


            // Setting the coordinates of the currentLoad.
            if (currentLoad != null) {
                // Creates the coordinate holder on first use, because a fresh LoadGet has none.
                if (currentLoad.location == null) {
                    currentLoad.location = new GpsCoordinates();
                }

                currentLoad.location.lat = location.getLatitude();
                currentLoad.location.lon = location.getLongitude();
            }

            if (loaddb != null) {
                loaddb.setLongitude(location.getLongitude());
                loaddb.setLatitude(location.getLatitude());
            }


            tvCoords.setText(String.format("%,.4f, %,.4f", new Object[]{location.getLatitude(), location.getLongitude()}));

        }
    }

    /**
     * Reads the fix shared by LoginActivity. Synchronized, so a button press and the start-up call
     * never interleave while creating the load object.
     */
    private synchronized void setCoords(boolean displayError) {
        Location loc = LoginActivity.getLocation();
        if (loc != null) {
            setCoordinates(loc);

        } else {

            if (displayError) {
                Tools.makeToast(this, getString(R.string.gpsError));
            }

            setCoordinates(null);
        }
    }

    /**
     * Initializes the rfidController class and instantiates it if necessary.
     */
    private void setupRFIDController() {

        if (rfidController == null) {
            rfidController = new RFIDScanner(getApplicationContext());
        }

        if (!rfidController.isPrepared()) {
            rfidController.prepare(scanResultHandler, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Foreground dispatch must be turned off before the activity leaves the foreground,
        // matching the enable call in onResume.
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Starts a non-blocking check of the request's RFID or barcode and returns at once. The task's
     * onPostExecute shows the outcome. Nothing happens unless checkCode is 1.
     */
    private void checkPGOFilter(GetPGORequest gr, EditText editText) {
        isChangeBarcode = false;
        // A scanned code is checked against the server only when enabled in the settings.
        if (checkCode == 1) {

            // A check still pending or running is cancelled, so that an older answer cannot show a
            // dialog for a code that has been replaced.
            if (checkPGOFilterTask != null && (checkPGOFilterTask.getStatus() == AsyncTask.Status.PENDING || checkPGOFilterTask.getStatus() == AsyncTask.Status.RUNNING)) {
                checkPGOFilterTask.cancel(true);
            }

            checkPGOFilterTask = new CheckPGOFilterTask();


            editTextSearch = editText;

            // The check runs in the background. The dialog result is delivered through
            // onPostExecute.
            checkPGOFilterTask.execute(gr);
        }
    }

    /**
     * Same start as checkPGOFilter, but it waits on the calling thread for the task's status code
     * through get(). It returns 0 when checking is off or get throws an interrupt or execution
     * error. onPostExecute still shows its dialog afterwards.
     */
    private int checkPGOFilterBarcode(GetPGORequest gr, EditText editText) {
        isChangeBarcode = false;
        // A scanned code is checked against the server only when enabled in the settings.
        if (checkCode == 1) {

            if (checkPGOFilterTask != null && (checkPGOFilterTask.getStatus() == AsyncTask.Status.PENDING || checkPGOFilterTask.getStatus() == AsyncTask.Status.RUNNING)) {
                checkPGOFilterTask.cancel(true);
            }

            checkPGOFilterTask = new CheckPGOFilterTask();


            editTextSearch = editText;

            try {
                int value = checkPGOFilterTask.execute(gr).get();
                return value;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    CountDownTimer cTimer = null;

    /**
     * Quick-read timeout of 7 seconds, with ticks ignored. When it ends, quick-read mode is
     * cleared, the scanning dialog is closed and the internal reader is stopped.
     */
    void startTimer() {
        cTimer = new CountDownTimer(7000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                quickRead = false;
                if (scanningDialog.isShowing())
                    scanningDialog.dismiss();

                stopAllScanners();
            }
        };
        cTimer.start();
    }

    void cancelTimer() {
        if (cTimer != null)
            cTimer.cancel();
    }


    /**
     * The callback is replaced on every call, so the most recently targeted field receives the
     * next code. The reader is started only if it is not running yet.
     */
    private void startUsbScan(EditText edittext) {
        externalRfidController.setCallbackListener(rfid -> {
            edittext.setText(rfid);

            // With checking on, each USB-read code is also checked against the server and the
            // buffered loads.
            if (checkCode == 1) {
                GetPGORequest gr = new GetPGORequest();
                gr.pgo_filter = new PGOFilter();
                gr.pgo_filter.rfid = rfid;
                checkPGOFilter(gr, edittext);
            }


            return false;
        });
        if (!externalRfidController.isRunning()) {

            externalRfidController.start();
        }
    }


    /**
     * Initializes and prepares the RFID controller (rfidController)
     * and starts its reading process.
     */
    private void startRFIDScanner(EditText edittext, boolean isHandheld) {

        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;

        if (manufacturer.equalsIgnoreCase("PAD") && model.equalsIgnoreCase("PAD")) {
            onUiBtnStart(edittext);
        } else {
            if (isHandheld) {
                startUsbScan(edittext);
            } else {
                setupRFIDController();
                // The scanner writes its result directly into this field before notifying the
                // handler.
                rfidController.setResultOutput(edittext, null);

                // If the reader is already reading, nothing else happens and no dialog is shown.
                if (!rfidController.isReading())
                    if (rfidController.startReader() == RFIDResult.StartReader_Successful) {
                        // Quick read shows a hint and starts the 7-second timer. It shows the
                        // scanning dialog only for a database load whose state is not 1, while a
                        // normal read always shows it.
                        if (quickRead) {
                            Toast.makeText(this, R.string.read_tag_rfid, Toast.LENGTH_SHORT).show();
                            startTimer();
                            if (quickRead && loaddb != null && loaddb.getLoadState() != 1)
                                scanningDialog.show();
                        } else
                            scanningDialog.show();
                    } else {
                        Tools.makeToast(this, getString(R.string.rfidPrepFailed));
                    }
            }

        }

    }

    /**
     * Prepares for a keyboard-style barcode scan. It closes the mode dialog, then puts focus and
     * cursor at the start of etQR, whatever field was passed.
     */
    private void startBarCodeScanner(EditText et) {
        if (scanModesDialog != null && scanModesDialog.isShowing())
            scanModesDialog.dismiss();

        et.requestFocus();
        etQR.requestFocus();
        etQR.setSelection(0);
    }

    /**
     * Stops the RFID scanner.
     */
    private void stopRFIDScanner() {
        if (rfidController != null) {
            rfidController.stopReader();
        }
    }

    /**
     * Stops all active scanners.
     */
    private void stopAllScanners() {
        stopRFIDScanner();
    }

    /**
     * Protected method inherited from {@link android.app.Activity}.
     */
    @Override
    public void onDestroy() {

        EventBus.getDefault().unregister(this);

        // Freeing the resources for the RFID controller.
        if (rfidController != null) {
            rfidController.destroy();
        }

        // Removing the GpsStatus.Listener if possible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            if (locationManager != null && locationManagerListener != null) {
                // Removed only below API 30, matching where it was registered.
                locationManager.removeGpsStatusListener(locationManagerListener);
            }


        if (changeType)
            ((ThisApplication) getApplication()).getService().startThread();

        // Called even when the transceiver was never initialised.
        onUiBtnUninit();

        // Finally calling the Activity destructor.
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Any OK result is treated as a QR scan, whatever its request code.
        if (resultCode == RESULT_OK) {


            qr.onQRCodeFound(intent, this);

            etQR.setText(qr.getLastQRData());

            // setText has just set the change flag, but this code is checked right below, so the
            // flag is cleared to avoid a second check at confirm.
            isChangeBarcode = false;

            GetPGORequest gr = new GetPGORequest();
            gr.pgo_filter = new PGOFilter();
            gr.pgo_filter.code = qr.getLastQRData();

            checkPGOFilter(gr, etQR);


            Toast.makeText(this, qr.getLastQRType() + " " + qr.getLastQRFormat(), Toast.LENGTH_LONG).show();

        }
    }


    /*
     * Used for filling in a Spinner (dropdown) with values from the Dictionary table
     * */
    @SuppressLint("NewApi")
    private void setupDictionaryAdapter() {

        String[] fromColumns = new String[]{"_id", "item_id", "dictionary_id", "value"};
        String where = String.format("%s = %s", "dictionary_id", Dictionary.Type.FREQUENCY);

        Cursor c = dbManager.query("Dictionary", fromColumns, where, null, null);

        if (c.getCount() > 0) {

            c.moveToFirst();

            int preselect = -1;
            boolean found = false;

            // Counts rows until the load's frequency is found. With item ids 5, 7 and 9 and a load
            // frequency of 7, preselect ends at 1. The blank row shifts the spinner position to 2.
            if (currentLoad != null && currentLoad.frequencyType != null || loaddb != null && loaddb.getFrequency() != null) {
                while (!c.isAfterLast()) {
                    preselect++;
                    long t = c.getLong(c.getColumnIndex("item_id"));
                    if ((loaddb != null && t == loaddb.getFrequency()) || (currentLoad != null && t == currentLoad.frequencyType)) {
                        found = true;
                        break;
                    }
                    c.moveToNext();
                }

            }
            // Rewinds the cursor that the search moved, before the adapter uses it.
            c.moveToFirst();
            String[] toColumns = new String[]{"value"};
            int[] toViews = new int[]{android.R.id.text1};

            MatrixCursor extras = new MatrixCursor(fromColumns);
            // The blank row has every id set to -1. getItemId returns -1 for it, and the save
            // tasks turn that into a null frequency.
            extras.addRow(new String[]{"-1", "-1", "-1", " "});

            Cursor[] cursors = {extras, c};
            Cursor extendedCursor = new MergeCursor(cursors);

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, extendedCursor, toColumns, toViews, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {

                    View view = convertView;

                    if (view == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                    }

                    TextView text = view.findViewById(android.R.id.text1);
                    text.setTextSize(20);

                    // Values are read from the merged cursor by position, so position 0 is the
                    // blank row.
                    extendedCursor.moveToPosition(position);
                    text.setText(extendedCursor.getString(extendedCursor.getColumnIndex("value")));

                    // Theme 0 gets white text and any other theme black. The setting is read again
                    // for each drop-down row.
                    int theme = new Preferences(AddEditLoadActivity.this).getSettingAsInt(Preferences.SettingsKey.APP_THEME);
                    if (theme == 0)
                        text.setTextColor(Color.WHITE);
                    else
                        text.setTextColor(Color.BLACK);

                    return view;

                }

                @Override
                public long getItemId(int position) {
                    extendedCursor.moveToPosition(position);
                    return extendedCursor.getLong(extendedCursor.getColumnIndex("item_id"));
                }

            };

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spCycle.setAdapter(adapter);
            if (found)
                spCycle.setSelection(preselect + 1);

        }

    }

    /*
     * Used for filling in a Spinner (dropdown) with values from the Dictionary table
     * */
    @SuppressLint("NewApi")
    private void setupDictionaryAdapter2(Integer dictionaryId) {
        String frequancyId = "frequency_dic_id";
        Integer freqId = prefs.getInteger(frequancyId);

        String[] fromColumns = new String[]{"_id", "item_id", "dictionary_id", "value"};

        String where;
        String orderBy = null;

        if (freqId != null && freqId != 0) {
            where = String.format("%s = %s", "dictionary_id", freqId);
        } else {
            where = String.format("%s = %s", "dictionary_id", dictionaryId);
        }

        // The ordering expression below puts the load's freq_id first, whichever dictionary is
        // used. The database load wins when both loads are set.
        if (freqId == null || freqId == 0) {
            if (currentLoad != null && currentLoad.freq_id != null) {
                orderBy = String.format("%s = %s DESC", "item_id", currentLoad.freq_id);
            }

            if (loaddb != null && loaddb.getFreq_id() != null) {
                orderBy = String.format("%s = %s DESC", "item_id", loaddb.getFreq_id());
            }
        } else {
            if (currentLoad != null && currentLoad.freq_id != null) {
                orderBy = String.format("%s = %s DESC", "item_id", dictionaryId.equals(freqId) ? currentLoad.freq_id : currentLoad.freq_id);
            }

            if (loaddb != null && loaddb.getFreq_id() != null) {
                orderBy = String.format("%s = %s DESC", "item_id", dictionaryId.equals(freqId) ? loaddb.getFreq_id() : loaddb.getFreq_id());
            }
        }


        Cursor c = dbManager.query("Dictionary", fromColumns, where, null, null);

        if (c.getCount() > 0) {

            c.moveToFirst();

            int preselect = -1;
            boolean found = false;


            // Finds the position of the load's freq_id the same way as in the frequency adapter.
            // The blank row adds 1 to the final selection.
            if (currentLoad != null && currentLoad.freq_id != null || loaddb != null && loaddb.getFreq_id() != null) {
                while (!c.isAfterLast()) {
                    preselect++;
                    long t = c.getLong(c.getColumnIndex("item_id"));
                    if ((loaddb != null && t == loaddb.getFreq_id()) || (currentLoad != null && t == currentLoad.freq_id)) {
                        found = true;
                        break;
                    }
                    c.moveToNext();
                }

            }
            c.moveToFirst();
            String[] toColumns = new String[]{"value"};
            int[] toViews = new int[]{android.R.id.text1};

            MatrixCursor extras = new MatrixCursor(fromColumns);
            extras.addRow(new String[]{"-1", "-1", "-1", " "});

            Cursor[] cursors = {extras, c};
            Cursor extendedCursor = new MergeCursor(cursors);

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, extendedCursor, toColumns, toViews, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {

                    View view = convertView;

                    if (view == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                    }

                    TextView text = view.findViewById(android.R.id.text1);
                    text.setTextSize(20);

                    extendedCursor.moveToPosition(position);
                    text.setText(extendedCursor.getString(extendedCursor.getColumnIndex("value")));

                    int theme = new Preferences(AddEditLoadActivity.this).getSettingAsInt(Preferences.SettingsKey.APP_THEME);
                    if (theme == 0)
                        text.setTextColor(Color.WHITE);
                    else
                        text.setTextColor(Color.BLACK);

                    return view;

                }

                @Override
                public long getItemId(int position) {
                    extendedCursor.moveToPosition(position);
                    return extendedCursor.getLong(extendedCursor.getColumnIndex("item_id"));
                }

            };

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // spFreq gets this merged adapter.
            spFreq.setAdapter(adapter);
            if (found)
                spFreq.setSelection(preselect + 1);

        }

    }

    /**
     * Fills the container or waste spinner with no blank row. When the load has both a container
     * type and a waste, it orders that load's item first, and the spinner then shows it by default
     * at position 0.
     */
    private void setupDictionaryAdapter(Integer dictionaryId) {

        String[] fromColumns = new String[]{"_id", "item_id", "dictionary_id", "value"};

        String where = String.format("%s = %s", "dictionary_id", dictionaryId);
        String orderBy = null;

        if (currentLoad != null && currentLoad.container_type_id != null && currentLoad.waste_id != null) {
            // In SQLite, "item_id = 7 DESC" sorts rows where the comparison is 1 before those
            // where it is 0. So item 7 comes first and the others follow in query order.
            orderBy = String.format("%s = %s DESC", "item_id", dictionaryId.intValue() == Dictionary.Type.CONTAINERS ? currentLoad.container_type_id : currentLoad.waste_id);
        }

        if (loaddb != null && loaddb.getContainerType() != null && loaddb.getWaste() != null) {
            orderBy = String.format("%s = %s DESC", "item_id", dictionaryId.intValue() == Dictionary.Type.CONTAINERS ? loaddb.getContainerType() : loaddb.getWaste());
        }


        Cursor c = dbManager.query("Dictionary", fromColumns, where, null, orderBy);

        if (c.getCount() > 0) {

            String[] toColumns = new String[]{"value"};
            int[] toViews = new int[]{android.R.id.text1};

            // Binds the query cursor directly, so the spinner positions match the cursor rows one
            // to one.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, toColumns, toViews) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {

                    View view = convertView;

                    if (view == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                    }

                    TextView text = view.findViewById(android.R.id.text1);
                    text.setTextSize(20);

                    c.moveToPosition(position);
                    text.setText(c.getString(c.getColumnIndex("value")));

                    int theme = new Preferences(AddEditLoadActivity.this).getSettingAsInt(Preferences.SettingsKey.APP_THEME);
                    if (theme == 0)
                        text.setTextColor(Color.WHITE);
                    else
                        text.setTextColor(Color.BLACK);

                    return view;
                }
            };

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Chooses the target spinner by dictionary type. Any other type builds the adapter but
            // attaches it to nothing.
            if (dictionaryId.intValue() == Dictionary.Type.CONTAINERS)
                spContainer.setAdapter(adapter);
            else if (dictionaryId.intValue() == Dictionary.Type.PERIODICITY)
                spFreq.setAdapter(adapter);
            else if (dictionaryId.intValue() == Dictionary.Type.WASTES)
                spLoad.setAdapter(adapter);
        }

    }

    /**
     * Same dictionary selection and ordering as setupDictionaryAdapter2, but with no blank row. It
     * passes the ordering to the query, so the load's freq_id comes first instead of being
     * preselected.
     */
    private void setupDictionary(Integer dictionaryId) {
        String frequancyId = "frequency_dic_id";
        Integer freqId = prefs.getInteger(frequancyId);

        String[] fromColumns = new String[]{"_id", "item_id", "dictionary_id", "value"};

        String where;
        String orderBy = null;

        // A non-zero "frequency_dic_id" preference replaces the given dictionary id.
        if (freqId != null && freqId != 0) {
            where = String.format("%s = %s", "dictionary_id", freqId);
        } else {
            where = String.format("%s = %s", "dictionary_id", dictionaryId);
        }

        if (freqId == null || freqId == 0) {
            if (currentLoad != null && currentLoad.freq_id != null) {
                orderBy = String.format("%s = %s DESC", "item_id", currentLoad.freq_id);
            }

            if (loaddb != null && loaddb.getFreq_id() != null) {
                orderBy = String.format("%s = %s DESC", "item_id", loaddb.getFreq_id());
            }
        } else {
            if (currentLoad != null && currentLoad.freq_id != null) {
                orderBy = String.format("%s = %s DESC", "item_id", dictionaryId.equals(freqId) ? currentLoad.freq_id : currentLoad.freq_id);
            }

            if (loaddb != null && loaddb.getFreq_id() != null) {
                orderBy = String.format("%s = %s DESC", "item_id", dictionaryId.equals(freqId) ? loaddb.getFreq_id() : loaddb.getFreq_id());
            }
        }


        Cursor c = dbManager.query("Dictionary", fromColumns, where, null, orderBy);

        if (c.getCount() > 0) {

            String[] toColumns = new String[]{"value"};
            int[] toViews = new int[]{android.R.id.text1};

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c, toColumns, toViews) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {

                    View view = convertView;

                    if (view == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                    }

                    TextView text = view.findViewById(android.R.id.text1);
                    text.setTextSize(20);

                    c.moveToPosition(position);
                    text.setText(c.getString(c.getColumnIndex("value")));

                    int theme = new Preferences(AddEditLoadActivity.this).getSettingAsInt(Preferences.SettingsKey.APP_THEME);
                    if (theme == 0)
                        text.setTextColor(Color.WHITE);
                    else
                        text.setTextColor(Color.BLACK);

                    return view;
                }
            };

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            if (dictionaryId.intValue() == Dictionary.Type.CONTAINERS)
                spContainer.setAdapter(adapter);
            else if (dictionaryId.intValue() == Dictionary.Type.PERIODICITY)
                spFreq.setAdapter(adapter);
            else if (dictionaryId.intValue() == Dictionary.Type.WASTES)
                spLoad.setAdapter(adapter);
        }
    }

    /**
     * Handles the app's key actions first, then lets the activity process the key normally.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        onKeyDownEvent(keyCode, event);

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back cancels a running save task, and the base handling still follows. F1–F5 start scans and
     * set key, which makes etQR's watcher trim the next inserted text. Any other key clears key.
     */
    private void onKeyDownEvent(int keyCode, KeyEvent event) {


        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onKeyCodeBack();

        } else
            switch (keyCode) {
                case KeyEvent.KEYCODE_F1:
                case KeyEvent.KEYCODE_F2:
                case KeyEvent.KEYCODE_F3:
                case KeyEvent.KEYCODE_F4:
                case KeyEvent.KEYCODE_F5:
                    this.onKeyCodeFunctional(keyCode);
                    key = 1;
                    break;
                default:
                    key = 0;
                    break;

            }
    }

    /**
     * F1 and F2 read into RFID 1 and RFID 2 with the handheld flag off, so they skip the USB route
     * unless the device is a "PAD". F3, F4 and F5 all prepare a barcode scan.
     */
    private void onKeyCodeFunctional(int keycode) {

        switch (keycode) {
            case KeyEvent.KEYCODE_F1:
                startRFIDScanner(etRFID1, false);
                break;
            case KeyEvent.KEYCODE_F2:
                startRFIDScanner(etRFID2, false);
                break;
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F4:
                startBarCodeScanner(etQR);
                break;
            case KeyEvent.KEYCODE_F5:
                startBarCodeScanner(etQR);
                break;
            default:
        }

    }

    private void onKeyCodeBack() {

        // Only a pending or running save task is cancelled. Its onCancelled then shows the
        // cancelled toast.
        if (task != null && (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING)) {
            task.cancel(true);
        }

    }

    /**
     * NFC foreground dispatch delivers tags here, because the activity is single-top.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        resolveIntent(intent);

    }

    /**
     * Expects the intent to carry an NFC tag. It turns the tag id into text and puts it into an
     * RFID field, then checks it like any other scanned code.
     */
    void resolveIntent(Intent intent) {

        Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        byte[] tagId = myTag.getId();
        String stringId = new String();
        if (tagId == null) {
            Log.e("TAG", "NFC Tag ID Is Null");
        } else {
            for (int i = 0, len = tagId.length; i < len; i++) {
                String.format("%02X", tagId[i]);
            }

            // Each byte becomes two hex digits followed by ':'. For example, bytes 0x04 and 0xA1
            // give "04:a1:", then "04:a1" after the trim, then "04a1" once the colons are removed.
            for (byte b : tagId) {
                String stmp = Integer.toHexString(b & 0xFF);
                stringId += stmp.length() == 1 ? "0" + stmp + ":" : stmp + ":";
            }
            if (stringId != null) {
                stringId = stringId.substring(0, stringId.length() - 1);
            }
            stringId = stringId.replace(":", "");

            // The id is read as an unsigned number, of any length.
            BigInteger xOrd = new BigInteger(stringId, 16);

            // The id is passed to Tools.toHEX as its decimal string. For "04a1" that is "1185".
            String tagCurrent = Tools.toHEX(String.valueOf(xOrd));

            Log.d("TAG NFC ", tagCurrent.toUpperCase());
            Log.d("TAG", tagCurrent.toUpperCase());

            // An NFC read ends any external reader session, since the code has already been
            // captured.
            if (externalRfidController != null) {
                externalRfidController.close();
                externalRfidController.unloadSoundManager();
            }

            if (scanningDialog != null)
                scanningDialog.dismiss();

            GetPGORequest gr = new GetPGORequest();
            gr.pgo_filter = new PGOFilter();
            gr.pgo_filter.rfid = tagCurrent;

            // The focused RFID field takes the tag. If neither field has focus, rf decides, and
            // with rf 0 nothing is filled.
            if (etRFID1.isFocused()) {
                etRFID1.setText(tagCurrent);

                checkPGOFilter(gr, etRFID1);

            } else if (etRFID2.isFocused()) {

                etRFID2.setText(tagCurrent);

                checkPGOFilter(gr, etRFID2);

            } else {
                if (rf == 1) {
                    etRFID1.setText(tagCurrent);

                    checkPGOFilter(gr, etRFID1);

                } else if (rf == 2) {
                    etRFID2.setText(tagCurrent);
                    checkPGOFilter(gr, etRFID2);

                }

                return;
            }
        }

    }

    /**
     * Reads every buffered LoadPut row into objects for the duplicate search. Ids of 0 or less and
     * empty strings become null, and "remove" becomes true for any non-zero value.
     */
    private ArrayList<LoadPut> updateLoadList() {
        ArrayList<LoadPut> loadsPutList = new ArrayList<LoadPut>();

        Cursor cursor = dbManager.query("LoadPut", this.getProjection(), null, null, null);

        if (cursor.moveToFirst()) {
            do {
                LoadPut row = new LoadPut();
                row.location = new GpsCoordinates();

                row.id = cursor.getLong(cursor.getColumnIndex("load_id"));
                // getLong returns 0 for a NULL column, so this mapping turns a missing id into
                // null.
                row.id = row.id <= 0 ? null : row.id;

                row.pgo_id = cursor.getLong(cursor.getColumnIndex("pgo_id"));
                row.pgo_id = row.pgo_id <= 0 ? null : row.pgo_id;

                row.pgo_tmp_id = cursor.getLong(cursor.getColumnIndex("pgo_tmp_id"));
                row.pgo_tmp_id = row.pgo_tmp_id <= 0 ? null : row.pgo_tmp_id;

                row.location.lat = cursor.getDouble(cursor.getColumnIndex("location_lat"));
                row.location.lon = cursor.getDouble(cursor.getColumnIndex("location_lon"));

                row.code = cursor.getString(cursor.getColumnIndex("code"));
                row.code = TextUtils.isEmpty(row.code) ? null : row.code;

                row.container_type_id = cursor.getLong(cursor.getColumnIndex("container_type_id"));
                row.container_type_id = row.container_type_id <= 0 ? null : row.container_type_id;

                row.waste_id = cursor.getLong(cursor.getColumnIndex("waste_id"));
                row.waste_id = row.waste_id <= 0 ? null : row.waste_id;

                row.inventory_date = cursor.getString(cursor.getColumnIndex("inventory_date"));
                row.inventory_date = TextUtils.isEmpty(row.inventory_date) ? null : row.inventory_date;

                row.remove = cursor.getInt(cursor.getColumnIndex("remove")) != 0;

                row.rfid_1 = cursor.getString(cursor.getColumnIndex("rfid_1"));
                row.rfid_1 = TextUtils.isEmpty(row.rfid_1) ? null : row.rfid_1;

                row.rfid_2 = cursor.getString(cursor.getColumnIndex("rfid_2"));
                row.rfid_2 = TextUtils.isEmpty(row.rfid_2) ? null : row.rfid_2;

                row.comm_id = cursor.getLong(cursor.getColumnIndex("comm_id"));
                row.comm_id = row.comm_id <= 0 ? null : row.comm_id;

                row.freq_id = cursor.getLong(cursor.getColumnIndex("freq_id"));
                row.freq_id = row.freq_id <= 0 ? null : row.freq_id;

                row.frequency_id = cursor.getLong(cursor.getColumnIndex("frequency_id"));
                row.frequency_id = row.frequency_id <= 0 ? null : row.frequency_id;

                row.address = cursor.getString(cursor.getColumnIndex("address"));
                row.address = TextUtils.isEmpty(row.address) ? null : row.address;

                loadsPutList.add(row);

            } while (cursor.moveToNext());
        }

        cursor.close();
        return loadsPutList;
    }


    /**
     * Columns read by updateLoadList from the LoadPut table.
     */
    private String[] getProjection() {

        return new String[]{"_id", "load_id", "pgo_id", "pgo_tmp_id", "container_type_id", "waste_id", "location_lon", "location_lat", "code", "rfid_1", "rfid_2", "remove", "inventory_date", "frequency_id", "login", "firm", "task_id", "comm_id", "freq_id", "address"};

    }

    /**
     * Checks a scanned code against the server and the buffered loads.
     */
    private class CheckPGOFilterTask extends AsyncTask<GetPGORequest, Void, Integer> {

        /**
         * Status codes returned by doInBackground. checkPGOFilterBarcode compares the raw values 2
         * and 4 against NEW_DATA and NO_INTERNET.
         */
        private final int BAD_RESULT = 0;
        private final int NO_DATA_FOR_THIS_FILTER = 1;
        private final int NEW_DATA = 2;
        private final int NO_GPS = 3;
        private final int NO_INTERNET = 4;


        GetPGORequest request = null;
        PGOGetResult result = null;

        LoadPut searchLoad;
        ArrayList<LoadPut> loadsPutList;

        @Override
        protected void onPreExecute() {
            checkingFilterDialog.show();
        }

        @Override
        protected Integer doInBackground(GetPGORequest... params) {

            // Every cancellation point returns null. AsyncTask then calls onCancelled instead of
            // onPostExecute.
            if (isCancelled()) return null;

            loadsPutList = updateLoadList();

            //Assigning the request from the Activity to the CheckPGOFilterTask class.
            request = params[0];
            // Only the first page is requested, with the page size taken from the settings.
            request.page_number = 0;
            request.records_per_page = prefs.getSettingAsInt(Preferences.SettingsKey.PGO_LIST_PAGE_SIZE);
            request.uid = prefs.getString("user_uid");

            if (isCancelled()) return null;

            Location lastLocation = null;

            //Obtaining the best location only when the GPS status is good.
            if (Global.getInstance().getGeoLocation().getGPSStatus() != LocationStatusEnum.GOOD) {
                lastLocation = null;

            } else {

                if (isCancelled()) return null;


                lastLocation = Global.getInstance().getGeoLocation().getBestLocation();

            }
            if (isCancelled()) return null;


            //Checking if the location was successfully determined.
            if (request.pgo_filter != null && request.pgo_filter.advanced != null && request.pgo_filter.advanced.distance_to != null) {

                if (isCancelled()) return null;

                if (lastLocation == null) {
                    return NO_GPS;
                } else {
                    request.pgo_filter.advanced.distance_to.lat = lastLocation.getLatitude();
                    request.pgo_filter.advanced.distance_to.lon = lastLocation.getLongitude();
                }
            }


            // An RFID code is searched in both RFID columns, and a barcode only in the code
            // column. Both comparisons ignore case, and the first matching buffered load is kept.
            if (loadsPutList.size() > 0) {
                if (!StringUtils.isEmpty(request.pgo_filter.rfid)) {

                    for (LoadPut load : loadsPutList) {
                        if (!StringUtils.isEmpty(load.rfid_1) && load.rfid_1.equalsIgnoreCase(request.pgo_filter.rfid)) {
                            searchLoad = load;
                            break;
                        }

                        if (!StringUtils.isEmpty(load.rfid_2) && load.rfid_2.equalsIgnoreCase(request.pgo_filter.rfid)) {
                            searchLoad = load;
                            break;
                        }
                    }
                } else if (!StringUtils.isEmpty(request.pgo_filter.code)) {

                    for (LoadPut load : loadsPutList) {
                        if (!StringUtils.isEmpty(load.code) && load.code.equalsIgnoreCase(request.pgo_filter.code)) {
                            searchLoad = load;
                            break;
                        }
                    }
                }
            }

            if (isCancelled()) return null;

            // The server is asked only when the device is connected. NEW_DATA requires non-zero
            // record and page counts and a non-empty PGO list. A null result gives BAD_RESULT.
            if (Tools.isConnected(AddEditLoadActivity.this)) {
                //Instantiating SOAPManager and invoking the request to obtain the current page.
                SoapManager sm = new SoapManager(AddEditLoadActivity.this);

                result = sm.invokeSoapMethod(request, this);

                if (isCancelled()) return null;

                if (result == null) {
                    return BAD_RESULT;
                } else if (result.total_records != null && result.total_records != 0 && result.pages_count != null && result.pages_count != 0 && result.pgo_list != null && result.pgo_list.size() != 0) {
                    return NEW_DATA;
                } else {
                    return NO_DATA_FOR_THIS_FILTER;
                }
            } else {
                return NO_INTERNET;
            }
        }

        @Override
        protected void onCancelled() {
            checkingFilterDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Integer status) {

            checkingFilterDialog.dismiss();

            switch (status) {
                case BAD_RESULT:
                    Tools.makeToast(AddEditLoadActivity.this, getString(R.string.pagingBadResult));
                    break;
                // No match anywhere, so the code is accepted silently.
                case NO_DATA_FOR_THIS_FILTER:
                    break;
                // The code is already used. The title names the RFID or barcode, and the message
                // gives the first server PGO's address.
                case NEW_DATA:
                    final AlertDialog ad = new AlertDialog.Builder(AddEditLoadActivity.this).create();
                    if (!StringUtils.isEmpty(request.pgo_filter.rfid)) {
                        ad.setTitle(getString(R.string.rf) + " " + request.pgo_filter.rfid);
                    } else if (!StringUtils.isEmpty(request.pgo_filter.code)) {
                        ad.setTitle(getString(R.string.barcode) + " " + request.pgo_filter.code);
                    }

                    if (searchLoad != null) {
                        // When a buffered load matched, the server address is shown only if that
                        // local load has an address. Otherwise the message gets a newline.
                        ad.setMessage(getString(R.string.find_code, !StringUtils.isEmpty(searchLoad.address) ? result.pgo_list.get(0).address.full : "\n"));
                    } else {
                        if (result.pgo_list.size() > 0) {
                            ad.setMessage(getString(R.string.find_code, !StringUtils.isEmpty(result.pgo_list.get(0).address.full) ? result.pgo_list.get(0).address.full : "\n"));
                        }
                    }


                    // "Yes" keeps the code. It saves only when the confirm button started this
                    // check.
                    ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), (dialog, which) -> {
                        if (qrCodeIsChange)
                            addEditLoad();
                        qrCodeIsChange = false;
                        dialog.dismiss();
                    });

                    // "No" clears the field that was checked and leaves the form open.
                    ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), (dialog, which) -> {
                        editTextSearch.setText("");
                        qrCodeIsChange = false;
                        dialog.dismiss();
                    });

                    // Not cancelable, so the user must choose yes or no.
                    ad.setCancelable(false);

                    ad.show();
                    break;
                case NO_GPS:
                    Tools.makeToast(AddEditLoadActivity.this, getString(R.string.pagingNoDistanceTo));
                    break;
                case NO_INTERNET:
                    // The same yes and no choices are offered when the code could not be checked
                    // offline. This dialog can still be cancelled.
                    final AlertDialog dialog = new AlertDialog.Builder(AddEditLoadActivity.this).create();
                    dialog.setTitle(getString(R.string.can_not_check_load));
                    dialog.setMessage(getString(R.string.notNet));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), (dialog1, which) -> {
                        if (qrCodeIsChange)
                            addEditLoad();
                        qrCodeIsChange = false;
                        dialog1.dismiss();
                    });

                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), (dialog1, which) -> {
                        editTextSearch.setText("");
                        qrCodeIsChange = false;
                        dialog1.dismiss();
                    });
                    dialog.show();
                    break;
            }
        }
    }


    /**
     * Saves the load like AddEditLoadTask and then opens PrinterActivity. Unlike that task, it
     * does not remove earlier commission rows, and it does not send the container number,
     * commission, task or type.
     */
    private class AddEditPrintLoadTask extends AsyncTask<Void, Void, PutLoadResult> {

        /**
         * Boolean value that indicates that the Load has been stored in the local database.
         */
        private boolean buffered = false;


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AddEditLoadActivity.this);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.pleaseWait));
            progressDialog.show();
        }

        @Override
        protected PutLoadResult doInBackground(Void... params) {

            //Obtaining Container Type ID.
            Cursor cur = (Cursor) spContainer.getAdapter().getItem(spContainer.getSelectedItemPosition());
            Long containerTypeId = cur.getLong(cur.getColumnIndex("item_id"));

            //Obtaining Load ID.

            cur = (Cursor) spLoad.getAdapter().getItem(spLoad.getSelectedItemPosition());
            Long loadId = cur.getLong(cur.getColumnIndex("item_id"));

            Long frequencyTypeId;
            // A spinner with no adapter or no selected item gives a null freq_id. The blank row's
            // -1 also becomes null.
            if (spFreq.getAdapter() == null || spFreq.getAdapter().getItem(spFreq.getSelectedItemPosition()) == null) {
                frequencyTypeId = null;
            } else {
                cur = (Cursor) spFreq.getAdapter().getItem(spFreq.getSelectedItemPosition());
                frequencyTypeId = cur.getLong(cur.getColumnIndex("item_id"));
                if (frequencyTypeId == -1) frequencyTypeId = null;

            }

            //Obtaining QR Code.
            String qrCode = !TextUtils.isEmpty(etQR.getText().toString()) ? etQR.getText().toString() : null;

            //Obtaining RFID 1.
            String rfid1 = !TextUtils.isEmpty(etRFID1.getText().toString()) ? etRFID1.getText().toString() : null;

            //Obtaining RFID 2.
            String rfid2 = !TextUtils.isEmpty(etRFID2.getText().toString()) ? etRFID2.getText().toString() : null;

            Long frequencyId;

            //Obtaining Frequency ID.
            if (spCycle.getSelectedItemPosition() == -1 || spCycle.getAdapter().getItemId(spCycle.getSelectedItemPosition()) == -1) {
                frequencyId = null;
            } else {
                frequencyId = spCycle.getAdapter().getItemId(spCycle.getSelectedItemPosition());
            }

            //Creating a PutLoadRequest class and filling it with received data.
            PutLoadRequest request = new PutLoadRequest();
            request.uid = prefs.getString("user_uid");

            request.load_list = new ArrayList<LoadPut>();

            Date now = new Date();

            // Creating a LoadPut object and storing its reference into the request's LoadPut ArrayList.
            LoadPut loadPut = new LoadPut();
            loadPut.code = qrCode;
            loadPut.container_type_id = containerTypeId;
            loadPut.waste_id = loadId;
            // A server load contributes its id and a database load its own. An id of 0 or less, or
            // a missing one, becomes null.
            loadPut.id = currentLoad != null ? (currentLoad.id != null && currentLoad.id > 0 ? currentLoad.id : null) : (loaddb.getId() != null && loaddb.getId() > 0 ? loaddb.getId() : null);


            loadPut.inventory_date = Parser.toString(now);


            // A database load sends its stored position, as in AddEditLoadTask.
            loadPut.location = currentLoad != null ? currentLoad.location : new GpsCoordinates(loaddb.getLongitude(), loaddb.getLatitude());


            loadPut.rfid_1 = rfid1;
            loadPut.rfid_2 = rfid2;
            // opened from a route list, the screen has no PGO: the load's own is named
            loadPut.pgo_tmp_id = currentPGO != null ? currentPGO.tmp_id : pgodb != null ? pgodb.getTmp_id() : null;
            // The PGO id comes from the PGOGet, then the database PGO, then the load's own PGO id.
            loadPut.pgo_id = currentPGO != null ? currentPGO.id : pgodb != null ? pgodb.getId() : loaddb != null ? loaddb.getPgoId() : null;
            loadPut.frequency_id = frequencyId;
            loadPut.freq_id = frequencyTypeId;
            String address = (currentPGO != null && currentPGO.address != null && !StringUtils.isEmpty(currentPGO.address.full)) ? currentPGO.address.full : ((pgodb != null && pgodb.getAddress() != null && !StringUtils.isEmpty(pgodb.getAddress().full)) ? pgodb.getAddress().full : null);

            if (!StringUtils.isEmpty(address))
                loadPut.address = address;
            loadPut.login = sp.getString("login", "");
            loadPut.firm = sp.getString("firm", "");

            request.load_list.add(loadPut);

            // Listeners hear about the load on the UI thread before it is written to the database.
            runOnUiThread(() -> EventBus.getDefault().post(new EventAddEditLoad(loadPut)));

            //Inserting the data to database using DatabaseManager's 'insert' method.
            buffered = dbManager.insert(request.load_list.get(0)) > 0;

            //Checking if the object is buffered indeed.
            if (buffered && loaddb != null) {

                if (pgodb != null) loaddb.setPgo(pgodb);
                loaddb.setCode(qrCode);
                loaddb.setContainerType(containerTypeId);
                loaddb.setWaste(loadId);
                loaddb.setInventoryDate(now);
                loaddb.setRfid_1(rfid1);
                loaddb.setRfid_2(rfid2);
                loaddb.setFrequency(frequencyId);
                loaddb.setFreq_id(frequencyTypeId);

                if (loadPut.location != null && loadPut.location.lat != null && loadPut.location.lon != null) {
                    loaddb.setLatitude(loadPut.location.lat);
                    loaddb.setLongitude(loadPut.location.lon);
                }

                if (loaddb.getPgo() != null)
                    loaddb.getPgo().setInDatabase(true);

                if (loaddb.insert()) {

                    PGO pgo = loaddb.getPgo();
                    if (pgo != null && pgo.fetch()) {
                        pgo.refreshLoadCount();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            Tools.makeToast(AddEditLoadActivity.this, getString(R.string.operationCancelled));
        }

        /**
         * doInBackground returns null on every path, so the toast is chosen by the buffered flag
         * alone. The screen then finishes and opens PrinterActivity with the RFID 1 code and PGO
         * id, when they are present.
         */
        @Override
        protected void onPostExecute(PutLoadResult result) {
            if (result != null && result.status == 1) {
                if (edit) {
                    Tools.makeToast(AddEditLoadActivity.this, getString(R.string.loadEdited));
                } else {
                    Tools.makeToast(AddEditLoadActivity.this, getString(R.string.loadAdded));
                }
            } else {
                if (edit) {
                    if (buffered) {
                        Tools.makeToast(AddEditLoadActivity.this, getString(R.string.loadEdited));
                    } else {
                        Tools.makeToast(AddEditLoadActivity.this, getString(R.string.loadEditFailedNotBuffered));
                    }
                } else {
                    if (buffered) {
                        Tools.makeToast(AddEditLoadActivity.this, getString(R.string.loadAdded));
                    } else {
                        Tools.makeToast(AddEditLoadActivity.this, getString(R.string.loadAddFailedNotBuffered));
                    }
                }
            }

            AddEditLoadActivity.this.finish();
            progressDialog.dismiss();

            Intent intent = new Intent(AddEditLoadActivity.this, PrinterActivity.class);

            if (!StringUtils.isEmpty(etRFID1.getText().toString()))
                intent.putExtra("rfid", etRFID1.getText().toString());

            if (!StringUtils.isEmpty(pgoIds))
                intent.putExtra("pgo_id", pgoIds);

            startActivity(intent);

        }
    }

    /**
     * Validated save. For a database load it first deletes the commission's earlier LoadPut rows,
     * then writes one LoadPut from the form and mirrors it onto the database load. Finally it
     * returns to the load list.
     */
    private class AddEditLoadTask extends AsyncTask<Void, Void, PutLoadResult> {

        /**
         * Boolean value that indicates that the Load has been stored in the local database.
         */
        private boolean buffered = false;


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AddEditLoadActivity.this);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.pleaseWait));
            progressDialog.show();
        }

        @Override
        protected PutLoadResult doInBackground(Void... params) {

            // Removes every buffered row with the same commission id, so one row per commission
            // remains after the insert below. For example, rows with _id 3 and 8 under commission
            // 15 are both deleted. A null commission id formats as "comm_id = null", which matches
            // no rows.
            if (loaddb != null) {
                String[] fromColumns = new String[]{"_id", "load_id", "pgo_id", "pgo_tmp_id", "container_type_id", "waste_id", "location_lon", "location_lat", "code", "rfid_1", "rfid_2", "remove", "inventory_date", "frequency_id", "login", "firm", "task_id", "comm_id", "freq_id", "type"};
                String where = String.format("%s = %s", "comm_id", loaddb.getCommId());
                Cursor cursor = dbManager.query("LoadPut", fromColumns, where, null, null);


                if (cursor.moveToFirst()) {
                    ArrayList<LoadPut> loadsPutList = new ArrayList<LoadPut>();
                    do {
                        LoadPut row = new LoadPut();
                        row.location = new GpsCoordinates();

                        // Here the row id comes from _id, the key used by delete, rather than from
                        // load_id as in updateLoadList.
                        row.id = cursor.getLong(cursor.getColumnIndex("_id"));
                        row.id = row.id <= 0 ? null : row.id;

                        row.comm_id = cursor.getLong(cursor.getColumnIndex("comm_id"));
                        row.comm_id = row.comm_id <= 0 ? null : row.comm_id;

                        long task_id = cursor.getLong(cursor.getColumnIndex("task_id"));
                        if (task_id != 0)
                            row.task_id = cursor.getLong(cursor.getColumnIndex("task_id"));

                        loadsPutList.add(row);

                    } while (cursor.moveToNext());
                    cursor.close();

                    // Removing the previously buffered entries of this commission.
                    if (loadsPutList.size() > 0)
                        for (LoadPut loadput : loadsPutList)
                            dbManager.delete("LoadPut", loadput.id);
                } else {
                    cursor.close();
                }

            }


            //Obtaining Container Type ID.
            Cursor cur = (Cursor) spContainer.getAdapter().getItem(spContainer.getSelectedItemPosition());
            Long containerTypeId = cur.getLong(cur.getColumnIndex("item_id"));

            //Obtaining Load ID.

            cur = (Cursor) spLoad.getAdapter().getItem(spLoad.getSelectedItemPosition());
            Long loadId = cur.getLong(cur.getColumnIndex("item_id"));

            Long frequencyTypeId;
            if (spFreq.getAdapter() == null || spFreq.getAdapter().getItem(spFreq.getSelectedItemPosition()) == null) {
                frequencyTypeId = null;
            } else {
                cur = (Cursor) spFreq.getAdapter().getItem(spFreq.getSelectedItemPosition());
                frequencyTypeId = cur.getLong(cur.getColumnIndex("item_id"));
                if (frequencyTypeId == -1) frequencyTypeId = null;


            }

            //Obtaining QR Code.
            String qrCode = !TextUtils.isEmpty(etQR.getText().toString()) ? etQR.getText().toString() : null;

            //Obtaining RFID 1.
            String rfid1 = !TextUtils.isEmpty(etRFID1.getText().toString()) ? etRFID1.getText().toString() : null;

            //Obtaining RFID 2.
            String rfid2 = !TextUtils.isEmpty(etRFID2.getText().toString()) ? etRFID2.getText().toString() : null;

            Long frequencyId;

            //Obtaining Frequency ID.
            if (spCycle.getSelectedItemPosition() == -1 || spCycle.getAdapter().getItemId(spCycle.getSelectedItemPosition()) == -1) {
                frequencyId = null;
            } else {
                frequencyId = spCycle.getAdapter().getItemId(spCycle.getSelectedItemPosition());
            }

            //Creating a PutLoadRequest class and filling it with received data.
            PutLoadRequest request = new PutLoadRequest();
            request.uid = prefs.getString("user_uid");

            request.load_list = new ArrayList<LoadPut>();

            // An empty container number becomes null, so it clears the value on the database load
            // too.
            String containerNumber = !TextUtils.isEmpty(etBinNr.getText().toString()) ? etBinNr.getText().toString() : null;

            Date now = new Date();

            // Creating a LoadPut object and storing its reference into the request's LoadPut ArrayList.
            LoadPut loadPut = new LoadPut();
            loadPut.code = qrCode;
            loadPut.container_type_id = containerTypeId;
            loadPut.waste_id = loadId;
            loadPut.id = currentLoad != null ? (currentLoad.id != null && currentLoad.id > 0 ? currentLoad.id : null) : (loaddb.getId() != null && loaddb.getId() > 0 ? loaddb.getId() : null);
            loadPut.inventory_date = Parser.toString(now);
            // A database load sends its stored position: the route's, or the fix the position
            // button took (a load without one was refused above).
            loadPut.location = currentLoad != null ? currentLoad.location : new GpsCoordinates(loaddb.getLongitude(), loaddb.getLatitude());
            loadPut.rfid_1 = rfid1;
            loadPut.rfid_2 = rfid2;
            loadPut.container_id = containerNumber;
            String address;
            // The PGO id, temporary id and address come from the screen's PGO when there is one.
            // Otherwise a database load supplies its own PGO id and address.
            if (currentPGO != null || pgodb != null) {
                loadPut.pgo_tmp_id = currentPGO != null ? currentPGO.tmp_id : pgodb.getTmp_id();
                loadPut.pgo_id = currentPGO != null ? currentPGO.id : pgodb.getId();
                address = (currentPGO != null && currentPGO.address != null && !StringUtils.isEmpty(currentPGO.address.full)) ? currentPGO.address.full : ((pgodb != null && pgodb.getAddress() != null && !StringUtils.isEmpty(pgodb.getAddress().full)) ? pgodb.getAddress().full : null);
            } else {
                if (loaddb != null) {
                    loadPut.pgo_id = loaddb.getPgoId();
                    address = loaddb.getAddress().full;
                } else {
                    address = null;
                }
            }
            loadPut.frequency_id = frequencyId;
            loadPut.freq_id = frequencyTypeId;
            if (!StringUtils.isEmpty(address))
                loadPut.address = address;
            loadPut.login = sp.getString("login", "");
            loadPut.firm = sp.getString("firm", "");
            // The commission and task ids are passed through only when positive. Otherwise they
            // are null.
            loadPut.comm_id = currentLoad != null ? (currentLoad.comm_id != null && currentLoad.comm_id > 0 ? currentLoad.comm_id : null) : (loaddb.getCommId() != null && loaddb.getCommId() > 0 ? loaddb.getCommId() : null);
            loadPut.task_id = currentLoad != null ? (currentLoad.task_id != null && currentLoad.task_id > 0 ? currentLoad.task_id : null) : (loaddb.getTask_id() != null && loaddb.getTask_id() > 0 ? loaddb.getTask_id() : null);

            // Quick-read and change-type saves are marked with type 1.
            if (quickRead || changeType)
                loadPut.type = 1;

            request.load_list.add(loadPut);

            runOnUiThread(() -> EventBus.getDefault().post(new EventAddEditLoad(loadPut)));

            //Inserting the data to database using DatabaseManager's 'insert' method.
            buffered = dbManager.insert(request.load_list.get(0)) > 0;

            //Checking if the object is buffered indeed.
            if (buffered && loaddb != null) {

                // opened from a route list, the screen has no PGO: the load keeps its own
                if (pgodb != null) loaddb.setPgo(pgodb);
                loaddb.setCode(qrCode);
                loaddb.setContainerType(containerTypeId);
                loaddb.setWaste(loadId);
                loaddb.setInventoryDate(now);
                loaddb.setRfid_1(rfid1);
                loaddb.setRfid_2(rfid2);
                loaddb.setFrequency(frequencyId);
                loaddb.setFreq_id(frequencyTypeId);
                loaddb.setContainerNumber(containerNumber);

                if (loadPut.location != null && loadPut.location.lat != null && loadPut.location.lon != null) {
                    loaddb.setLatitude(loadPut.location.lat);
                    loaddb.setLongitude(loadPut.location.lon);
                }


                if (loaddb.getPgo() != null)
                    loaddb.getPgo().setInDatabase(true);


                // The PGO's load count is refreshed only after the database load was stored and
                // its PGO was fetched.
                if (loaddb.insert()) {

                    PGO pgo = loaddb.getPgo();
                    if (pgo != null && pgo.fetch()) {
                        pgo.refreshLoadCount();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            Tools.makeToast(AddEditLoadActivity.this, getString(R.string.operationCancelled));
        }

        @Override
        protected void onPostExecute(PutLoadResult result) {


            // Quick-read mode ends with the save, whatever the outcome.
            quickRead = false;

            Intent intent = new Intent(AddEditLoadActivity.this, LoadListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pgo_options_dialog_pgo_get", currentPGO != null ? (Serializable) currentPGO : (Serializable) pgodb);


            // doInBackground returns null, so the buffered flag decides between the success and
            // the not-buffered toasts for adding or editing.
            if (result != null && result.status == 1) {
                if (edit) {
                    Tools.makeToast(AddEditLoadActivity.this, getString(R.string.loadEdited));

                } else {
                    Tools.makeToast(AddEditLoadActivity.this, getString(R.string.loadAdded));

                }


            } else {
                if (edit) {
                    if (buffered) {
                        Tools.makeToast(AddEditLoadActivity.this, getString(R.string.loadEdited));

                    } else {
                        Tools.makeToast(AddEditLoadActivity.this, getString(R.string.loadEditFailedNotBuffered));

                    }
                } else {
                    if (buffered) {
                        Tools.makeToast(AddEditLoadActivity.this, getString(R.string.loadAdded));

                    } else {
                        Tools.makeToast(AddEditLoadActivity.this, getString(R.string.loadAddFailedNotBuffered));

                    }
                }


            }

            // The screen closes before the progress dialog is dismissed.
            AddEditLoadActivity.this.finish();
            progressDialog.dismiss();

        }
    }


}
