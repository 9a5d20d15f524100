/*
 * Lets the user search PGO records by address, name, type, group, inventory dates, distance and
 * tag state, or pick one out by RFID tag, NFC tag, QR code or barcode, and then opens a list
 * screen with the matches. Every search splits on whether a Task came in the launch intent. With a
 * task, a Serializable LocalPGOLoader holding the selection is passed to PGOListActivity for a
 * local database query. Without one, a GetPGORequest goes through checkPGOFilter to
 * CheckPGOFilterTask, which calls the SOAP service off the UI thread and opens PGOListActivity or
 * LoadListActivity when data comes back. The built-in transceiver, the external RFID controller,
 * the RFIDScanner handler, the hidden-input barcode task, NFC foreground dispatch and the QR
 * activity result all feed that same split, and form values are saved to preferences on pause and
 * restored on create unless the clear button has turned saving off.
 */
package pl.ralririo.pgo.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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
import android.location.Location;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jb.smartkit.smartdatabase.database.Select;
import com.ralvivan.function.openapi.unstable.StLf;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.models.Address;
import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.PGOFilter;
import pl.ralririo.pgo.models.PGOFilterAdvanced;
import pl.ralririo.pgo.models.PGOFilterDistance;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.models.databasemodels.PGOTask;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.qr.QR;
import pl.ralririo.pgo.requests.GetPGORequest;
import pl.ralririo.pgo.results.PGOGetResult;
import pl.ralririo.pgo.rfid.RFIDResult;
import pl.ralririo.pgo.rfid.RFIDScanner;
import pl.ralririo.pgo.rfid2.ExternalRfidController;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.utils.Parser;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

/**
 * The task field decides, in every handler below, between a local query over the task's PGOs and a
 * server request; views, scanners and progress dialogs are wired once in setupControls.
 */
public class PGOFilterActivity extends BaseActivity {

    EditText etName;
    /**
     * Filled by setupDictionaryAdapter with the PGO types plus a blank first row; its item ids are
     * the types' item_id values, and -1 on the blank row means no type filter.
     */
    Spinner etType;

    /**
     * startBarCodeScanner empties and focuses this input, and BarCodeScanTask then waits for text
     * to appear in it and takes that text as the scanned code.
     */
    EditText etHiddenInput = null;

    TextView tvGroup = null;
    /**
     * Used only when no task is given; its adapter is built lazily on first touch, or at once by
     * loadValues when a group was saved.
     */
    Spinner spGroup = null;
    Spinner spAdditional = null;
    /**
     * Sent to the server as the full address in every request; the city, street and house fields
     * below go into the server request only when swToggle is on, while the local query always uses
     * them.
     */
    EditText etAddress = null;
    EditText etCity = null;
    EditText etZip = null;
    EditText etStreet = null;
    EditText etHouse = null;

    /**
     * Each distance and date check box enables its paired field, and unchecking clears that field;
     * a box left checked with an empty field stops the search with a toast.
     */
    CheckBox cbDistance = null;
    EditText etDistance = null;

    CheckBox cbNoCode = null;

    CheckBox cbBefore = null;
    private ImageButton ibSettings;
    TextView tvBefore = null;
    CheckBox cbAfter = null;
    TextView tvAfter = null;
    EditText etBinNr = null;
    CheckBox cbUnapproved = null;

    Button btnQR = null;
    Button btnGetPGO = null;
    Button btnCancel = null;
    Button btnClear = null;

    /**
     * Shows or hides vLayoutToggle and, for server requests, decides whether city, street and
     * house are put into the address.
     */
    Switch swToggle = null;
    LinearLayout vLayoutToggle = null;

    DatabaseManager dbManager = null;
    Preferences prefs = null;
    QR qr = null;

    /**
     * Created from the beep resource in onCreate and started on each handled scan in the
     * transceiver callback and in scanResultHandler.
     */
    MediaPlayer mp;

    /**
     * Created lazily by setupRFIDController with the application context and prepared to post its
     * results to scanResultHandler; released in onDestroy.
     */
    RFIDScanner rfidController = null;
    /**
     * Built in setupControls with a callback that routes each found tag, and closed together with
     * its sound manager in onStop.
     */
    ExternalRfidController externalRfidController = null;

    /**
     * At most one of each task is live: starting a new barcode task or filter check first cancels
     * the previous one if it is still pending or running.
     */
    BarCodeScanTask barCodeScanTask = null;
    CheckPGOFilterTask checkPGOFilterTask = null;

    /**
     * scanningDialog covers any active scan and closing it stops the scanners;
     * checkingFilterDialog covers the server check in CheckPGOFilterTask.
     */
    ProgressDialog scanningDialog = null;
    ProgressDialog checkingFilterDialog = null;

    PGOFilterAdvanced filter = null;
    /**
     * Read from the "selected_task" extra in onCreate; when non-null, scans and searches query
     * that task's PGOs locally through LocalPGOLoader instead of calling the server.
     */
    private Task task;

    /**
     * Set to false only by the clear button, so that the finish it performs does not make onPause
     * write the fields straight back to preferences.
     */
    boolean saveValuesOnPause = true;

