/*
 * Shows the loads of one PGO fetched over SOAP and lets the user mark them by reading RFID tags,
 * then records a pickup of the selected load locally. onCreate reads the PGO and load from the
 * intent extras and starts GetLoadsTask, which fills loadGets and builds the adapter. Every scan
 * source (NFC foreground dispatch, the built-in module through modelD, the USB reader, or
 * RFIDScanner through scanResultHandler) ends in checkIfRfidIsInLoad, which flags matching
 * entries. The confirm button asks for approval and runs DeleteLoadTask, which queues a LoadPut
 * with remove set and lowers the PGO's load count. It then chains NoteTask, which stores a note
 * and closes the screen on success. The tasks share loadGets, adapter, currentLocation, comm_id
 * and taskId with the UI thread, so the load list must be fetched before a pickup can be
 * confirmed.
 */
package pl.ralririo.pgo.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jb.smartkit.smartdatabase.database.Select;
import com.ralvivan.function.openapi.unstable.StLf;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.adapters.EmergencyPikupAdapter;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.dialogs.OrderLoadOptionsDialog;
import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.NotePut;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.PhotoData;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.requests.AddNoteRequest;
import pl.ralririo.pgo.requests.GetLoadRequest;
import pl.ralririo.pgo.requests.PutLoadRequest;
import pl.ralririo.pgo.results.LoadResult;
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
 * Holds screen state that the UI thread, the GPS listener and the AsyncTasks below read and write
 * directly, so field changes affect all of them.
 */
public class EmergencyPickupLoadActivity extends BaseActivity {

    /**
     * The location manager.
     */
    LocationManager locationManager = null;
    /**
     * The PGO extra sets either currentPGO or pgodb, chosen by its runtime type in onCreate;
     * NoteTask reads both and lets pgodb win when both are present.
     */
    PGOGet currentPGO = null;
    PGO pgodb = null;
    /**
     * Set the same way as currentPGO/pgodb, from the load extra; NoteTask later overwrites
     * currentLoad with the load picked in the list.
     */
    LoadGet currentLoad = null;
    Load loaddb = null;
    /**
     * The prefs.
     */
    Preferences prefs = null;
    /**
     * The database manager.
     */
    DatabaseManager dbManager = null;
    /**
     * The rfid controller.
     */
    RFIDScanner rfidController = null;
    /**
     * Created in setupControls, closed with its sound manager in onStop and after an NFC read, and
     * dropped in onDestroy.
     */
    ExternalRfidController externalRfidController = null;
    ProgressDialog progressDialog = null;
    Button btnRFID1 = null;
    Button btnAdd = null;
    /**
     * Becomes true only when a load extra arrived; in this code it only changes the screen title.
     */
    boolean edit = false;
    GpsStatus.Listener locationManagerListener = null;
    private EmergencyPikupAdapter adapter;
    private ListView listView;
    private ImageButton ibSettings;
    /**
     * Set only by GetLoadsTask when the server returns a non-empty list; the adapter wraps this
     * same list, so setting isCheck on an entry shows up after notifyDataSetChanged.
     */
    ArrayList<LoadGet> loadGets;
    long pgoId;
    /**
     * Taken from the intent extras, or "" when there are none; both are parsed to Long only when
     * non-empty and not the literal text "null".
     */
    String comm_id, taskId;
    /**
     * Opened on the "pfref" preferences file in onCreate; NoteTask reads the login and firm values
     * from it.
     */
    private static SharedPreferences sp;
    MediaPlayer mp;
    private SharedPreferences.Editor editor;
    /**
     * Non-cancelable dialog shown by DissmissTask while the screen waits two seconds before
     * closing.
     */
    static ProgressDialog dismissDialog;
    int count = 0;
    /**
     * Filled by the GPS status listener with the latest fix whose coordinates are replaced by the
     * load's stored coordinates; DeleteLoadTask and NoteTask prefer it as the location they send.
     */
    Location currentLocation = null;
    /**
     * Counts completed DissmissTask runs; onBackPressed only starts the closing dialog while it is
     * 0.
     */
    int dismissCount = 0;
    /**
     * Built-in transceiver handle, obtained when the activity is constructed; onUiBtnStart
     * initialises it and onUiBtnUninit releases it.
     */
    StLf.TransceiverModelD modelD = StLf.getInstanceAs(StLf.TransceiverModel.TransceiverModelD).getTransceiverAs(StLf.TransceiverModelD.class);
    /**
     * Static so the handler can check it; closing or cancelling it stops RFIDScanner through the
     * listeners set in setupControls.
     */
    public static ProgressDialog scanningDialog;

