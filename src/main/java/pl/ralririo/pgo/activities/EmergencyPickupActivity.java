/*
 * Shows the loads of one PGO fetched from a SOAP service, lets the user confirm a load by scanning
 * its RFID tag, and removes the selected load locally while buffering the change. onCreate reads
 * the pgoId and loadId extras and starts GetLoadsTask, which fills loadGets and the list adapter.
 * Scans from NFC, the modelD transceiver, the external USB controller or RFIDScanner all end in
 * checkIfRfidIsInLoad, which flags matching loads. The confirm button runs DeleteLoadTask, which
 * stamps the last GPS fix held in currentLocation. NFC dispatch is tied to onResume and onPause,
 * and scanners are released in onStop and onDestroy.
 */
package pl.ralririo.pgo.activities;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.jb.smartkit.smartdatabase.database.Select;
import com.ralvivan.function.openapi.unstable.StLf;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.adapters.EmergencyPikupAdapter;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.dialogs.OrderLoadOptionsDialog;
import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.location.enums.LocationStatusEnum;
import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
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

public class EmergencyPickupActivity extends BaseActivity {

    Preferences prefs = null;
    DatabaseManager dbManager = null;
    /**
     * Static, so one scanner object is shared by every instance of this screen;
     * setupRFIDController creates it lazily, and onDestroy stops and destroys it but leaves the
     * reference set.
     */
    static RFIDScanner rfidController;
    ExternalRfidController externalRfidController;
    GpsStatus.Listener locationManagerListener;
    /**
     * Stays null until the GPS status listener sees a GOOD status with a non-null best location;
     * DeleteLoadTask then falls back to the load's stored location.
     */
    Location currentLocation;
    LocationManager locationManager;
    /**
     * Both ids are 0 when the intent has no extras; pgoId is sent in GetLoadRequest to choose
     * which loads are listed.
     */
    long pgoId;
    long loadId;

    private EmergencyPikupAdapter adapter;

    MediaPlayer mp;

    /**
     * The same list object is handed to the adapter, so setting isCheck on an element changes what
     * the list shows after notifyDataSetChanged, and adapter.getSelect() is used directly as an
     * index into it.
     */
    ArrayList<LoadGet> loadGets;

    /**
     * Static dialogs are rebuilt in each onCreate, so they refer to the most recently created
     * instance.
     */
    static ProgressDialog progressDialog;
    static ProgressDialog scanningDialog;

    private PendingIntent mPendingIntent;

    private Button btConfirm;
    private ListView listView;

    StLf.TransceiverModelD modelD;

    {
        // Runs at construction, before onCreate, so modelD is available to onUiBtnStart and
        // onUiBtnUninit for the whole life of the activity.
        modelD = StLf.getInstanceAs(StLf.TransceiverModel.TransceiverModelD)
                .getTransceiverAs(StLf.TransceiverModelD.class);
        externalRfidController = null;
        locationManagerListener = null;
        currentLocation = null;
        locationManager = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_pickup);

        prefs = new Preferences(this);
        dbManager = new DatabaseManager(this);
        mp = MediaPlayer.create(this, R.raw.beep);

        // Shown by GetLoadsTask.onPreExecute and dismissed in its onPostExecute, covering the
        // network call.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.pleaseWait));

        scanningDialog = new ProgressDialog(this);
        scanningDialog.setCancelable(true);
        scanningDialog.setMessage(getString(R.string.startScanning));
        // Dismissal, including the one checkIfRfidIsInLoad makes after a tag is handled, stops the
        // reader, so the dialog's lifetime bounds one RFIDScanner session.
        scanningDialog.setOnDismissListener(dialog -> {
            stopAllScanners();
        });
        scanningDialog.setOnCancelListener(dialog -> {
            // Abort scanning when cancel dialog.
            stopAllScanners();
        });

        Button btn = findViewById(R.id.scan);
        btn.setOnClickListener(v -> {
            try {
                // Collector devices pass usb=false and use RFIDScanner; other devices use the USB
                // controller. Any exception from the start is swallowed, so a failed start leaves
                // the screen unchanged.
                startRFIDScanner(!DeviceUtil.getInstance().isCollector());
            } catch (Exception e) {

            }
        });