    /**
     * Transceiver handle obtained once per activity instance; onUiBtnStart initialises it, and
     * onUiBtnUninit releases it after a tag and again in onDestroy.
     */
    StLf.TransceiverModelD modelD=StLf.getInstanceAs(StLf.TransceiverModel.TransceiverModelD).getTransceiverAs(StLf.TransceiverModelD.class);
    /**
     * Tries the built-in transceiver first; when init() returns false or any step throws, it
     * starts externalRfidController instead, unless that is already running. On success it
     * registers a listener whose handler beeps, normalises the tag id, routes it like every other
     * scan and then uninitialises the transceiver.
     */
    protected void onUiBtnStart() {
        try {

            if (!modelD.init()) {
                if(!externalRfidController.isRunning())
                    externalRfidController.start();
                return;
            }

            // Blocks the calling thread for 100 ms between init and registering the tag listener.
            SystemClock.sleep(100);
            modelD.setTagListener(new StLf.TransceiverModelD.TagInfoListener() {
                @Override
                public void onNewTag(final StLf.TransceiverModelD.TagInfo taginfo) {
                    // The listener's work is posted to the UI thread because it starts activities
                    // and, through checkPGOFilter, executes an AsyncTask, which must be started
                    // from the main thread.
                    PGOFilterActivity.this.runOnUiThread(() -> {

                        mp.start();
// this will be invoked on ui thread.
                        String uidStr = "";
                        long taggId = taginfo.getFirst64BitsAsLong();
                        long uid = taginfo.uid();
                        uidStr = Long.toHexString(taginfo.getFirst64BitsAsLong());
                        int len = uidStr.length();
                        // When the first 64 bits equal the full uid and the hex text has 7 or 8
                        // digits, it is left-padded with a fixed prefix to 14 digits: uid
                        // 0x1A2B3C4D gives "1a2b3c4d" and becomes "4000001a2b3c4d", while a
                        // 7-digit "a2b3c4d" becomes "4000000a2b3c4d". Any other length is used
                        // unchanged.
                        if (taggId == uid && (len == 8 || len == 7)) {
                            if (len == 8) uidStr = "400000" + uidStr;
                            else if (len == 7) uidStr = "4000000" + uidStr;
                        }
                        // The loader is not executed here; it travels with the task as an intent
                        // extra, and FLAG_ACTIVITY_CLEAR_TOP closes the activities above an
                        // existing PGOListActivity instead of stacking a second one on them.
                        if (task != null) {

                            // A scan selects by tag only, so the loader is built without distance
                            // filtering or a location.
                            LocalPGOLoader loader = new LocalPGOLoader(false, null, 0);
                            loader.setSelectForRFID(uidStr);
                            Intent intent = new Intent(PGOFilterActivity.this, PGOListActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("selected_task", task);
                            intent.putExtra("selected_task_pgos", loader);
                            startActivity(intent);
                        } else {
                            // A server lookup by tag sends a filter holding only the rfid value.
                            final GetPGORequest request = new GetPGORequest();
                            request.pgo_filter = new PGOFilter();
                            request.pgo_filter.rfid = uidStr;
                            checkPGOFilter(request);
                        }

                        // Uninitialises after the handled tag, so another read needs a new call to
                        // onUiBtnStart.
                        onUiBtnUninit();

                    });
                }
            });
        } catch (Exception e) {
            // Any exception while setting up the transceiver falls back to the external RFID
            // controller.
            if (!externalRfidController.isRunning()) externalRfidController.start();
        }
    }

    /**
     * Called after each handled tag and from onDestroy.
     */
    protected void onUiBtnUninit() {
        modelD.uninit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pgo_filter);
        Tools.updateTheme(this);
        mp =MediaPlayer.create(this,R.raw.beep);
        dbManager = new DatabaseManager(this);
        prefs = new Preferences(this);
        qr = new QR(PGOFilterActivity.this, null, null);
        if (getIntent() != null) {
            Serializable task = getIntent().getSerializableExtra("selected_task");
            if (task != null) {
                this.task = (Task) task;
            }
        }
        // getDefaultAdapter returns null on devices without NFC, which is why onResume and onPause
        // check it.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // From Android 12 a PendingIntent must declare its mutability; foreground dispatch needs
        // FLAG_MUTABLE so the system can add the tag extras to the intent it delivers.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.S)
        {
            // FLAG_ACTIVITY_SINGLE_TOP makes the dispatched tag intent reach this instance through
            // onNewIntent rather than starting another copy.
            mPendingIntent = PendingIntent.getActivity(this,  0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        }
        else {
            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
        setupControls();
    }
    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    @Override
    public void onResume() {
        super.onResume();
        // Dispatch is enabled here and disabled in onPause because it may only be active while the
        // activity is in the foreground; null filters and tech lists mean every tag type is
        // delivered.
        if(mNfcAdapter != null) {
// Make sure this is the only activity responding to all NFC intents
            mNfcAdapter.enableForegroundDispatch( this, mPendingIntent, null, null );
            boolean enabled = mNfcAdapter.isNdefPushEnabled();
        }

    }

    /**
     * Chooses among the three RFID sources: when Build.MANUFACTURER and Build.MODEL both equal the
     * literal checked below, ignoring case, the built-in transceiver is used; otherwise tmp true
     * starts the external controller and tmp false starts RFIDScanner with its progress dialog.
     * PGOFilterCodeDialog passes true when the device is not a collector.
     */
    final void startRFIDScanner(boolean tmp)
    {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if(manufacturer.equalsIgnoreCase("PAD")&&model.equalsIgnoreCase("PAD"))
        {
            onUiBtnStart();
        }
        else
        {
            if(tmp)
            {
                if(!externalRfidController.isRunning())externalRfidController.start();
            }
            else
            {
                startRFIDScanner();
            }
        }
    }
    /**
     * Wires views, adapters, scanners and listeners; the order matters because loadValues needs
     * the additional-filter adapter already set and runs before the check-box listeners exist.
     */
    private void setupControls() {
        etHiddenInput = findViewById(R.id.activity_load_pgo_hidden_input);
        tvGroup = findViewById(R.id.group);
        spGroup = findViewById(R.id.activity_load_pgo_group_spinner);
        spAdditional = findViewById(R.id.activity_load_pgo_additionals_spinner);
        etAddress = findViewById(R.id.activity_load_pgo_full_address);
        etCity = findViewById(R.id.activity_load_pgo_city);
        etZip = findViewById(R.id.activity_load_pgo_zip);
        etStreet = findViewById(R.id.activity_load_pgo_street);
        etHouse = findViewById(R.id.activity_load_pgo_house);
        cbDistance = findViewById(R.id.activity_load_pgo_distance_check_box);
        etDistance = findViewById(R.id.activity_load_pgo_distance_edit_text);
        cbNoCode = findViewById(R.id.activity_load_pgo_noCode_check_box);
        cbBefore = findViewById(R.id.activity_load_pgo_before_check_box);
        tvBefore = findViewById(R.id.activity_load_pgo_before_spinner);
        cbAfter = findViewById(R.id.activity_load_pgo_after_check_box);
        tvAfter = findViewById(R.id.activity_load_pgo_after_spinner);
        cbUnapproved = findViewById(R.id.activity_load_pgo_notConfirmed_check_box);
        btnQR = findViewById(R.id.activity_load_pgo_qr_btn);
        btnGetPGO = findViewById(R.id.activity_load_pgo_download_pgo_button);
        btnCancel = findViewById(R.id.activity_load_pgo_cancel_button);
        btnClear = findViewById(R.id.activity_pgo_filter_clear_filters);
        swToggle = findViewById(R.id.activity_load_pgo_toggle);
        vLayoutToggle = findViewById(R.id.activity_load_pgo_toggle_layout);
        etName = findViewById(R.id.pgo_name);
        etType = findViewById(R.id.pgo_type);
        etBinNr = findViewById(R.id.et_bin_nr);
        ibSettings = findViewById(R.id.ib_settings);
        ibSettings.setOnClickListener(v -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        });
        // Built before loadValues; the type spinner is not saved or restored from preferences.
        setupDictionaryAdapter();
        // Receives each tag string found by the external controller and routes it like the other
        // scanners: to the local loader when a task is set, otherwise to the server with only rfid
        // filled.
        externalRfidController = new ExternalRfidController(this, onFoundListener -> {
            if (task != null) {

                LocalPGOLoader loader = new LocalPGOLoader(false, null, 0);
                loader.setSelectForRFID(onFoundListener);
                Intent intent = new Intent(this, PGOListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("selected_task", task);
                intent.putExtra("selected_task_pgos", loader);
                startActivity(intent);
            } else {
                final GetPGORequest request = new GetPGORequest();
                request.pgo_filter = new PGOFilter();
                request.pgo_filter.rfid = onFoundListener;
                checkPGOFilter(request);
            }
            return false;
        }, true);
        // Paired with unloadSoundManager in onStop.
        externalRfidController.loadSoundManager();
        scanningDialog = new ProgressDialog(this);
        scanningDialog.setCancelable(true);
        scanningDialog.setMessage(getString(R.string.startScanning));
        // Dismissing or cancelling stops both the barcode task and RFIDScanner, so any close of
        // this dialog, including the dismiss in BarCodeScanTask.onPostExecute, ends every running
        // scan.
        scanningDialog.setOnDismissListener(dialog -> stopAllScanners());
        scanningDialog.setOnCancelListener(dialog -> stopAllScanners());
        // Keys pressed while the dialog has focus are forwarded to onKeyDownEvent so the F-key
        // scan shortcuts keep working; returning false leaves the event to the dialog's default
        // handling.
        scanningDialog.setOnKeyListener((dialog, keyCode, event) -> {
            onKeyDownEvent(keyCode, event);
            return false;
        });

        // Kept for the dropdown rows below, which take their text from it by position.
        final String[] items = getResources().getStringArray(R.array.additionals_spinner);

        // Position 0 of this spinner means no tag filter: server requests send rfit_type only for
        // positions above 0, and LocalPGOLoader maps positions 1 to 4 to joins on the tag columns.
        ArrayAdapter<String> additionalsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.additionals_spinner)) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = convertView;

                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                }