    /**
     * Receives RFIDScanner results, because setupRFIDController passes this handler to prepare.
     */
    Handler scanResultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A message with what == 1 carries the read tag in obj; it is handled only while
            // scanningDialog exists.
            if (msg != null && msg.what == 1) {
                if (scanningDialog != null) {
                    // Beeps before matching so the user hears every read, including ones with no
                    // matching load.
                    mp.start();
                    checkIfRfidIsInLoad(msg.obj.toString());
                    scanningDialog.dismiss();
                }
            }
        }
    };

    /**
     * Flags every load whose rfid_1 or rfid_2, after Tools.add0, contains the scanned text as a
     * substring, so one read can mark several loads. A toast appears only when the list has
     * entries and none matched; with a null or empty list nothing happens at all.
     */
    private void checkIfRfidIsInLoad(String rfid) {
        boolean rfidIsOnList = false;
        if (loadGets != null && loadGets.size() > 0) {
            for (LoadGet loadGet : loadGets) {
                // Both tags of a load are checked on their own, so a load matching on either code
                // is flagged and the list is redrawn at once.
                if (!StringUtils.isEmpty(loadGet.rfid_1) && Tools.add0(loadGet.rfid_1).contains(rfid)) {
                    loadGet.isCheck = true;
                    adapter.notifyDataSetChanged();
                    rfidIsOnList = true;
                }
                if (!StringUtils.isEmpty(loadGet.rfid_2) && Tools.add0(loadGet.rfid_2).contains(rfid)) {
                    loadGet.isCheck = true;
                    adapter.notifyDataSetChanged();
                    rfidIsOnList = true;
                }
            }

            // Reached only after the whole list was searched, so the toast appears at most once
            // per scan.
            if (!rfidIsOnList) {
                Toast.makeText(this, R.string.no_load_for_scan_rfid, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Turns on NFC foreground dispatch so any tag read while this screen is in front comes back to
     * this activity through onNewIntent; the null filters and tech lists accept every tag.
     */
    public void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        PendingIntent pendingIntent;

        // From Android 12 a PendingIntent must declare its mutability, and the system has to add
        // the tag extras to this intent, so it is created mutable there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+
            pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE
            );
        } else {
            // Android 11 i starsze
            pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0
            );
        }

        // Devices without NFC return no adapter, and dispatch is then skipped.
        if (adapter != null) adapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_emergency_pickup_load);

        // obsluga ekranu
        Tools.updateTheme(this);

        // Beep player started on each RFID read by the handler and the built-in module listener.
        mp = MediaPlayer.create(this, R.raw.beep);
        prefs = new Preferences(this);
        dbManager = new DatabaseManager(this);

        // ustawienie kontrolek
        progressDialog = new ProgressDialog(this);
        // Shared by GetLoadsTask, DeleteLoadTask and NoteTask; the chained tasks show it again and
        // NoteTask dismisses it at the end.
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.pleaseWait));

        listView = findViewById(R.id.activity_emergency_pickup_list_view);
        dismissCount = 0;
        // Not cancelable, so the two-second close wait in DissmissTask cannot be skipped.
        dismissDialog = new ProgressDialog(this);
        dismissDialog.setCancelable(false);
        dismissDialog.setMessage(getString(R.string.close_scanner));

        // Loads are fetched only when extras exist; without them pgoId is 0, the list stays empty,
        // the adapter stays null and the confirm button does nothing.
        Bundle extra = getIntent().getExtras();
        if (extra == null) {
            pgoId = 0L;
            comm_id = "";
            taskId = "";
        } else {
            pgoId = extra.getLong("pgoId");
            comm_id = extra.getString("comm_id");
            taskId = extra.getString("task_id");
            new GetLoadsTask().execute();
        }

        // This preferences file supplies the login and firm that NoteTask copies into the note.
        sp = getSharedPreferences("pfref",
                Context.MODE_PRIVATE);

        editor = sp.edit();

        // The same extra key may hold either the network model or the database model; the
        // instanceof checks pick the matching field and ignore any other type.
        Serializable tmp = extra != null ? extra.getSerializable(
                "pgo_options_dialog_pgo_get") : null;

        if (null != tmp) {

            if(tmp instanceof PGOGet) {
                currentPGO = (PGOGet)tmp;
            } else if(tmp instanceof PGO) {
                pgodb = (PGO)tmp;
            }
        }

        tmp = extra != null ? extra.getSerializable(
                "load_options_dialog_load_get") : null;

        if (null != tmp) {

            if (tmp instanceof LoadGet) {
                currentLoad = (LoadGet) tmp;
            } else if(tmp instanceof Load) {
                loaddb = (Load) tmp;
            }
        }
        // The title switches to editing as soon as either form of the load was passed in.
        if (currentLoad == null && loaddb == null) {
            ((TextView) findViewById(R.id.activityTopTitle)).setText(getString(R.string.emergency_pickup));
        } else {
            edit = true;
            ((TextView) findViewById(R.id.activityTopTitle)).setText(getString(R.string.editingLoad));
        }

        setupControls();
    }

    /**
     * Setup controls click events, etc.
     */
    private void setupControls() {
        // Scan button; its click handler is set below.
        btnRFID1 = findViewById(R.id.add_edit_load_code1Button);
        btnAdd = findViewById(R.id.add_edit_load_confirmButton);
        ibSettings = findViewById(R.id.ib_settings);

        // Opens settings over this screen; this activity stays in the back stack.
        ibSettings.setOnClickListener( view -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        });

        // The USB reader is set up here, once per activity instance, and its sound manager is
        // loaded to match the unload done in onStop.
        externalRfidController = new ExternalRfidController(this, null, true);
        externalRfidController.loadSoundManager();

        // Closing or cancelling this dialog stops RFIDScanner; key presses reach onKeyDownEvent,
        // and returning false keeps the dialog's default key handling.
        scanningDialog = new ProgressDialog(EmergencyPickupLoadActivity.this);
        scanningDialog.setCancelable(true);
        scanningDialog.setMessage(getString(R.string.startScanning));
        scanningDialog.setOnDismissListener((d) -> stopAllScanners());
        scanningDialog.setOnCancelListener((d) -> stopAllScanners());
        scanningDialog.setOnKeyListener( (d, keyCode, event) -> {
            onKeyDownEvent(keyCode, event);
            return false;
        });

        /**
         * Pobieranie pozycji GPS.
         */
        locationManagerListener = event -> {
            // The listener ignores the GPS event itself and reads the last fix kept by
            // LoginActivity; it is registered below only on API levels under 30 (R), so
            // currentLocation is set only there.
            Location currL = LoginActivity.getLocation();

            // Only acts when the load carries stored coordinates: currentLoad needs non-null lat
            // and lon, loaddb needs both values non-zero.
            if (null != currL &&
                    ((null != currentLoad &&
                            null != currentLoad.location &&
                            null != currentLoad.location.lat &&
                            null != currentLoad.location.lon)
                            || (null != loaddb &&
                            loaddb.getLatitude() != 0.0d &&
                            loaddb.getLongitude() != 0.0d))
                    ) {

                if (null == currL) return;

                // Copying the fix keeps its other data (time, accuracy, provider), while the next
                // two calls put in the load's coordinates.
                currentLocation = new Location(currL);

                // currentLoad is used when present, otherwise loaddb, which the condition above
                // then required to have coordinates.
                currentLocation.setLatitude(
                        null != currentLoad ? currentLoad.location.lat.doubleValue()
                                : loaddb.getLatitude());
                currentLocation.setLongitude(
                        null != currentLoad ? currentLoad.location.lon.doubleValue()
                                : loaddb.getLongitude());
            }
        };

        // location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // GpsStatus tylko dla urzadzen do 10go API wlacznie.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) locationManager.addGpsStatusListener(locationManagerListener);

        // Starts a scan with no target field; the USB path is asked for on every device that
        // DeviceUtil does not report as a collector.
        btnRFID1
                .setOnClickListener(v -> {
                    try {
                        startRFIDScanner(null, !DeviceUtil.getInstance().isCollector());
                    } catch (Exception e) {
                    }
                });

        // confirm
        btnAdd.setOnClickListener(v -> {

            // The adapter exists only after GetLoadsTask got a non-empty list, so before that the
            // button is silent.
            if(adapter != null) {
                // getSelect values above -1 are used by both tasks as an index into loadGets, so
                // this check is their precondition.
                if(adapter.getSelect() > -1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.pick_up_load);

                    // Not cancelable, so only Yes or No closes the question.
                    builder.setCancelable(false);
                    builder.setPositiveButton(
                            R.string.yes,
                            (dialog, id) -> {
                                dialog.cancel();
                                // DeleteLoadTask chains NoteTask in its onPostExecute, so one
                                // confirmation leads to both the removal and the note.
                                new DeleteLoadTask().execute();
                            });

                    builder.setNegativeButton(
                            R.string.no,
                            (dialog, id) -> dialog.cancel());

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else {
                    // Shown when the list is loaded but no row is selected.
                    Toast.makeText(this, R.string.no_load, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    // Usb scanner stop receiving pressing data while activity on stop.
    @Override
    public void onStop() {
        // Releases the USB reader and its sounds whenever the screen leaves the foreground.
        if (externalRfidController != null) {
            externalRfidController.close();
            externalRfidController.unloadSoundManager();
        }
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // NFC tags arrive here because onResume dispatches them to this activity with
        // FLAG_ACTIVITY_SINGLE_TOP.
        Tag parcelable = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        resolveIntent(intent);
    }

    /**
     * Turns the tag id into text and matches it against the loads. Example: id bytes {0x04, 0xA1}
     * give "04:a1:", then "04:a1", then "04a1"; read in base 16 that is 1185, so the decimal
     * string "1185" is passed to Tools.toHEX before matching.
     */
    void resolveIntent(Intent intent) {
        Tag parcelable = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] bytes = parcelable.getId();

        if (bytes != null) {
            for (byte aByte : bytes) {
                String.format("%02X", aByte);
            }
            String uid = new String();
            for (byte b : bytes) {
                // Masking with 0xFF stops negative bytes from sign-extending (byte -95 becomes
                // "a1"), and single digits are padded, so 0x04 becomes "04".
                String s = Integer.toHexString(b & 0xFF);
                if (s.length() == 1) {
                    s = "0" + s;
                }
                uid += s + ((":"));
            }
            if (uid != null) {
                // Drops the colon added after the last byte.
                uid = uid.substring(0, uid.length() - 1);
            }
            String fin2 = uid.replace(":", "");
            // The hex UID is read as an unsigned number in base 16.
            BigInteger dd = new BigInteger(fin2, 16);

            uid = "" + dd;
            // Matched like every other scan source, so NFC reads flag loads and raise the same
            // no-match toast.
            checkIfRfidIsInLoad(Tools.toHEX(uid));


            // A tag read through NFC also closes the USB reader and the scanning dialog, which
            // stops RFIDScanner through its dismiss listener.
            if (externalRfidController != null) {
                externalRfidController.close();
                externalRfidController.unloadSoundManager();
            }
            if (scanningDialog != null) {
                scanningDialog.dismiss();
            }
        }
    }

    public void onBackPressed() {
        // The first back press shows a two-second "closing scanner" dialog and then finishes;
        // dismissCount is raised afterwards, so a later back press goes straight to the default
        // handling.
        if (dismissCount == 0) {
            new DissmissTask().execute();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Creates RFIDScanner once, using the application context, and prepares it only once; prepare
     * wires scanResultHandler so reads arrive as what == 1 messages.
     */
    private void setupRFIDController() {

        if (rfidController == null) {
            rfidController = new RFIDScanner(getApplicationContext());
        }

        if(!rfidController.isPrepared()) rfidController.prepare(scanResultHandler, null, null);
    }

    /**
     * Triggered by button -Scan1-.
     */
    protected void onUiBtnStart() {
        // Uses the built-in module when it initialises and falls back to the USB reader when init
        // fails or anything here throws.
        try {
            if (!modelD.init()) {
                startUsbScan();
                return;
            }
            // 延时100mS来等待模块的初始化
            SystemClock.sleep(100);
            // 针对D_GEN2增加的回调用来通知扫描结果
            modelD.setTagListener(new StLf.TransceiverModelD.TagInfoListener() {
                @Override
                public void onNewTag(final StLf.TransceiverModelD.TagInfo info) {
                    // The tag callback may run off the main thread, and the list adapter and
                    // toasts must be touched on the UI thread.
                    EmergencyPickupLoadActivity.this.runOnUiThread(() -> {
                        mp.start();

                        // The first 64 bits in lowercase hex become the tag text. When they equal
                        // the full uid and have 8 or 7 hex digits, a fixed prefix pads them to 14
                        // characters: "1a2b3c4d" (8 digits) becomes "4000001a2b3c4d"; "a2b3c4d" (7
                        // digits) becomes "4000000a2b3c4d". Any other value is used as is.
                        long fist_value = info.getFirst64BitsAsLong();
                        long full_uid = info.uid();
                        String str = Long.toHexString(info.getFirst64BitsAsLong());
                        int rfid_len = str.length();

                        String rfid;

                        if (fist_value == full_uid && (rfid_len == 8 || rfid_len == 7)) {
                            if (rfid_len == 8) {
                                rfid = "400000" + str;
                            } else if (rfid_len == 7) {
                                rfid = "4000000" + str;
                            } else {
                                rfid = str;
                            }
                        } else {
                            rfid = str;
                        }

                        checkIfRfidIsInLoad(rfid);

                        // The module is released after each tag, so each press of the scan button
                        // reads one tag on this path.
                        onUiBtnUninit();
                    });
                }
            });
        } catch (Exception e) {
            startUsbScan();
        }
    }

    /**
     * Each USB read goes to the same matching as the other sources; start is called only when the
     * reader is not already running, so repeated presses do not restart it.
     */
    private void startUsbScan() {
        externalRfidController.setCallbackListener(result -> {
            checkIfRfidIsInLoad(result);
            return false;
        });

        if (!externalRfidController.isRunning())
            externalRfidController.start();
    }

    /**
     * Starts scanning on RFIDController or USBScanner
     * @param target where to display rfid
     */
    private void startRFIDScanner(EditText target, boolean prepareUSBScanner) {

        // Picks the scan path: devices reporting "PAD" as both manufacturer and model use the
        // built-in module, others use the USB reader when asked, and the rest use RFIDScanner.
        String manucaturer = Build.MANUFACTURER;
        String model = android.os.Build.MODEL;

        if(manucaturer.equalsIgnoreCase("PAD") && model.equalsIgnoreCase("PAD")) {
            onUiBtnStart();
        } else if(prepareUSBScanner){
            startUsbScan();
        } else {
            setupRFIDController();

            // With a null target the result is not written to a field; it comes back through
            // scanResultHandler.
            rfidController.setResultOutput(target, null);

            // A reader that is already running is left alone, so a second press starts nothing
            // new.
            if(rfidController.isReading()) return;

            // Any start result other than success only shows a toast; no other source is tried.
            if(rfidController.startReader() != RFIDResult.StartReader_Successful) {
                Tools.makeToast(this, getString(R.string.rfidPrepFailed));
            }
        }
    }

    /**
     * Stops receiving rfid through RFIDController
     */
    private void stopRFIDScanner() {
        if(rfidController != null) rfidController.stopReader();
    }

    /**
     * Stop all scanning engines
     */
    private void stopAllScanners() {
        // Only RFIDScanner is stopped here; the USB reader is closed in onStop and after an NFC
        // read.
        stopRFIDScanner();
    }

    @Override
    public void onDestroy() {
        // Releases RFIDScanner, removes the GPS listener under the same API check used when adding
        // it, drops the USB reader and releases the built-in module before the base class tears
        // down.
        if (rfidController != null) rfidController.destroy();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // GpsStatus tylko dla urzadzen do 10go API wlacznie.
            if (locationManager != null && locationManagerListener != null) {
                locationManager.removeGpsStatusListener(locationManagerListener);
            }
        }
        externalRfidController = null;

        onUiBtnUninit();

        super.onDestroy();
    }

    /**
     * Releases the built-in RFID module.
     */
    protected void onUiBtnUninit() {
        modelD.uninit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Function keys F1 to F5 are also passed to onKeyCodeFunctional; every key still gets the
        // default handling.
        onKeyDownEvent(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    private void onKeyDownEvent(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_F5:
                onKeyCodeFunctional(keyCode);
                break;

            default:
                break;
        }

    }

    private void onKeyCodeFunctional(int keyCode) {

    }

    /**
     * @param dictionaryId id słownika;
     * @return HashMap<Long id, String value> wypełniony kluczami i wartościami
     */
    private HashMap<Long, String> getDictionaryAsHashMap(Integer dictionaryId) {
        // Reads every Dictionary row of one dictionary and maps item_id (column 1) to value
        // (column 3); when an item_id repeats, the last row read wins, and with no rows the map is
        // empty. For id 5 the selection text is "dictionary_id = 5".
        String[] columns = {"_id", "item_id",
                "dictionary_id", "value"};

        String selection = String.format("%s = %s", "dictionary_id", dictionaryId);
        Cursor c = dbManager.query("Dictionary", columns, selection, null, null);
        HashMap<Long, String> results = new HashMap<>();

        if (c.moveToFirst()) {
            do {
                results.put(c.getLong(1), c.getString(3));
            } while (c.moveToNext());
        }
        // The cursor is closed after the loop, so the map is all that leaves this method.
        c.close();
        return results;
    }

    /*
     * Fetches the loads of the given PGO and fills the list.
     */
    private class GetLoadsTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Status codes passed from doInBackground to onPostExecute, which shows one message for
         * each of them.
         */
        private final int BAD_RESULT = 0;
        private final int NO_DATA = 1;
        private final int NEW_DATA = 2;
        private final int NO_INTERNET = 3;

        LoadResult resultLoad;

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Integer doInBackground(Void... params) {

            // Asks the server for the loads of pgoId on behalf of the logged-in user uid.
            GetLoadRequest request = new GetLoadRequest();
            request.uid = prefs.getString("user_uid");
            request.pgo_id = pgoId;
            resultLoad = null;

            // Without a connection no request is made and the task reports NO_INTERNET.
            if (Tools.isConnected(EmergencyPickupLoadActivity.this)) {
                SoapManager soapMan = new SoapManager(EmergencyPickupLoadActivity.this);
                resultLoad = soapMan.invokeSoapMethod(request, this);
                if (resultLoad != null) {
                    if (resultLoad.load_list != null &&
                            resultLoad.load_list.size() != 0) {
                        // loadGets and the adapter are set on the worker thread, including the
                        // container and waste dictionary lookups; the adapter is attached to the
                        // list only in onPostExecute on the UI thread.
                        loadGets = resultLoad.load_list;
                        adapter = new EmergencyPikupAdapter(loadGets, EmergencyPickupLoadActivity.this, getDictionaryAsHashMap(Dictionary.Type.CONTAINERS), getDictionaryAsHashMap(Dictionary.Type.WASTES));
                        return NEW_DATA;

                    } else {
                        // An empty or missing list leaves loadGets and adapter as they were, so
                        // the confirm button stays silent.
                        return NO_DATA;
                    }
                } else {
                    return BAD_RESULT;
                }
            } else {
                return NO_INTERNET;
            }
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Integer result) {
            // The shared progress dialog is dismissed before any result toast.
            progressDialog.dismiss();

            switch (result) {
                case BAD_RESULT:
                    Tools.makeToast(EmergencyPickupLoadActivity.this, getString(R.string.pagingBadResult));
                    break;
                case NO_DATA:
                    Tools.makeToast(EmergencyPickupLoadActivity.this, getString(R.string.pagingNoData));
                    break;
                case NEW_DATA:
                    if (adapter != null) {
                        listView.setAdapter(adapter);
                    }
                    break;
                case NO_INTERNET:
                    Tools.makeToast(EmergencyPickupLoadActivity.this, getString(R.string.noInternetConnection));
                    break;
            }
        }
    }

    private class DeleteLoadTask extends AsyncTask<Void, Void, PutLoadResult> {
        /**
         * Set from the local insert result, but onPostExecute chains NoteTask without reading it.
         */
        boolean buffered = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected PutLoadResult doInBackground(Void... params) {

            PutLoadRequest request = new PutLoadRequest();
            // Relies on the confirm button having checked that a row is selected.
            LoadGet currentL = loadGets.get(adapter.getSelect());
            request.uid = prefs.getString("user_uid");

            request.load_list = new ArrayList<>();

            // Empty strings are sent as null rather than as empty values.
            String code = StringUtils.isEmpty(currentL.code) ? null : currentL.code;
            String rfid_1 = StringUtils.isEmpty(currentL.rfid_1) ? null : currentL.rfid_1;
            String rfid_2 = StringUtils.isEmpty(currentL.rfid_2) ? null : currentL.rfid_2;
            Long waste_id = currentL.waste_id == null ? null : currentL.waste_id;
            Long container_type = currentL.container_type_id == null ? null : currentL.container_type_id;
            Long frequency = currentL.frequencyType == null ? null : currentL.frequencyType;
            int actionType = currentL.action_type == null ? 0 : currentL.action_type;
            Long comm_id = currentL.comm_id == null ? null : currentL.comm_id;

            LoadPut loadPut = new LoadPut();

            // Marks the load for removal; the record is stored locally below rather than sent from
            // here.
            loadPut.remove = true;
            loadPut.id = currentL.id;
            loadPut.code = code;
            loadPut.container_type_id = container_type;
            loadPut.waste_id = waste_id;
            loadPut.inventory_date = Parser.toString(new Date());
            // Location priority: the GPS-derived currentLocation, else the load's own coordinates
            // when their latitude is positive. If the latitude is missing or not above 0, for
            // example 0.0, an empty GpsCoordinates object is sent.
            if (null != currentLocation) {
                loadPut.location = new GpsCoordinates();
                loadPut.location.lat = currentLocation.getLatitude();
                loadPut.location.lon = currentLocation.getLongitude();
            } else if (null != currentL.location) {
                loadPut.location = new GpsCoordinates();
                if(currentL.location.lat != null && currentL.location.lat > 0d) {
                    loadPut.location = currentL.location;
                }
            }
            loadPut.rfid_1 = rfid_1;
            loadPut.rfid_2 = rfid_2;

            loadPut.frequency_id = frequency;
            loadPut.comm_id = comm_id;
            currentL.comm_id = comm_id;
            // A usable comm_id from the intent replaces the load's own comm id in the request, for
            // example "123" becomes 123L; "" or "null" keeps the load's value.
            if (!StringUtils.isEmpty(EmergencyPickupLoadActivity.this.comm_id) && !EmergencyPickupLoadActivity.this.comm_id.equalsIgnoreCase("null")) {
                loadPut.comm_id = Long.parseLong(EmergencyPickupLoadActivity.this.comm_id);
            }

            request.load_list.add(loadPut);

            // The PGO is taken first from the static OrderLoadOptionsDialog.pgodb, then from the
            // network model converted with toPGO, then from the database model passed in.
            PGO pgo = null;
            if (OrderLoadOptionsDialog.pgodb != null) {
                pgo = OrderLoadOptionsDialog.pgodb;
            }else if (currentPGO != null) {
                pgo = currentPGO.toPGO();
            } else if (pgodb != null) {
                pgo = pgodb;
            }

            // Local loads are looked up by this PGO so that entries for the same comm id can be
            // removed below.
            List<Load> loads = Select.select(Load.class)
                    .whereEqual("pgo_id", pgo)
                    .findList();
            for (Load load : loads) {
                // Removes the local loads of this PGO whose comm id equals the intent's comm_id;
                // an empty or "null" comm_id removes none.
                if (!StringUtils.isEmpty(EmergencyPickupLoadActivity.this.comm_id) && !EmergencyPickupLoadActivity.this.comm_id.equalsIgnoreCase("null")
                        && Long.valueOf(EmergencyPickupLoadActivity.this.comm_id).equals(load.getCommId())) {
                    load.delete();
                }
            }
            // The stored PGO's load count drops by one and the PGO is saved again with insert.
            pgo.setLoads(pgo.getLoads() - 1);
            pgo.insert();

            // The removal request is queued in the local database; a positive row id counts as
            // buffered.
            long resultInsert = dbManager.insert(request.load_list.get(0));
            buffered = resultInsert > 0;

            // Always returns null, so onPostExecute does not depend on a server result.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Tools.makeToast(EmergencyPickupLoadActivity.this, getString(R.string.operationCancelled));
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(PutLoadResult result) {
            // Refreshes the order list, then starts the note; the progress dialog stays up until
            // NoteTask finishes.
            OrdersListActivity.updateView(EmergencyPickupLoadActivity.this);
            new NoteTask().execute();
        }
    }

    /*
     * AsyncTask adding note.
     */
    private class NoteTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Only OK has a branch in onPostExecute; a PHOTOS_ERROR result just dismisses the progress
         * dialog with no message.
         */
        private final int PHOTOS_ERROR = 1;
        private final int OK = 2;

        private boolean buffered = false;
        private int photoListSize = 0;
        private boolean photosError = false;
        private boolean outOfMemory = false;

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Integer doInBackground(Void... params) {

            // The selected load becomes currentLoad, so the load-id block below ties the note to
            // the load that was just picked up.
            LoadGet currentL = EmergencyPickupLoadActivity.this.loadGets.get(EmergencyPickupLoadActivity.this.adapter.getSelect());
            currentLoad = currentL;

            AddNoteRequest addNoteRequest = new AddNoteRequest();
            addNoteRequest.uid = prefs.getString("user_uid");
            addNoteRequest.note = new NotePut();
            addNoteRequest.note.date = Parser.toString(new Date());

            if (null != currentLocation) {
                addNoteRequest.note.location = new GpsCoordinates();
                addNoteRequest.note.location.lat = EmergencyPickupLoadActivity.this.currentLocation.getLatitude();
                addNoteRequest.note.location.lon = EmergencyPickupLoadActivity.this.currentLocation.getLongitude();
            }

            // The note text is a fixed string resource; only ids, location, photos and user data
            // vary.
            addNoteRequest.note.value = getString(R.string.can_not_read_rfid);

            ArrayList<byte[]> photoList = null;

            // Out-of-memory and IO failures while loading photos are caught, and in either case
            // the note is not stored at all.
            try {
                photoList = Tools.getNotePhotos(EmergencyPickupLoadActivity.this);
            } catch (OutOfMemoryError e) {
                outOfMemory = true;
            } catch (IOException e) {
                photosError = true;
            }

            if (outOfMemory || photosError) {

                if (photoList != null) {
                    photoList.clear();
                }

                return PHOTOS_ERROR;
            }

            if (photoList != null && photoList.size() > 0) {

                photoListSize = photoList.size();
                addNoteRequest.note.photo_list = new ArrayList<>();
                // Photos are named note_photo_1, note_photo_2 and so on, in list order.
                int i = 1;

                for (byte[] photoBytes : photoList) {

                    PhotoData photo = new PhotoData();
                    photo.name = "note_photo_" + i++;
                    photo.photo = photoBytes;

                    addNoteRequest.note.photo_list.add(photo);
                }
            }

            // Clearing the list drops the references to the photo bytes once they sit in the
            // request.
            if (photoList != null) {
                photoList.clear();
            }

            if(currentPGO != null) {
                if (currentPGO.tmp_id != null && currentPGO.tmp_id > 0l) { // Nowozaplanowane zlecenie
                    addNoteRequest.note.pgo_tmp_id = currentPGO.tmp_id;
                    addNoteRequest.note.pgo_id = currentPGO.id;
                } else { // zlecenie z BD
                    addNoteRequest.note.pgo_id = currentPGO.id;
                }
            }
            // Runs after the currentPGO block, so pgodb's ids win when both are set.
            if(pgodb != null) {
                if (pgodb.getTmp_id() != null && pgodb.getTmp_id() > 0l) { // Nowozaplanowane zlecenie
                    addNoteRequest.note.pgo_tmp_id = pgodb.getTmp_id();
                    addNoteRequest.note.pgo_id = pgodb.getId();
                } else { // zlecenie z BD
                    addNoteRequest.note.pgo_id = pgodb.getId();
                }
            }

            if(currentLoad != null) {
                if (currentLoad.tmp_id != null && currentLoad.tmp_id > 0l) { // Nowy kontener dodany po stronie klienta
                    addNoteRequest.note.load_tmp_id = currentLoad.tmp_id;
                    addNoteRequest.note.load_id = currentLoad.id;
                } else { // kontener z BD
                    addNoteRequest.note.load_id = currentLoad.id;
                }
            }

            // Runs after the currentLoad block, so loaddb's ids win when both are set.
            if(loaddb != null) {
                if (loaddb.getTmpId() != null && loaddb.getTmpId() > 0l) { // Nowy kontener dodany po stronie klienta
                    addNoteRequest.note.load_tmp_id = loaddb.getTmpId();
                    addNoteRequest.note.load_id = loaddb.getId();
                } else { // kontener z BD
                    addNoteRequest.note.load_id = loaddb.getId();
                }
            }

            // When a load id is present the note is linked to the load only; pgo_id is cleared,
            // but any pgo_tmp_id set above is kept.
            if (addNoteRequest.note.load_id != null) {
                addNoteRequest.note.pgo_id = null;
            }


            // Login and firm come from the "pfref" preferences, with "" when missing.
            addNoteRequest.note.login = sp.getString("login", "");
            addNoteRequest.note.firm = sp.getString("firm", "");

            // Like comm_id below, the task id is set only when the extra was present and not the
            // literal "null".
            if(!StringUtils.isEmpty(taskId) && !taskId.equalsIgnoreCase("null")) {
                addNoteRequest.note.task_id = Long.parseLong(taskId);
            }
            if(!StringUtils.isEmpty(comm_id) && !comm_id.equalsIgnoreCase("null")) {
                addNoteRequest.note.comm_id = Long.parseLong(comm_id);
            }

            // save note to db
            long resultInsert = dbManager.insert(addNoteRequest.note);
            // A positive row id from the local insert means the note was stored; onPostExecute
            // reads this flag to decide between success and the error message.
            buffered = resultInsert > 0;


            // The photo list is cleared after the insert so the byte arrays can be freed.
            if (addNoteRequest.note.photo_list != null) {
                addNoteRequest.note.photo_list.clear();
                addNoteRequest.note.photo_list = null;
            }

            return OK;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Tools.makeToast(EmergencyPickupLoadActivity.this, getString(R.string.operationCancelled));
            progressDialog.dismiss();
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Integer result) {

            // A collection is requested only when photos were loaded.
            if (photoListSize > 0) {
                System.gc();
            }

            // obsluga statusu
            try {
                // Waits two seconds with the progress dialog still showing before reporting the
                // result.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            progressDialog.dismiss();

            // On success the screen shows the pickup message and closes; if the note was not
            // stored, it shows an error and stays open.
            switch (result) {

                case OK:

                    // display error messages if buffering is falsed
                    if (buffered) {
                        Tools.makeToast(EmergencyPickupLoadActivity.this, getString(R.string.load_pick_up));
                        EmergencyPickupLoadActivity.this.finish();
                    } else {
                        Tools.makeToast(EmergencyPickupLoadActivity.this, getString(R.string.problem_with_send));
                    }

                    break;
            }
        }
    }

    /**
     * Shows the non-cancelable close dialog, waits two seconds on a worker thread, then raises
     * dismissCount, dismisses the dialog and finishes the activity.
     */
    private class DissmissTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Raising the count first means any later back press goes to the default handling
            // instead of starting another wait.
            dismissCount++;
            dismissDialog.dismiss();
            EmergencyPickupLoadActivity.this.finish();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // obsluga statusu
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;

        }


        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismissDialog.show();
        }


    }
}