        // Called on GPS status events, it reads the app-wide best location instead of the event
        // itself, and only while the status is GOOD.
        locationManagerListener = event -> {
            if (Global.getInstance().getGeoLocation().getGPSStatus() == LocationStatusEnum.GOOD) {
                Location location = Global.getInstance().getGeoLocation().getBestLocation();
                if (location == null) return;
                currentLocation = new Location(location);
                currentLocation.setLatitude(location.getLatitude());
                currentLocation.setLongitude(location.getLongitude());
                Log.e("curre", currentLocation.getLatitude() + " " + currentLocation.getLongitude());
            }
        };

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // The GPS status listener is registered only below API level R, so from R on this code
        // never updates currentLocation.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R)
            locationManager.addGpsStatusListener(locationManagerListener);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            pgoId = 0;
            loadId = 0;
        } else {
            pgoId = extras.getLong("pgoId");
            loadId = extras.getLong("loadId");
        }

        // Loads are fetched once per onCreate; nothing else in this class refreshes the list.
        GetLoadsTask t = new GetLoadsTask();
        t.execute();

        externalRfidController = new ExternalRfidController(this, null, true);
        // The sound manager is loaded only here, while onStop unloads it and closes the
        // controller.
        externalRfidController.loadSoundManager();

        this.btConfirm = findViewById(R.id.activity_load_list_add_load);
        // Nothing happens until GetLoadsTask has built the adapter; with no selected row (index
        // -1) a toast is shown instead of starting the removal.
        this.btConfirm.setOnClickListener(v -> {
                    if (adapter != null) {
                        if (adapter.getSelect() > -1) {
                            new DeleteLoadTask().execute();
                        } else {
                            Toast.makeText(this, R.string.no_load_to_pick_up, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );

        listView = findViewById(R.id.activity_emergency_pickup_list_view);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disabling dispatch here pairs with enableForegroundDispatch in onResume, as the platform
        // requires dispatch to stop before the activity leaves the foreground.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null)
            adapter.disableForegroundDispatch(this);
    }

    /**
     * Abort scanning when stopping the scanner
     */
    private void stopRFIDScanner() {
        if (rfidController != null) {
            rfidController.stopReader();
        }
    }

    /**
     * Stop all scanners.
     */
    private void stopAllScanners() {
        stopRFIDScanner();
    }

    @Override
    public void onDestroy() {
        // Stops the reading first, then releases the shared scanner.
        if (rfidController != null) {
            rfidController.stopReader();
            rfidController.destroy();
            rfidController.isPrepared();
        }
        externalRfidController.close();
        // Removal uses the same API level check as registration in onCreate.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            if (locationManager != null && locationManagerListener != null)
                locationManager.removeGpsStatusListener(locationManagerListener);
        }

        // Releases the modelD transceiver even when it was never initialised by onUiBtnStart.
        onUiBtnUninit();

        super.onDestroy();
    }

    @Override
    public void onStop() {
        if (externalRfidController != null) {
            externalRfidController.close();
            externalRfidController.unloadSoundManager();
        }
        super.onStop();
    }

    protected void onUiBtnUninit() {
        modelD.uninit();
    }

    public void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        PendingIntent pendingIntent;
        // From API level S a PendingIntent must declare its mutability; FLAG_MUTABLE lets the
        // system add the tag extras to the intent it delivers.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Null filters and tech lists route every discovered tag to this activity, and SINGLE_TOP
        // delivers it through onNewIntent instead of a new instance.
        if (adapter != null)
            adapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        resolveIntent(intent);
    }

    void resolveIntent(Intent intent) {
        // Parse the intent
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] uid = tag.getId();
        String s = new String();
        String b = new String();
        if (uid != null) {
            for (byte d : uid)
                b = String.format("%02X", d);

            // Each byte is masked to 0–255 and padded to two lowercase hex digits, e.g. bytes 0x04
            // and 0xA1 give "04:a1:".
            for (int i = 0; i < uid.length; i++) {
                String x = Integer.toHexString(uid[i] & 0xff);
                if (x.length() == 1) {
                    x = '0' + x;
                }
                s += x + ":";
            }
            // Dropping the trailing colon and then all colons leaves the plain hex string, e.g.
            // "04a1".
            b = s != null ? s.substring(0, s.length() - 1) : "";
            b = b.replace(":", "");
            // Parses the hex UID as one unsigned number, of any length.
            String c = String.valueOf(new BigInteger(b, 16));

            // For "04a1" the BigInteger is 1185, so the decimal text "1185" is what Tools.toHEX
            // receives.
            checkIfRfidIsInLoad(Tools.toHEX(c));
        }
    }

    private void checkIfRfidIsInLoad(String rfid) {
        boolean checked = false;

        // loadGets is only set after GetLoadsTask received data; a scan before that, or after an
        // empty result, finds no load.
        for (LoadGet l : loadGets != null ? loadGets : new ArrayList<LoadGet>()) {
            if (!StringUtils.isEmpty(l.rfid_1)) {
                // Matching is by substring of the zero-padded stored value, so several loads can
                // be flagged by one scan; flags set earlier are never cleared here.
                if (Tools.add0(l.rfid_1).contains(rfid)) {
                    l.isCheck = true;
                    adapter.notifyDataSetChanged();
                    checked = true;
                }
            }
            if (!StringUtils.isEmpty(l.rfid_2)) {
                if (Tools.add0(l.rfid_2).contains(rfid)) {
                    l.isCheck = true;
                    adapter.notifyDataSetChanged();
                    checked = true;
                }
            }
        }

        // Dismissal also fires the stop listeners registered in onCreate.
        scanningDialog.dismiss();

        if (!checked)
            Toast.makeText(this, R.string.no_load_for_scan_rfid, Toast.LENGTH_LONG).show();
    }

    protected void onUiBtnStart() {
        try {
            // A false init or any exception falls back to the USB controller, so the other paths
            // remain available when the transceiver is absent.
            boolean result = modelD.init();
            if (!result) {
                startUsbScan();
                return;
            }
            // Sleeps 100 ms on the calling thread, which is the UI thread when started from the
            // scan button.
            SystemClock.sleep(100);
            modelD.setTagListener((StLf.TransceiverModelD.TagInfoListener) tagInfo ->
                    runOnUiThread(() -> {
                        mp.start();
                        long value1 = tagInfo.getFirst64BitsAsLong();
                        long value2 = tagInfo.uid();
                        // Long.toHexString gives lowercase digits without leading zeros, so the
                        // first 64 bits 0x1234ABCD yield "1234abcd".
                        String rfid = Long.toHexString(tagInfo.getFirst64BitsAsLong());
                        int size = rfid.length();
                        // When the first 64 bits equal the uid, short values are padded to 14
                        // characters: "1234abcd" (8 chars) becomes "4000001234abcd", and a 7-char
                        // value gets "4000000".
                        if (value1 == value2) {
                            if (size == 8) rfid = "400000" + rfid;
                            else if (size == 7) rfid = "4000000" + rfid;
                        }
                        checkIfRfidIsInLoad(rfid);
                        // The transceiver is released after the first tag, so each start reads a
                        // single tag.
                        onUiBtnUninit();
                    }));
        } catch (Exception exc) {
            startUsbScan();
        }
    }

    private void startUsbScan() {
        // The listener is replaced on every call, while start runs only if the controller is not
        // already running, so repeated taps do not start it twice.
        externalRfidController.setCallbackListener(s -> {
            checkIfRfidIsInLoad(s);
            return false;
        });
        if (!externalRfidController.isRunning())
            externalRfidController.start();
    }

    private void startRFIDScanner(boolean usb) {
        // A device whose manufacturer and model both equal "PAD", ignoring case, uses the modelD
        // transceiver whatever the usb flag says.
        boolean senterOnPA = Build.MANUFACTURER.equalsIgnoreCase("PAD") && Build.MODEL.equalsIgnoreCase("PAD");
        if (senterOnPA) {
            onUiBtnStart();
        } else if (usb) {
            startUsbScan();
        } else {
            setupRFIDController();
            // A second tap while reading returns without touching the dialog or restarting.
            if (rfidController.isReading()) {
                // Scanning in progress: abort.
                return;
            }
            // The scanning dialog appears only after a successful start, so cancelling it always
            // has a reader to stop.
            if (rfidController.startReader() == RFIDResult.StartReader_Successful) {
                scanningDialog.show();
            } else {
                Tools.makeToast(this, getString(R.string.rfidPrepFailed));
            }
        }
    }

    private void setupRFIDController() {
        if (rfidController == null) {
            rfidController = new RFIDScanner(this);
        }

        // prepare is called once per prepared state, binding scanResultHandler as the receiver of
        // read results.
        if (!rfidController.isPrepared()) {
            rfidController.prepare(scanResultHandler, null, null);
        }
    }

    /**
     * Created during construction, so the no-argument Handler binds to the main thread's looper
     * and handleMessage may touch views directly.
     */
    Handler scanResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // what == 1: tag read successfully
            if (msg != null && msg.what == 1) {
                mp.start();
                // msg.obj is taken as the tag id text and goes straight to matching, without the
                // hex conversion the NFC path applies.
                checkIfRfidIsInLoad(msg.obj.toString());
            }
        }
    };

    /**
     * Get HashMap with dictionary items
     *
     * @param dictionaryId Dictionary id
     * @return HashMap with loaded items from database
     */
    private HashMap<Long, String> getDictionaryAsHashMap(Integer dictionaryId) {
        String dictionaryTable = "Dictionary";
        String[] columns = new String[]{"_id", "item_id", "dictionary_id", "value"};

        String selection = String.format("%s = %s",
                "dictionary_id",
                dictionaryId
        );

        // Selects rows whose dictionary_id matches; the selection is built by string formatting of
        // the id.
        Cursor cursor = dbManager.query(dictionaryTable, columns, selection, null, null);

        HashMap<Long, String> tmpHashMap = new HashMap<>();

        // An empty result yields an empty map; duplicate item_id values keep the last value read.
        if (cursor.moveToFirst()) {
            do {
                tmpHashMap.put(
                        cursor.getLong(1),
                        cursor.getString(3)
                );
            } while (cursor.moveToNext());
        }
        cursor.close();

        return tmpHashMap;
    }

    /**
     * Marks the selected load as removed and buffers the change in the local database
     */
    private class DeleteLoadTask extends AsyncTask<Void, Void, PutLoadResult> {
        private boolean buffered = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected PutLoadResult doInBackground(Void... voids) {

            PutLoadRequest request = new PutLoadRequest();
            // The adapter's selected index maps directly onto loadGets, which the confirm button
            // checks is above -1.
            LoadGet selectedValue = loadGets.get(adapter.getSelect());
            request.uid = prefs.getString("user_uid");
            request.load_list = new ArrayList<>();

            // Empty strings are turned into null so blank codes and RFIDs are stored as absent
            // values.
            String code = null;
            if (!StringUtils.isEmpty(selectedValue.code))
                code = selectedValue.code;

            String rfid_1 = null;
            if (!StringUtils.isEmpty(selectedValue.rfid_1))
                rfid_1 = selectedValue.rfid_1;

            String rfid_2 = null;
            if (!StringUtils.isEmpty(selectedValue.rfid_2))
                rfid_2 = selectedValue.rfid_2;

            Long frequencyType = null;
            Long waste_id = null;
            int action_type = 0;
            Long comm_id = null;
            Long container_type_id = null;
            if (selectedValue.waste_id != null)
                waste_id = selectedValue.waste_id;
            if (selectedValue.container_type_id != null)
                container_type_id = selectedValue.container_type_id;
            if (selectedValue.frequencyType != null)
                frequencyType = selectedValue.frequencyType;
            if (selectedValue.action_type != null)
                action_type = selectedValue.action_type;
            if (selectedValue.comm_id != null)
                comm_id = selectedValue.comm_id;

            LoadPut loadPutItem = new LoadPut();
            loadPutItem.remove = true;

            loadPutItem.id = selectedValue.id;
            loadPutItem.code = code;
            loadPutItem.container_type_id = container_type_id;
            loadPutItem.waste_id = waste_id;
            loadPutItem.inventory_date = Parser.toString(new Date());
            // A fresh GPS fix wins; otherwise the stored location is copied only when its latitude
            // is non-null and non-zero, else an empty GpsCoordinates is sent.
            if (currentLocation != null) {
                loadPutItem.location = new GpsCoordinates();
                loadPutItem.location.lat = currentLocation.getLatitude();
                loadPutItem.location.lon = currentLocation.getLongitude();
            } else {
                if (selectedValue.location != null) {
                    loadPutItem.location = new GpsCoordinates();
                    if (selectedValue.location.lat != null && selectedValue.location.lat != 0)
                        loadPutItem.location = selectedValue.location;
                }
            }

            // The item is added before its RFID, frequency and comm fields are set; the list holds
            // the same object, so those later assignments still reach it.
            request.load_list.add(loadPutItem);
            loadPutItem.rfid_1 = rfid_1;
            loadPutItem.rfid_2 = rfid_2;
            loadPutItem.frequency_id = frequencyType;
            loadPutItem.comm_id = comm_id;

            PGO pgo;

            // The PGO is taken from OrderLoadOptionsDialog's static fields, with pgodb checked
            // before currentPGO.
            if (OrderLoadOptionsDialog.pgodb != null) {
                pgo = OrderLoadOptionsDialog.pgodb;
            } else if (OrderLoadOptionsDialog.currentPGO != null) {
                pgo = OrderLoadOptionsDialog.currentPGO.toPGO();
            } else
                pgo = null;
            // The selected load's local row; with pgo null or no matching row this throws and the
            // task fails.
            Load load = Select.select(Load.class).whereEqual("pgo_id", pgo).whereEqual("comm_id", comm_id).findList().get(0);
            load.setActionType(1);
            load.delete();
            // Decrements the PGO's load count by one and writes it back through insert.
            pgo.setLoads(pgo.getLoads() - 1);
            pgo.insert();

            long id = dbManager.insert(request.load_list.get(0));
            // A positive row id counts as buffered; doInBackground returns null, so onPostExecute
            // decides its message from this flag alone.
            buffered = id > 0;
            return null;
        }

        @Override
        protected void onCancelled() {
            Tools.makeToast(EmergencyPickupActivity.this, getString(R.string.operationCancelled));
        }

        /**
         * Success, whether from a status-1 result or a buffered change, closes the screen;
         * otherwise the screen stays open with a failure toast.
         */
        @Override
        protected void onPostExecute(PutLoadResult result) {
            if (result != null && result.status == 1) {
                Tools.makeToast(EmergencyPickupActivity.this, getString(R.string.loadDeleted));
                finish();
            } else {
                if (buffered) {
                    Tools.makeToast(EmergencyPickupActivity.this, getString(R.string.loadDeleted));
                    finish();
                } else
                    Tools.makeToast(EmergencyPickupActivity.this, getString(R.string.loadDeletedFailedNotBuffered));
            }
        }
    }

    private class GetLoadsTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Compile-time constants so onPostExecute can switch on the code returned by
         * doInBackground.
         */
        private final int BAD_RESULT = 0;
        private final int NO_DATA = 1;
        private final int NEW_DATA = 2;
        private final int NO_INTERNET = 3;

        LoadResult resultLoad;

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... arguments) {

            GetLoadRequest request = new GetLoadRequest();
            request.uid = prefs.getString("user_uid");
            request.pgo_id = pgoId;
            resultLoad = null;

            if (Tools.isConnected(EmergencyPickupActivity.this)) {
                SoapManager soapManager = new SoapManager(EmergencyPickupActivity.this);
                // The task itself is passed to the SOAP call along with the request; a null result
                // maps to BAD_RESULT.
                resultLoad = soapManager.invokeSoapMethod(request, this);
                if (resultLoad == null) {
                    return BAD_RESULT;
                } else {
                    if (resultLoad.load_list == null || resultLoad.load_list.size() == 0) {
                        return NO_DATA;
                    } else {
                        loadGets = resultLoad.load_list;
                        // The adapter is built on the background thread, with container and waste
                        // names from the local dictionary, but is attached to the ListView only in
                        // onPostExecute on the UI thread.
                        adapter = new EmergencyPikupAdapter(
                                loadGets,
                                EmergencyPickupActivity.this,
                                getDictionaryAsHashMap(Dictionary.Type.CONTAINERS),
                                getDictionaryAsHashMap(Dictionary.Type.WASTES)
                        );
                        return NEW_DATA;
                    }
                }
            } else {
                return NO_INTERNET;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The wait dialog is dismissed before any outcome is handled, so it closes for every
            // result code.
            progressDialog.dismiss();
            switch (result) {
                case BAD_RESULT:
                    Tools.makeToast(EmergencyPickupActivity.this, getString(R.string.pagingBadResult));
                    break;

                case NO_DATA:
                    Tools.makeToast(EmergencyPickupActivity.this, getString(R.string.pagingNoData));
                    break;

                case NEW_DATA:
                    if (adapter != null) {
                        listView.setAdapter(adapter);
                    }
                    break;

                case NO_INTERNET:
                    Tools.makeToast(EmergencyPickupActivity.this, getString(R.string.noInternetConnection));
                    break;

            }
        }
    }
}