                TextView tv = v.findViewById(android.R.id.text1);
                // Dropdown rows use 20sp text coloured from the APP_THEME setting: theme 0 gets
                // white text and any other value black. The group and type spinners repeat this.
                tv.setTextSize(20f);
                tv.setText(items[position]);

                Preferences prefs = new Preferences(PGOFilterActivity.this);
                int theme = prefs.getSettingAsInt(Preferences.SettingsKey.APP_THEME);
                if (theme == 0) {
                    tv.setTextColor(Color.WHITE);
                } else {
                    tv.setTextColor(Color.BLACK);
                }

                return v;
            }
        };
        spAdditional.setAdapter(additionalsAdapter);

        // Shown by CheckPGOFilterTask.onPreExecute and dismissed in its onPostExecute or
        // onCancelled.
        checkingFilterDialog = new ProgressDialog(this);
        checkingFilterDialog.setCancelable(true);
        checkingFilterDialog.setMessage(getString(R.string.checkingPGOFilter));

        // Restores the last form before the check-box listeners below are attached, so setChecked
        // here triggers none of them; the setEnabled calls after each listener bring the paired
        // fields into line instead.
        loadValues();

        // Without a task the group spinner fills itself on first touch; with a task it is hidden,
        // as the local query has no group condition.
        if (task == null) {
            spGroup.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    boolean handleTouch = false;
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // The adapter may already exist when loadValues restored a saved group, in
                        // which case the touch is left to the spinner.
                        if (spGroup.getAdapter() == null) {

                            // If the groups dictionary was never downloaded, the touch is consumed
                            // so the empty spinner does not open, and a toast explains why; the
                            // next touch checks again.
                            boolean dictionariesLoaded = prefs.getBoolean("dictionary_groups_downloaded");
                            if (dictionariesLoaded) {
                                setupGroupsAdapter();
                            } else {
                                String message = getString(R.string.dictionaryGroupsNotDownloaded);
                                handleTouch = true;
                                Tools.makeToast(PGOFilterActivity.this, message, true);
                            }
                        }
                    }
                    return handleTouch;
                }
            });
        } else {
            spGroup.setVisibility(View.GONE);
            tvGroup.setVisibility(View.GONE);
        }

        // Clearing the text on uncheck also keeps saveValues from storing a distance.
        cbDistance.setOnCheckedChangeListener((buttonView, isChecked) -> {
            etDistance.setEnabled(isChecked);
            if (!isChecked) {
                etDistance.setText("");
            }
        });
        etDistance.setEnabled(cbDistance.isChecked());

        cbBefore.setOnCheckedChangeListener((buttonView, isChecked) -> {
            tvBefore.setEnabled(isChecked);
            if (!isChecked) {
                tvBefore.setText("");
            }
        });
        tvBefore.setEnabled(cbBefore.isChecked());

        cbAfter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            tvAfter.setEnabled(isChecked);
            if (!isChecked) {
                tvAfter.setText("");
            }
        });
        tvAfter.setEnabled(cbAfter.isChecked());

        // Both date fields open the same picker, which writes into whichever field was clicked.
        tvBefore.setOnClickListener(v -> getDatepicker(v));
        tvAfter.setOnClickListener(v -> getDatepicker(v));

        // The dialog calls back into startRFIDScanner(boolean), into cameraOk and
        // qr.openQRActivity, or into onLaserScanResult, depending on the user's choice.
        btnQR.setOnClickListener(v -> new PGOFilterCodeDialog(PGOFilterActivity.this, PGOFilterActivity.this).show());

        // Stored values are erased and the activity restarts with the same intent, keeping any
        // task, so the new instance's loadValues finds nothing and shows an empty form.
        btnClear.setOnClickListener(v -> {
            saveValuesOnPause = false;
            clearValues();
            finish();
            startActivity(getIntent());
        });

        btnCancel.setOnClickListener(v -> finish());

        // Reads and checks the form in this order: group, distance, after date, before date, type
        // and location; any failed check shows a toast and returns without searching. The
        // collected values then go to the local loader when a task is set, or into a server
        // request.
        btnGetPGO.setOnClickListener(v -> {
            Integer groupId = null;
            if (spGroup.getAdapter() != null) {
                // The request uses the row's item_id, while saveValues stores the adapter's row
                // id, the _id column, which setupGroupsAdapter uses later to put that row first.
                Cursor cursor = (Cursor) spGroup.getAdapter().getItem(spGroup.getSelectedItemPosition());
                int column = cursor.getColumnIndex("item_id");
                groupId = cursor.getInt(column);
            }

            PGOFilterDistance distanceTo = null;

            if (cbDistance.isChecked()) {
                if (TextUtils.isEmpty(etDistance.getText().toString())) {
                    Tools.makeToast(PGOFilterActivity.this, getString(R.string.noDistanceToSpecified));
                    return;
                }
                // Text that is not an int leaves distanceValue null, so the search goes on with no
                // distance filter and no toast: "12a" or "99999999999" both end with distanceTo
                // null.
                Integer distanceValue = null;
                try {
                    distanceValue = Integer.parseInt(etDistance.getText().toString());
                } catch (NumberFormatException e) {

                }
                if (distanceValue != null) {
                    distanceTo = new PGOFilterDistance();
                    distanceTo.value = distanceValue;
                }
            }

            // Each date is kept twice: as text from Parser.toString for the server and as epoch
            // milliseconds for the local query. When Parser.toDate returns null, that bound is
            // left out.
            String inventoriedAfter = null;
            Long inventoried_after_d=null;
            if (cbAfter.isChecked()) {
                if (TextUtils.isEmpty(tvAfter.getText().toString())) {
                    Tools.makeToast(PGOFilterActivity.this, getString(R.string.noAfterDateSpecified));
                    return;
                }
                Date parsedDate = Parser.toDate(tvAfter.getText().toString(), true);
                if (parsedDate != null) {
                    inventoriedAfter = Parser.toString(parsedDate);
                    inventoried_after_d=parsedDate.getTime();
                }
            }

            String inventoriedBefore = null;
            Long inventoried_before_d=null;
            if (cbBefore.isChecked()) {
                if (TextUtils.isEmpty(tvBefore.getText().toString())) {
                    Tools.makeToast(PGOFilterActivity.this, getString(R.string.noBeforeDateSpecified));
                    return;
                }
                Date parsedDate = Parser.toDate(tvBefore.getText().toString(), true);
                if (parsedDate != null) {
                    inventoriedBefore = Parser.toString(parsedDate);
                    inventoried_before_d=parsedDate.getTime();
                }
            }

            // An etType without an adapter reports INVALID_POSITION, so no type filter is set; the
            // blank first row yields item id -1, which also becomes null.
            Long frequencyId = null;
            if (etType.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
                frequencyId = etType.getAdapter().getItemId(etType.getSelectedItemPosition());
                if (frequencyId == -1) frequencyId = null;
            }

            // Read once on the UI thread for the local route and for the check below;
            // CheckPGOFilterTask reads the location again in the background before sending.
            Location currentLocation = Global.getInstance().getGeoLocation().getBestLocation();

            if (currentLocation == null && distanceTo != null) {
                Tools.makeToast(PGOFilterActivity.this, getString(R.string.pagingNoDistanceTo));
                return;
            }
            // Only the server request uses this, as container_number; empty text is sent as null.
            String sBinNr=null;
            if(!TextUtils.isEmpty(etBinNr.getText().toString()))sBinNr = etBinNr.getText().toString();

            if (task != null) {
                String city = etCity.getText().toString();
                String street = etStreet.getText().toString();
                String name = etName.getText().toString();
                String house = etHouse.getText().toString();
                int pos = spAdditional.getSelectedItemPosition();

                // includeDistance is true only when both a distance and a location exist; the
                // check above already rejects a distance with no location.
                LocalPGOLoader loader = new LocalPGOLoader(distanceTo != null && currentLocation != null, currentLocation, distanceTo != null ? distanceTo.value : 0);
                // The local query always takes city, street, house and name, whatever swToggle
                // shows, and receives the dates as milliseconds.
                loader.setSelectForFilter(city, street, house,name, frequencyId, inventoried_after_d,inventoried_before_d, cbNoCode.isChecked(), cbUnapproved.isChecked(), pos);
                Intent intent = new Intent(this, PGOListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("selected_task", task);
                intent.putExtra("selected_task_pgos", loader);
                startActivity(intent);
            } else {
                // The full address is always set, possibly to an empty string, while name, type
                // and tag filter are added only when given.
                final GetPGORequest request = new GetPGORequest();
                request.pgo_filter = new PGOFilter();
                request.pgo_filter.advanced = new PGOFilterAdvanced();
                request.pgo_filter.advanced.address = new Address();
                request.pgo_filter.advanced.address.full = etAddress.getText().toString();
                request.pgo_filter.advanced.container_number=sBinNr;
                if (swToggle.isChecked()) {
                    request.pgo_filter.advanced.address.city = etCity.getText().toString();
                    request.pgo_filter.advanced.address.street = etStreet.getText().toString();
                    request.pgo_filter.advanced.address.house = etHouse.getText().toString();
                }

                int pos = spAdditional.getSelectedItemPosition();
                if (pos > 0) {
                    request.pgo_filter.advanced.rfit_type = pos;
                }

                String name = etName.getText().toString();
                if (!TextUtils.isEmpty(name)) {
                    request.pgo_filter.advanced.name_filter = name;
                }
                if (frequencyId != null) {
                    request.pgo_filter.advanced.type_filter = frequencyId;
                }
                // Both check boxes are always sent as true or false, while group_id, distance_to
                // and the date strings may be null.
                request.pgo_filter.advanced.containers_without_code = cbNoCode.isChecked();
                request.pgo_filter.advanced.group_id = groupId;
                request.pgo_filter.advanced.distance_to = distanceTo;
                request.pgo_filter.advanced.inventoried_after = inventoriedAfter;
                request.pgo_filter.advanced.inventoried_before = inventoriedBefore;
                request.pgo_filter.advanced.unapproved = cbUnapproved.isChecked();
                checkPGOFilter(request);
            }
        });

        swToggle.setOnCheckedChangeListener((buttonView, isChecked) -> vLayoutToggle.setVisibility(isChecked ? View.VISIBLE : View.GONE));
    }

    /**
     * Checks both the camera feature flag and that the camera can really be opened; an exception
     * from Camera.open, such as when the camera is in use, gives false. The probe camera is
     * released in finally so the QR screen can open it next.
     */
    final boolean cameraOk() {
        PackageManager packageManager = this.getPackageManager();
        boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);//android.hardware.camera
        if (hasCamera) {
            Camera camera = null;
            try {
                camera = Camera.open();
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                if (camera != null) {
                    camera.release();
                }
            }
        } else {
            return false;
        }
    }

    /**
     * A non-empty saved date also checks its box, a saved distance above 0 checks the distance
     * box, and a saved group id above 0 builds the group adapter with that row first. Text fields
     * keep their layout default when nothing was saved.
     */
    private void loadValues() {
        long indexOfGroupAdapter = prefs.getLong("pgo_filter_last_group");
        String address = prefs.getString("pgo_filter_last_address");
        String city = prefs.getString("pgo_filter_last_city");
        String zip = prefs.getString("pgo_filter_last_zip");
        String street = prefs.getString("pgo_filter_last_street");
        String house = prefs.getString("pgo_filter_last_house");
        Boolean isChecked = prefs.getBoolean("pgo_filter_last_containers_without_code");
        Integer distance = prefs.getInteger("pgo_filter_last_distance");
        String beforeDate = prefs.getString("pgo_filter_last_before_date");
        String afterDate = prefs.getString("pgo_filter_last_after_date");
        Boolean isUnapprovedChecked = prefs.getBoolean("pgo_filter_last_unapproved");
        int rfidFilter = prefs.getInteger("pgo_filter_rfid_filter");

        if (!TextUtils.isEmpty(address)) {
            etAddress.setText(address);
        }
        if (!TextUtils.isEmpty(city)) {
            etCity.setText(city);
        }
        if (!TextUtils.isEmpty(zip)) {
            etZip.setText(zip);
        }
        if (!TextUtils.isEmpty(street)) {
            etStreet.setText(street);
        }
        if (!TextUtils.isEmpty(house)) {
            etHouse.setText(house);
        }
        if (!TextUtils.isEmpty(beforeDate)) {
            tvBefore.setText(beforeDate);
            cbBefore.setChecked(true);
        } else {
            cbBefore.setChecked(false);
        }
        if (!TextUtils.isEmpty(afterDate)) {
            tvAfter.setText(afterDate);
            cbAfter.setChecked(true);
        } else {
            cbAfter.setChecked(false);
        }
        if (distance > 0) {
            etDistance.setText(distance.toString());
            cbDistance.setChecked(true);
        } else {
            cbDistance.setChecked(false);
        }
        cbUnapproved.setChecked(isUnapprovedChecked);
        cbNoCode.setChecked(isChecked);

        if (indexOfGroupAdapter > 0) {
            setupGroupsAdapter(indexOfGroupAdapter);
        }
        // Needs the additional-filter adapter set in setupControls before loadValues runs; the
        // saved value is a spinner position, not an id.
        spAdditional.setSelection(rfidFilter);
    }

    /**
     * The same twelve keys saveValues writes, so this removes every stored filter value.
     */
    private void clearValues() {
        prefs.clear(
                "pgo_filter_last_address",
                "pgo_filter_last_after_date",
                "pgo_filter_last_before_date",
                "pgo_filter_last_city",
                "pgo_filter_last_containers_without_code",
                "pgo_filter_last_distance",
                "pgo_filter_last_group",
                "pgo_filter_last_house",
                "pgo_filter_last_street",
                "pgo_filter_last_unapproved",
                "pgo_filter_last_zip",
                "pgo_filter_rfid_filter"
        );
    }

    /**
     * Clearing first means a field that is now empty leaves no old value behind; text fields and
     * the group are written only when they hold a value, while both check boxes and the
     * additional-filter position are always written.
     */
    private void saveValues() {
        clearValues();
        if (!TextUtils.isEmpty(etAddress.getText().toString())) {
            prefs.set("pgo_filter_last_address", etAddress.getText().toString());
        }
        if (!TextUtils.isEmpty(tvAfter.getText().toString())) {
            prefs.set("pgo_filter_last_after_date", tvAfter.getText().toString());
        }
        if (!TextUtils.isEmpty(tvBefore.getText().toString())) {
            prefs.set("pgo_filter_last_before_date", tvBefore.getText().toString());
        }
        if (!TextUtils.isEmpty(etCity.getText().toString())) {
            prefs.set("pgo_filter_last_city", etCity.getText().toString());
        }
        if (!TextUtils.isEmpty(etDistance.getText().toString())) {
            // Text that is not an integer is not saved.
            try {
                prefs.set("pgo_filter_last_distance", Integer.parseInt(etDistance.getText().toString()));
            } catch (NumberFormatException e) {

            }
        }
        if (!TextUtils.isEmpty(etHouse.getText().toString())) {
            prefs.set("pgo_filter_last_house", etHouse.getText().toString());
        }
        if (!TextUtils.isEmpty(etStreet.getText().toString())) {
            prefs.set("pgo_filter_last_street", etStreet.getText().toString());
        }
        if (!TextUtils.isEmpty(etZip.getText().toString())) {
            prefs.set("pgo_filter_last_zip", etZip.getText().toString());
        }
        prefs.set("pgo_filter_last_containers_without_code", cbNoCode.isChecked());
        prefs.set("pgo_filter_last_unapproved", cbUnapproved.isChecked());
        if (spGroup.getAdapter() != null) {
            // getItemId returns the cursor's _id column here, the same id setupGroupsAdapter(long)
            // expects.
            long id = spGroup.getAdapter().getItemId(spGroup.getSelectedItemPosition());
            if (id > 0) {
                prefs.set("pgo_filter_last_group", id);
            }
        }
        prefs.set("pgo_filter_rfid_filter", spAdditional.getSelectedItemPosition());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            qr.onQRCodeFound(intent, this);
            if (task != null) {
                LocalPGOLoader loader = new LocalPGOLoader(false, null, 0);
                loader.setSelectForQR(qr.getLastQRData());
                Intent intent2 = new Intent(this, PGOListActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent2.putExtra("selected_task", task);
                intent2.putExtra("selected_task_pgos", loader);
                startActivity(intent2);
            } else {
                final GetPGORequest request = new GetPGORequest();
                request.pgo_filter = new PGOFilter();
                request.pgo_filter.code = qr.getLastQRData();
                checkPGOFilter(request);
            }
        }
    }

    /**
     * The local route uses the text as given, while the server route strips carriage returns and
     * line feeds first, so "AB12\r\n" is sent as "AB12".
     */
    public void onLaserScanResult(String barcode) {
        if (task != null) {
            LocalPGOLoader loader = new LocalPGOLoader(false, null, 0);
            loader.setSelectForQR(barcode);
            Intent intent2 = new Intent(this, PGOListActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2.putExtra("selected_task", task);
            intent2.putExtra("selected_task_pgos", loader);
            startActivity(intent2);
        } else {
            final GetPGORequest request = new GetPGORequest();
            request.pgo_filter = new PGOFilter();
            String cdata = barcode.replaceAll("(\\r|\\n)", "");
            request.pgo_filter.code = cdata;
            checkPGOFilter(request);
        }
    }

    /**
     * Creates the reader once and prepares it only while it is not prepared, so repeated starts
     * reuse it; its results arrive in scanResultHandler.
     */
    private void setupRFIDController() {
        if (rfidController == null) {
            rfidController = new RFIDScanner(getApplicationContext());
        }
        if (!rfidController.isPrepared()) {
            rfidController.prepare(scanResultHandler, null, null);
        }

    }

    /**
     * Returns true if the reader is already reading or starts now, showing scanningDialog in the
     * latter case; otherwise shows a toast and returns false, which BarCodeScanTask uses to show
     * the dialog itself.
     */
    private boolean startRFIDScanner() {
        setupRFIDController();
        if (rfidController.isReading()) {
            return true;
        }
        if (rfidController.startReader() == RFIDResult.StartReader_Successful) {
            scanningDialog.show();
            return true;
        } else {
            Tools.makeToast(this, getString(R.string.rfidPrepFailed));
            return false;
        }
    }

    /**
     * Cancels any earlier task and empties the hidden input first, so leftover text is not taken
     * as a new scan; nothing starts if the input cannot take focus.
     */
    private void startBarCodeScanner() {
        stopBarCodeScanner();
        etHiddenInput.setText("");
        if (etHiddenInput.requestFocus()) {
            barCodeScanTask = new BarCodeScanTask();
            barCodeScanTask.execute();
        }
    }

    private void stopRFIDScanner() {
        if (rfidController != null) {
            rfidController.stopReader();
        }
    }

    private void stopBarCodeScanner() {
        if (barCodeScanTask != null && (barCodeScanTask.getStatus() == AsyncTask.Status.PENDING || barCodeScanTask.getStatus() == AsyncTask.Status.RUNNING)) {
            // cancel(true) interrupts the worker thread, which ends the polling loop in
            // BarCodeScanTask through its InterruptedException.
            barCodeScanTask.cancel(true);
        }
    }

    private void stopAllScanners() {
        stopBarCodeScanner();
        stopRFIDScanner();
    }

    /**
     * Frees the RFID reader and releases the transceiver before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (rfidController != null) {
            rfidController.destroy();
        }
        onUiBtnUninit();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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

    /**
     * F1 and F2 start RFIDScanner and F5 the barcode wait; F3 and F4 reach this switch but do
     * nothing.
     */
    private void onKeyCodeFunctional(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F2:
                startRFIDScanner();
                break;
            case KeyEvent.KEYCODE_F5:
                startBarCodeScanner();
                break;
            default:
                break;
        }
    }
    private void setupGroupsAdapter() {
        setupGroupsAdapter(0);
    }

    /**
     * Loads the GROUPS rows of the Dictionary table into the group spinner. With a positive id,
     * ORDER BY "_id = N DESC" sorts the row whose _id is N first, since the comparison gives 1 for
     * it and 0 for the rest: id 7 gives "_id = 7 DESC". The spinner selects position 0, so the
     * saved group is shown.
     */
    private void setupGroupsAdapter(long indexOfAdapterToDisplayFirst) {
        // Does nothing while the spinner is hidden, which is the case whenever a task was given.
        if (spGroup.getVisibility() == View.GONE) return;
        String tableName = "Dictionary";
        String[] fields = new String[]{"_id", "item_id", "dictionary_id", "value"};
        String where = String.format("%s = %s", "dictionary_id", Dictionary.Type.GROUPS);
        String orderBy = null;
        if (indexOfAdapterToDisplayFirst > 0) {
            orderBy = "_id = " + indexOfAdapterToDisplayFirst + " DESC";
        }
        final Cursor cursor = dbManager.query(tableName, fields, where, null, orderBy);

        // With no rows no adapter is set, so the next touch on the spinner tries again after the
        // toast.
        if (cursor.getCount() > 0) {
            String[] columns = new String[]{"value"};
            int[] to = new int[]{android.R.id.text1};

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursor, columns, to) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;

                    if (v == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                    }

                    TextView tv = v.findViewById(android.R.id.text1);
                    tv.setTextSize(20f);
                    // The shared cursor is moved to the row first because the dropdown view reads
                    // the value straight from it.
                    cursor.moveToPosition(position);

                    int column = cursor.getColumnIndex("value");
                    tv.setText(cursor.getString(column));

                    Preferences prefs = new Preferences(PGOFilterActivity.this);
                    int theme = prefs.getSettingAsInt(Preferences.SettingsKey.APP_THEME);
                    if (theme == 0) {
                        tv.setTextColor(Color.WHITE);
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }

                    return v;
                }
            };

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spGroup.setAdapter(adapter);
        } else {
            Tools.makeToast(this, getString(R.string.noData), true);
        }
    }

    /**
     * Waits off the UI thread, checking every millisecond, until the hidden input holds text or
     * the task is cancelled, then hands the text to scanResultHandler as message 2. onPreExecute
     * also tries to start the RFID reader, so either source can finish the scan, and
     * scanningDialog is shown in both cases.
     */
    private class BarCodeScanTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            if (!startRFIDScanner()) {
                scanningDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;
            while (TextUtils.isEmpty(etHiddenInput.getText().toString()) && !isCancelled()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // After cancel(true) interrupts the sleep the task counts as cancelled, so
                    // AsyncTask calls onCancelled and this null never reaches onPostExecute.
                    return result;
                }
            }
            result = etHiddenInput.getText().toString();
            return result;
        }

        @Override
        protected void onPostExecute(String barcode) {
            // Empty text sends no message, but the dialog is dismissed either way, and its dismiss
            // listener then stops both scanners, the RFID reader included.
            if (!TextUtils.isEmpty(barcode)) {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = barcode;
                scanResultHandler.sendMessage(msg);
            }
            scanningDialog.dismiss();
        }
    }
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and handles messages on the UI thread. Message 1 is handled as an RFID value and
     * message 2, which BarCodeScanTask sends, as a code; other values are ignored.
     */
    private Handler scanResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                if (msg.what == 1 || msg.what == 2) {
                    if (scanningDialog != null) {
                        scanningDialog.dismiss();
                        mp.start();
                        // The local route turns a null payload into an empty string, while the
                        // server route passes it on as it is.
                        if (task != null) {

                            LocalPGOLoader loader = new LocalPGOLoader(false, null, 0);
                            if (msg.what == 1) {
                                loader.setSelectForRFID(msg.obj != null ? msg.obj.toString() : "");
                            }
                            if (msg.what == 2) {
                                loader.setSelectForQR(msg.obj != null ? msg.obj.toString() : "");
                            }
                            Intent intent = new Intent(PGOFilterActivity.this, PGOListActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("selected_task", task);
                            intent.putExtra("selected_task_pgos", loader);
                            startActivity(intent);
                        } else {
                            final GetPGORequest request = new GetPGORequest();
                            request.pgo_filter = new PGOFilter();
                            if (msg.what == 1) {
                                request.pgo_filter.rfid = (String) msg.obj;
                            }
                            if (msg.what == 2) {
                                request.pgo_filter.code = (String) msg.obj;
                            }
                            checkPGOFilter(request);
                        }
                    }
                }
            }
        }
    };
    /**
     * The target view is held in a static field rather than in fragment arguments, so the picker
     * writes into whichever date field opened it last.
     */
    private void getDatepicker(View bindView) {
        DatePickerFragment.bindView = bindView;
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Values are saved on every pause, so a later onCreate restores the same form.
        if (saveValuesOnPause) {
            saveValues();
        }
        if(mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(this);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        /**
         * This method gets called, when a new Intent gets associated with the current activity instance.
         * Instead of creating a new activity, onNewIntent will be called.
         *
         * In our case this method gets called, when the user attaches a Tag to the device.
         */
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        resolveIntent(intent);

    }
    /**
     * Called from onNewIntent for each tag delivered by foreground dispatch; the resulting id is
     * matched locally as an RFID value or sent as pgo_filter.rfid.
     */
    void resolveIntent(Intent intent) {
        // Takes the tag ID bytes as hex, e.g. {0x0A,0xFF} gives "0a:ff", then "0aff", then 2815.
        // Tools.toHEX then formats that value; IDs of any length are read as unsigned values.
        byte[] myTag = ((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)).getId();
        String tagId=new String();


        if(myTag!=null) {
            for (byte b :myTag) {
                String st= String.format("%02X", b);
            }
            for (byte b :myTag) {
                // The & 0xFF turns the signed byte into 0 to 255, so byte 0xFF becomes "ff" rather
                // than "ffffffff", and a one-digit result gets a leading zero.
                String st= Integer.toHexString(b & 0xFF);
                if(st.length()==1)st="0"+st;
                tagId += st+":";
            }
            if(tagId!=null) {
                // Drops the colon added after the last byte.
                tagId = tagId.substring(0, tagId.length() - 1);
            }
            tagId = tagId.replace(":",String.valueOf(""));
            BigInteger ltmp=new BigInteger(tagId, 16);

            // String.valueOf gives the decimal text of the value, so the 2815 of the example
            // reaches Tools.toHEX as "2815".
            tagId = Tools.toHEX(String.valueOf(ltmp));
            if (task != null) {

                LocalPGOLoader loader = new LocalPGOLoader(false, null, 0);
                loader.setSelectForRFID(tagId);
                Intent intent2 = new Intent(this, PGOListActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent2.putExtra("selected_task", task);
                intent2.putExtra("selected_task_pgos", loader);
                startActivity(intent2);
            } else {
                final GetPGORequest request = new GetPGORequest();
                request.pgo_filter = new PGOFilter();
                request.pgo_filter.rfid = tagId;
                checkPGOFilter(request);
            }
        }

    }

    @Override
    protected void onStop() {
        if(externalRfidController!=null){
            externalRfidController.close();
            externalRfidController.unloadSoundManager();
        }
        super.onStop();
    }

    /**
     * Cancels an unfinished earlier check so that only the newest request's result is acted on;
     * each call starts a fresh task, since an AsyncTask runs only once.
     */
    private void checkPGOFilter(GetPGORequest request) {
        if (checkPGOFilterTask != null && (checkPGOFilterTask.getStatus() == AsyncTask.Status.PENDING || checkPGOFilterTask.getStatus() == AsyncTask.Status.RUNNING)) {
            checkPGOFilterTask.cancel(true);
        }

        checkPGOFilterTask = new CheckPGOFilterTask();
        checkPGOFilterTask.execute(request);
    }

    /**
     * Builds the type spinner from the PGO_TYPE rows of the Dictionary table with a blank row put
     * in front through a MergeCursor. With no rows no adapter is set, so the type filter stays
     * off.
     */
    private void setupDictionaryAdapter() {
        String tableName = "Dictionary";
        String[] fields = new String[]{"_id", "item_id", "dictionary_id", "value"};
        String where = String.format("%s = %s", "dictionary_id", Dictionary.Type.PGO_TYPE);
        Cursor cursor = dbManager.query(tableName, fields, where, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String[] columns = new String[]{"value"};
            int[] to = new int[]{android.R.id.text1};

            // blank first row lets the type stay unselected (id -1)
            MatrixCursor emptyRowCursor = new MatrixCursor(fields);
            emptyRowCursor.addRow(new String[]{"-1", "-1", "-1", " "});
            final Cursor extendedCursor = new MergeCursor(new Cursor[]{emptyRowCursor, cursor});

            // getItemId is overridden so that ids are the type's item_id, which PGOs carry as their
            // type, and the blank row reads -1.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, extendedCursor, columns, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
                @Override
                public long getItemId(int position) {
                    extendedCursor.moveToPosition(position);
                    return extendedCursor.getLong(extendedCursor.getColumnIndex("item_id"));
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;

                    if (v == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                    }

                    TextView tv = v.findViewById(android.R.id.text1);
                    tv.setTextSize(20f);
                    extendedCursor.moveToPosition(position);

                    int column = extendedCursor.getColumnIndex("value");
                    tv.setText(extendedCursor.getString(column));

                    Preferences prefs = new Preferences(PGOFilterActivity.this);
                    int theme = prefs.getSettingAsInt(Preferences.SettingsKey.APP_THEME);
                    if (theme == 0) {
                        tv.setTextColor(Color.WHITE);
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }

                    return v;
                }
            };

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            etType.setAdapter(adapter);
        }
    }

    /**
     * Holds one local selection as plain fields: a setSelectFor* call stores the inputs and a
     * recreateType, and doInBackground builds the Select from them only when the loader runs with
     * a Task. Since AsyncTask is not Serializable, none of its own state is written; deserialising
     * runs AsyncTask's no-arg constructor, so the copy arriving through an intent is a fresh task
     * that can be executed once.
     */
    public static class LocalPGOLoader extends AsyncTask<Task, Void, List<PGO>> implements Serializable {

        /**
         * Distance is a radius in metres, and coordinates stay 0 when no location is given.
         */
        public LocalPGOLoader(boolean includeDistance, Location currentLocation, float distanceTo) {
            this.includeDistance = includeDistance;
            if (currentLocation != null) {
                this.currentLocationLat = currentLocation.getLatitude();
                this.currentLocationLon = currentLocation.getLongitude();
            }
            this.distanceTo = distanceTo;
        }

        /**
         * The listener gets the loaded list in onPostExecute; OnPGOLoad is Serializable so it can
         * travel with the loader.
         */
        public void setListener(OnPGOLoad listener) {
            this.listener = listener;
        }

        /**
         * Each setter replaces recreateType, so only the last one called decides the query; fields
         * set by earlier calls stay but the query ignores them.
         */
        public void setSelectForResult(String forResult) {
            this.forResult = forResult;
            this.recreateType = 1;
        }

        /**
         * selPos is the additional-filter spinner position and the dates are epoch milliseconds;
         * empty strings and null values add no condition.
         */
        public void setSelectForFilter(String city, String street, String hause, String name, Long frequencyid, Long inventoed_after_d, Long inventoied_before_d, boolean cbNoCode, boolean cbUnapproved, int selPos) {
            this.city = city;
            this.street = street;
            this.house = hause;
            this.name=name;
            this.frequencyId =frequencyid;
            this.inventoried_after_d=inventoed_after_d;
            this.inventoried_before_d=inventoied_before_d;
            this.cbNoCode = cbNoCode;
            this.cbUnapproved = cbUnapproved;
            this.selPos = selPos;
            this.recreateType = 2;
        }

        public void setSelectForQR(String qr) {
            this.qr = qr;
            this.recreateType = 3;
        }

        public void setSelectForRFID(String rfid) {
            this.rfid = rfid;
            this.recreateType = 4;
        }

        /**
         * Non-null only after setSelectForQR.
         */
        public String getCode() {
            return qr;
        }

        private String city;
        private String street;
        private String house;
        private String name;
        private Long frequencyId;
        private String forResult;
        private String rfid;
        private String qr;
        private Long inventoried_after_d;
        private Long inventoried_before_d;
        private boolean cbNoCode;
        private boolean cbUnapproved;
        private OnPGOLoad listener;
        /**
         * 1 result tag, 2 form filter, 3 code, 4 tag; any other value, including the default 0,
         * makes doInBackground return an empty list.
         */
        private int recreateType;
        private int selPos;
        private boolean includeDistance;
        private float distanceTo;
        private double currentLocationLat;
        private double currentLocationLon;

        @SafeVarargs
        @Override
        protected final List<PGO> doInBackground(Task... taskes) {
            Select<PGO> select = recreateSelect(taskes[0], recreateType);
            if (select == null) {
                return new LinkedList<>();
            }
            // In the form query recreateSelect also requires positive latitude and longitude when
            // includeDistance is set, so PGOs with zero coordinates are gone before measuring.
            if (includeDistance) {
                List<PGO> filteredPgos = new LinkedList<>();
                List<PGO> unfilteredPgos = select.findList();
                for (PGO pgo : unfilteredPgos) {
                    float[] dist = new float[1];
                    Location.distanceBetween(pgo.getLatitude(), pgo.getLongitude(), currentLocationLat, currentLocationLon, dist);
                    // Keeps PGOs within distanceTo metres, as the server's distance filter does.
                    if (dist[0] <= distanceTo) {
                        filteredPgos.add(pgo);
                    }
                }
                return filteredPgos;
            } else {
                return select.findList();
            }
        }

        @Override
        protected void onPostExecute(List<PGO> pgos) {
            // qr and rfid are passed along as set, and are null when their setter was not called.
            if (listener != null) {
                listener.onPGOLoad(pgos, qr, rfid);
            }
            super.onPostExecute(pgos);
        }

        // doubles single quotes so a scanned value cannot break out of the SQL literal
        private static String escapeSql(String value) {
            return value == null ? null : value.replace("'", "''");
        }

        /**
         * Every case starts from PGOTask.getPGOForTask(task); joins with Load are grouped by id
         * and tmp_id so a PGO with several matching loads comes back once.
         */
        private Select<PGO> recreateSelect(Task task, int recreateType) {
            Select<PGO> select = null;
            switch (recreateType) {
                // Matches loads whose rfid_1 or rfid_2 equals the escaped value.
                case 1:
                    String safeForResult = escapeSql(forResult);
                    select = PGOTask.getPGOForTask(task);
                    select = select.join(
                            Select.select(Load.class).where(String.format("%s = '%s' OR ptr2.%s = '%s'", "rfid_1", safeForResult, "rfid_2", safeForResult)),
                            "LD").groupBy("id", "tmp_id");
                    break;
                case 2:
                    // Each non-empty text field adds a LIKE condition on its column, and each set
                    // value an equality or a bound.
                    select = PGOTask.getPGOForTask(task);
                    if (!TextUtils.isEmpty(city)) {
                        select.whereLike("a_city", city);
                    }
                    if (!TextUtils.isEmpty(street)) {
                        select.whereLike("a_street", street);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        select.whereLike("name", name);
                    }
                    if (!TextUtils.isEmpty(house)) {
                        select.whereLike("a_house", house);
                    }
                    if (frequencyId != null) {
                        select.whereEqual("type", frequencyId);
                    }
                    // Both bounds are inclusive and compare inventory_date with epoch milliseconds
                    // from the date fields.
                    if (inventoried_after_d!= null) {
                        select.whereGraterOrEqual("inventory_date", inventoried_after_d);
                    }
                    if (inventoried_before_d!= null) {
                        select.whereLessOrEqual("inventory_date", inventoried_before_d);
                    }
                    if (cbNoCode) {
                        select.whereEqual("loads_with_code", 0);
                    }
                    // The unapproved box keeps PGOs whose id is 0 or less.
                    if (cbUnapproved) {
                        select.whereLessOrEqual("id", 0);
                    }
                    // Tag filter by spinner position: 1 needs a load with neither tag, 2 and 3 a
                    // load with at least one, 4 a load with both; 0 adds no join. A load with only
                    // rfid_1 set matches positions 2 and 3 but not 1 or 4.
                    switch (selPos) {
                        case 1: //NO_TAGS_ATTACHED
                            select.join(
                                    Select.select(Load.class).where("rfid_1 IS NULL").where("rfid_2 IS NULL"),
                                    "LD").groupBy("id", "tmp_id");
                            break;
                        case 2:
                            select.join(
                                    Select.select(Load.class).where(String.format("%s IS NOT NULL OR ptr2.%s IS NOT NULL", "rfid_1", "rfid_2")),
                                    "LD").groupBy("id", "tmp_id");
                            break;
                        case 3: //ANY_TAG_ATTACHED
                            select.join(
                                    Select.select(Load.class).where(String.format("%s IS NOT NULL OR ptr2.%s IS NOT NULL", "rfid_1", "rfid_2")),
                                    "LD").groupBy("id", "tmp_id");
                            break;
                        case 4: //BOTH_TAGS_ATTACHED
                            select.join(
                                    Select.select(Load.class).where("rfid_1 IS NOT NULL").where("rfid_2 IS NOT NULL"),
                                    "LD").groupBy("id", "tmp_id");
                            break;
                        default:

                            break;
                    }
                    if (includeDistance) {
                        select.whereGrater("longitude", 0);
                        select.whereGrater("latitude", 0);
                    }
                    break;
                // Matches loads whose code is LIKE the scanned text.
                case 3:
                    select = PGOTask.getPGOForTask(task);
                    select = select.join(
                            Select.select(Load.class).whereLike("code", qr),
                            "LD").groupBy("id", "tmp_id");
                    break;
                // The escaped tag is compared with rfid_1, rfid_2 and also code, so a value stored
                // as a load code is found too.
                case 4:
                    String safeRfid = escapeSql(rfid);
                    select = PGOTask.getPGOForTask(task);
                    select = select.join(
                            Select.select(Load.class).where(String.format("%s = '%s' OR ptr2.%s = '%s' OR ptr2.%s = '%s'", "rfid_1", safeRfid, "rfid_2", safeRfid, "code", safeRfid)),
                            "LD").groupBy("id", "tmp_id");
                    break;
                default:

                    break;
            }
            return select;
        }
    }

    /**
     * Sends one GetPGORequest to the SOAP service and maps the outcome to a result code, which
     * onPostExecute turns into navigation, a dialog or a toast. The request and result are kept in
     * fields for onPostExecute.
     */
    private class CheckPGOFilterTask extends AsyncTask<GetPGORequest, Void, Integer> {
        private final int BAD_RESULT = 0;
        private final int NO_DATA_FOR_THIS_FILTER = 1;
        private final int NEW_DATA = 2;
        private final int NO_GPS = 3;
        private final int NO_INTERNET = 4;
        GetPGORequest request = null;
        PGOGetResult result = null;

        @Override
        protected void onPreExecute() {
            checkingFilterDialog.show();
        }

        @Override
        protected Integer doInBackground(GetPGORequest... params) {
            // Cancellation is checked between steps so a superseded check stops before the network
            // call where it can.
            if (isCancelled()) {
                return null;
            }
            this.request = params[0];
            // Every check asks for the first page, with the page size from the PGO_LIST_PAGE_SIZE
            // setting, and carries the stored user uid.
            this.request.page_number = 0;
            this.request.records_per_page = prefs.getSettingAsInt(Preferences.SettingsKey.PGO_LIST_PAGE_SIZE);
            this.request.uid = prefs.getString("user_uid");
            if (isCancelled()) {
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            Location location = Global.getInstance().getGeoLocation().getBestLocation();
            if (isCancelled()) {
                return null;
            }
            // A distance filter needs the current coordinates filled in here; with no location the
            // check ends with NO_GPS before any call.
            if (this.request.pgo_filter != null && this.request.pgo_filter.advanced != null && this.request.pgo_filter.advanced.distance_to != null) {
                if (isCancelled()) {
                    return null;
                }
                if (location == null) {
                    return NO_GPS;
                }
                this.request.pgo_filter.advanced.distance_to.lat = location.getLatitude();
                this.request.pgo_filter.advanced.distance_to.lon = location.getLongitude();
            }
            if (isCancelled()) {
                return null;
            }
            // Without a connection the request is not sent and NO_INTERNET is returned.
            boolean connected = Tools.isConnected(PGOFilterActivity.this);
            if (connected) {
                SoapManager soapManager = new SoapManager(PGOFilterActivity.this);
                result = soapManager.invokeSoapMethod(this.request, this);
                if (isCancelled()) {
                    return null;
                }
                if (result == null) {
                    return BAD_RESULT;
                }
                // A zero or missing record count, a zero or missing page count, or an empty list
                // each count as no data: a result with total_records 5 but an empty pgo_list still
                // gives NO_DATA_FOR_THIS_FILTER.
                if (result.total_records == null || result.total_records == 0) {
                    return NO_DATA_FOR_THIS_FILTER;
                }
                if (result.pages_count == null || result.pages_count == 0) {
                    return NO_DATA_FOR_THIS_FILTER;
                }
                if (result.pgo_list == null || result.pgo_list.size() == 0) {
                    return NO_DATA_FOR_THIS_FILTER;
                }
                return NEW_DATA;
            } else {
                return NO_INTERNET;
            }
        }

        @Override
        protected void onCancelled() {
            checkingFilterDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if (checkingFilterDialog != null && checkingFilterDialog.isShowing()) {
                checkingFilterDialog.dismiss();
            }
            // doInBackground returns null only after isCancelled() was true, and a cancelled task
            // gets onCancelled instead, so this unboxing does not meet null.
            switch (integer) {
                case NO_DATA_FOR_THIS_FILTER:
                    // A tag lookup with no match opens a dialog that must be acknowledged and
                    // shows the tag number; other filters get a toast.
                    if (!StringUtils.isEmpty(request.pgo_filter.rfid)) {
                        AlertDialog dialog;
                        dialog = new AlertDialog.Builder(PGOFilterActivity.this).create();
                        dialog.setTitle(getString(R.string.no_load_for_rfid));
                        dialog.setMessage(getString(R.string.nr_rfid) + " " + request.pgo_filter.rfid);
                        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), (dialog1, which) -> dialog1.dismiss());
                        dialog.setCancelable(false);
                        dialog.show();
                        break;
                    }

                    Tools.makeToast(PGOFilterActivity.this, getString(R.string.pagingBadFilter));
                    break;
                case NEW_DATA:
                    Intent intent = new Intent(PGOFilterActivity.this, PGOListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("pgo_list_activity_get_pgo_request", request);
                    intent.putExtra("pgo_list_activity_pgo_list", result);
                    // With a single PGO and the displaying-results preference equal to the bin
                    // value, LoadListActivity opens on that PGO instead, receiving the scanned
                    // code or tag when present.
                    if (result.pgo_list.size() == 1) {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PGOFilterActivity.this);
                        String value = prefs.getString(getString(R.string.pref_key_displaying_results), "");
                        if (value.equalsIgnoreCase(getString(R.string.pref_display_value_bin))) {
                            intent = new Intent(PGOFilterActivity.this, LoadListActivity.class);
                            if (!StringUtils.isEmpty(request.pgo_filter.code))
                                intent.putExtra("load_code", request.pgo_filter.code);
                            if (!StringUtils.isEmpty(request.pgo_filter.rfid))
                                intent.putExtra("load_rfid", request.pgo_filter.rfid);
                            intent.putExtra("pgo_options_dialog_pgo_get", result.pgo_list.get(0));
                            startActivity(intent);
                            break;
                        }
                    }

                    startActivity(intent);
                    break;
                case NO_GPS:
                    Tools.makeToast(PGOFilterActivity.this, getString(R.string.pagingNoDistanceTo));
                    break;
                case NO_INTERNET:
                    Tools.makeToast(PGOFilterActivity.this, getString(R.string.noInternetConnection));
                    break;
                case BAD_RESULT:
                    Tools.makeToast(PGOFilterActivity.this, getString(R.string.pagingBadResult));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens on today's date and writes the picked date into bindView as text formatted by
     * Parser.toString.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        static View bindView;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar c = Calendar.getInstance();
            int day = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // month is zero-based (January is 0), as in Calendar, and is passed to Parser.toDate
            // unchanged.
            Date dateValue = Parser.toDate(year, month, day);
            ((TextView) bindView).setText(Parser.toString(dateValue, true));
        }
    }

    /**
     * Extends Serializable so a listener stored in a LocalPGOLoader can be written along with it
     * into an intent extra.
     */
    public interface OnPGOLoad extends Serializable {
        void onPGOLoad(List<PGO> pgos, String currentQR, String currentRFID);
    }
}
