/*
 * Shows the loads of the task passed in as "selected_task" and lets the user open one by tapping
 * it or by scanning its code. GetLoadsForTask reads the loads off the main thread and marks those
 * whose commission id is returned by managerDB as state 1. It then builds the adapter from those
 * loads and the container and waste dictionaries. A scan comes either from the scanner service,
 * restarted by the F5 key through two timers, or from text arriving in etBarcode; both paths end
 * in getLoadByBarcode. EventBus events refresh the blocking flags and the adapter's location, and
 * apply added, edited or removed loads, after which the filter is reapplied.
 */
package pl.ralririo.pgo.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jb.smartkit.smartdatabase.database.Select;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.ThisApplication;
import pl.ralririo.pgo.adapters.LoadListOfflineAdapterDB;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.database.ManagerDB;
import pl.ralririo.pgo.dialogs.LoadOptionsBlockedNoteDialog;
import pl.ralririo.pgo.dialogs.LoadOptionsDialog;
import pl.ralririo.pgo.events.EventAddEditLoad;
import pl.ralririo.pgo.events.EventLocation;
import pl.ralririo.pgo.events.EventUpdateCfg;
import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.services.UploadService;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.ScanDecode;
import pl.ralririo.pgo.utils.ScanInterface;
import pl.ralririo.pgo.utils.Tools;

public class LoadListOfflineActivity extends BaseActivity {
    public static final int RELOAD_LIST_MESSAGE = 100;
    /**
     * Widgets and local fields
     */
    ListView listView                       = null;
    ProgressBar progressBar                 = null;
    TextView tvPGOCoords                    = null;
    Button btnAdd                           = null;
    Preferences prefs                       = null;
    DatabaseManager dbManager               = null;

    /**
     * Application-wide upload service; while its isSender flag is set, loads flagged isEdit cannot
     * be opened from the list or by scan.
     */
    UploadService service;

    /**
     * Database
     */
    private ManagerDB managerDB;
    /**
     * Loads of the selected task.
     */
    List<Load> loads;

    /**
     * Settings button and filter button.
     */
    ImageButton ibSettings;
    Button btFilter;

    /**
     * Stays null until GetLoadsForTask.onPostExecute assigns it; getLoadByBarcode checks for that
     * before searching.
     */
    LoadListOfflineAdapterDB loadListAdapterDB;
    /**
     * Edit and notes blocking flags read from the preferences.
     */
    private boolean isBlockedEdit   = false;
    private boolean isBlockedNotes  = false;

    /**
     * PGO id passed on to the add-load screen.
     */
    String pgoId;

    /**
     * Filter mode 0 - no filter
     *             1 - uncomplete ones
     */
    private int filterType = 0;

    /**
     * Variable specifying whether the activity is open to protect against multiple openings
     */
    private boolean isOpenActivity = false;

    /**
     * Set by the list item click and read by loadListHandler when an options dialog reports back.
     */
    private Load currentLoad;

    /**
     * Given to the options dialogs; message 0 marks the clicked load as state 1, saves it and
     * reapplies the filter, and any other message is ignored.
     */
    private Handler loadListHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case 0:
                        if (currentLoad != null) {
                            currentLoad.setLoadState(1);
                            currentLoad.insert();
                            filterListAfterUpDate();
                        }
                }
            }
        }
    };

    /**
     * Replaced by a new instance each time startTimer2 finishes, so other code must always go
     * through this field rather than keep its own reference.
     */
    public ScanInterface scanDecode;

    CountDownTimer cTimer = null;
    CountDownTimer cTimer2 = null;

    EditText etBarcode;

    /**
     * Scan timeout: if no barcode arrives within 7000 ms the scan is stopped; each call overwrites
     * cTimer, so cancelTimer only reaches the latest timer.
     */
    void startTimer() {
        cTimer = new CountDownTimer(7000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                scanDecode.stopScan();
            }
        };
        cTimer.start();
    }

    /**
     * Waits 500 ms, then discards the current scanner, builds and initialises a new one, attaches
     * the barcode listener, starts scanning and arms the 7 s timeout.
     */
    void startTimer2() {
        cTimer2 = new CountDownTimer(500, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                // The receiver is registered before the old instance is destroyed, the same order
                // used in onDestroy.
                scanDecode.registerReceiver();
                scanDecode.onDestroy(LoadListOfflineActivity.this);
                scanDecode = new ScanDecode(LoadListOfflineActivity.this);
                scanDecode.initService("true");//初始化扫描服务
                scanDecode.getBarCode(new ScanInterface.OnScanListener() {
                    @Override
                    public void getBarcode(String s) {
                        // A barcode arrived, so the 7 s timeout is cancelled; CR and LF are
                        // stripped, so "AB12\r\n" is looked up as "AB12".
                        cancelTimer();
                        s = s.replaceAll("(\\r|\\n)", "");
                        getLoadByBarcode(s);
                    }
                });
                scanDecode.starScan();
                startTimer();
                Toast.makeText(LoadListOfflineActivity.this, R.string.read_barcode, Toast.LENGTH_SHORT).show();
            }
        };
        cTimer2.start();
    }

    void cancelTimer2() {
        if (cTimer2 != null)
            cTimer2.cancel();

    }

    void cancelTimer() {
        if (cTimer != null)
            cTimer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // F5 is treated as the hardware scan trigger; pending timers are cancelled first so only
        // one delayed restart and one 7 s timeout are ever running.
        if (keyCode == KeyEvent.KEYCODE_F5) {
            // Any running scan is stopped before the delayed restart; focus and cursor go to the
            // barcode field.
            scanDecode.stopScan();
            etBarcode.requestFocus();
            //手动点的物理按键触发
            etBarcode.setSelection(0);
            cancelTimer();
            cancelTimer2();
            startTimer2();
            scanDecode.registerReceiver();
        }

        // The key is always passed on to the superclass, including F5.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the load matching the scanned code.
     */
    private void getLoadByBarcode(String code) {
        // Both scanning paths unregister the scanner receiver before the lookup.
        scanDecode.unregisterReceiver();
        boolean found = false;
        // Loads with an empty code are skipped; the comparison ignores case, and the loop stops at
        // the first match, so with duplicate codes only the first load in the list is handled.
        if (loads != null && loadListAdapterDB != null) for (Load load : loads) {
            if (!StringUtils.isEmpty(load.getCode()))
                if (load.getCode().equalsIgnoreCase(code)) {

                    // The break leaves found false, so after the sender message the not-found
                    // message is shown as well.
                    if (service.isSender.get() && load.isEdit()) {
                        Toast.makeText(this, R.string.loading_is_sender, Toast.LENGTH_LONG).show();
                        break;
                    }

                    found = true;

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("load_options_dialog_load_get", load);
                    bundle.putBoolean("rfid_on", true);

                    Intent intent = new Intent(this, AddEditLoadActivity.class);
                    intent.putExtras(bundle);

                    // If a screen is already open, the match still counts as found but nothing
                    // starts; onResume clears the flag.
                    if (!isOpenActivity) {
                        isOpenActivity = true;
                        startActivity(intent);
                        // The load is marked state 1 and saved right after its screen is started;
                        // in filter mode 1 the filter is rerun, in mode 0 refreshing the adapter
                        // is enough.
                        load.setLoadState(1);
                        loadListAdapterDB.notifyDataSetChanged();
                        load.insert();
                        if (filterType == 1) {
                            loadListAdapterDB.filter(filterType);
                        }
                        cancelTimer2();
                    }
                    break;
                }
        }

        if (!found) {

            Toast.makeText(this, getString(R.string.not_find_load_by_code), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_list_offline);
        service = ((ThisApplication) getApplication()).getService();
        // Registered here and unregistered in onDestroy.
        EventBus.getDefault().register(this);

        /**
         * Scanner initialisation
         */
        scanDecode = new ScanDecode(this);//初始化扫描库
        scanDecode.initService("true");//初始化扫描服务

        /**
         * Initialization of the database
         */
        managerDB = ManagerDB.getInstance(this, "name1");

        /**
         * Filter setting read from the preferences
         */
        prefs = new Preferences(this);
        // Filter mode persisted by the filter button, so the last choice survives a restart of the
        // screen.
        filterType = prefs.getInteger("filter_type");

        dbManager = new DatabaseManager(this);

        Bundle bundle = getIntent().getExtras();

        assert bundle != null;
        // The task must be present; GetLoadsForTask reads its id from tasks[0].
        Task task = (Task) bundle.getSerializable("selected_task");

        // Runs asynchronously; setupControls and getCfgUpdate run before it ends, and
        // loadListAdapterDB is assigned only in onPostExecute.
        new GetLoadsForTask().execute(task);

        setupControls();

        getCfgUpdate();
    }

    @Subscribe
    public void onEvent(EventUpdateCfg updateCfg) {
        getCfgUpdate();
    }

    private void getCfgUpdate() {
        // Read at creation and on every EventUpdateCfg; the item click uses them to choose which
        // options dialog to show.
        isBlockedEdit = prefs.getBoolean("changes_blocked");
        isBlockedNotes = prefs.getBoolean("notes_blocked");
    }

    @Subscribe
    public void onEvent(EventLocation eventLocation) {
        // Without a thread mode, EventBus calls this on the posting thread; when the list has
        // header or footer views, its adapter is a HeaderViewListAdapter that has to be unwrapped
        // to reach the load adapter.
        if (listView.getAdapter() != null) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listAdapter;
                if (headerViewListAdapter.getWrappedAdapter() != null) {
                    if (headerViewListAdapter.getWrappedAdapter() instanceof LoadListOfflineAdapterDB) {
                        LoadListOfflineAdapterDB loadListAdapter = (LoadListOfflineAdapterDB) headerViewListAdapter.getWrappedAdapter();
                        loadListAdapter.setCurrentLocation(eventLocation.getLocation());
                    }
                }
            } else if (listAdapter instanceof LoadListOfflineAdapterDB) {
                LoadListOfflineAdapterDB loadListAdapter = (LoadListOfflineAdapterDB) listAdapter;
                loadListAdapter.setCurrentLocation(eventLocation.getLocation());
            }
        }
    }

    /**
     * Load added, edited or removed
     *
     * @param eventAddEditLoad
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventAddEditLoad eventAddEditLoad) {
        LoadPut loadPut = eventAddEditLoad.getLoad();

        // Matches on commission id against the whole, unfiltered list; the break right after a
        // removal ends the loop before the modified list is iterated again.
        for (Load l : loadListAdapterDB.getLoadListWhole()) {
            if (l.getCommId() != null && l.getCommId().equals(loadPut.comm_id)) {
                if (loadPut.remove != null && loadPut.remove) {
                    loadListAdapterDB.getLoadListWhole().remove(l);
                    l.delete();
                    loadListAdapterDB.updateCollection(loads);
                } else {
                    Tools.updateLoad(l, loadPut, eventAddEditLoad.isSend());
                }
                break;
            }
        }

        // Runs even when no load matched, so the current filter is always reapplied.
        filterListAfterUpDate();
    }

    /**
     * Reapplies the current filter
     */
    private void filterListAfterUpDate() {
        loadListAdapterDB.filter(filterType);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tools.updateTheme(this);
        // Cleared on return to this screen, so the next scan can open a load again.
        isOpenActivity = false;

        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);

        // Create a PendingIntent object so the Android system can
        // populate it with the details of the tag when it is scanned.
        PendingIntent mPendingIntent;
        // From API 31 a PendingIntent must declare its mutability; it is mutable so the system can
        // add the tag details, and SINGLE_TOP delivers them to this instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

        } else {
            mPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
        // Devices without NFC return a null adapter, and dispatch is then skipped.
        if (mAdapter != null)
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Foreground dispatch must be turned off before the activity leaves the foreground,
        // matching the enable in onResume.
        if (mAdapter != null)
            mAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Timers are cancelled first so that their onFinish cannot touch the scanner after it is
        // destroyed.
        cancelTimer();
        cancelTimer2();
        scanDecode.registerReceiver();
        scanDecode.onDestroy(this);
    }

    /**
     * Initialization of widgets
     */
    private void setupControls() {

        /**
         * Scanning codes from the hardware plugged into the device
         */

        etBarcode = findViewById(R.id.et_barcode);

        etBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change; when text is present the scan timeout and scanner are
                // stopped and the lookup runs.
                String barcode = s.toString();
                if (!StringUtils.isEmpty(barcode)) {
                    cancelTimer();
                    scanDecode.unregisterReceiver();
                    scanDecode.stopScan();
                    // The watcher is detached while the field is cleared, so setText("") does not
                    // re-enter this method, and is reattached afterwards.
                    etBarcode.removeTextChangedListener(this);
                    barcode = barcode.replaceAll("(\\r|\\n)", "");
                    Toast.makeText(LoadListOfflineActivity.this, barcode, Toast.LENGTH_LONG).show();
                    getLoadByBarcode(barcode);
                    etBarcode.setText("");
                    etBarcode.addTextChangedListener(this);
                }
            }
        });
        btFilter = findViewById(R.id.bt_filter);
        listView = findViewById(R.id.activity_load_list_list_view);
        progressBar = findViewById(R.id.activity_load_list_progress_bar);
        tvPGOCoords = findViewById(R.id.activity_load_list_pgo_coordinates);
        btnAdd = findViewById(R.id.activity_load_list_add_load);
        // Local preferences read once: the add button is hidden when changes are blocked at
        // creation, and later config events do not show it again.
        Preferences prefs = new Preferences(this);
        if (prefs.getBoolean("changes_blocked"))
            btnAdd.setVisibility(View.GONE);

        ibSettings = findViewById(R.id.ib_settings);

        ibSettings.setOnClickListener(v -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle bundle = new Bundle();
            // Position refers to the adapter's current, possibly filtered, contents.
            currentLoad = loadListAdapterDB.getItem(position);
            bundle.putSerializable("load_options_dialog_load_get", currentLoad);
            bundle.putBoolean("change_type", true);

            // The PGO id is passed only when it is present and positive.
            if (currentLoad.getPgoId() != null && currentLoad.getPgoId() > 0)
                bundle.putString("id_pgo", currentLoad.getPgoId().toString());

            if (service.isSender.get() && currentLoad.isEdit()) {
                Toast.makeText(this, R.string.loading_is_sender, Toast.LENGTH_LONG).show();
            } else {
                // With neither flag set, or only edits blocked, the full options dialog opens;
                // with only notes blocked, the blocked-note dialog opens; with both blocked, the
                // tap does nothing.
                if (!isBlockedEdit && !isBlockedNotes) {
                    LoadOptionsDialog loadOptionsDialog = new LoadOptionsDialog(this, bundle, loadListHandler, true);
                    loadOptionsDialog.show();
                } else if (isBlockedNotes && !isBlockedEdit) {
                    LoadOptionsBlockedNoteDialog loadOptionsBlockedNoteDialog = new LoadOptionsBlockedNoteDialog(this, bundle, loadListHandler, true);
                    loadOptionsBlockedNoteDialog.show();
                } else if (isBlockedNotes && isBlockedEdit){
                    return;
                } else {
                    LoadOptionsDialog loadOptionsDialog = new LoadOptionsDialog(this, bundle, loadListHandler, true);
                    loadOptionsDialog.show();
                }
            }
        });

        /**
         * Adding a new load
         */
        btnAdd.setOnClickListener(v -> {
            Intent intent = new Intent(this, AddEditLoadActivity.class);
            // CLEAR_TOP reuses an add/edit screen already in the stack; the PGO id is added only
            // when it is not empty.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!StringUtils.isEmpty(pgoId))
                intent.putExtra("id_pgo", pgoId);
            startActivity(intent);
        });

        // Setting the button text depending on the set filter
        initButton();

        /**
         * Filter. 0: N/A, 1: Uncompleted loadings
         */
        btFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 0 and 1; the button label names the other mode, which the next
                // press will switch to.
                if (filterType == 0) {
                    filterType = 1;
                    btFilter.setText(getResources().getString(R.string.show_all));
                } else {
                    filterType = 0;
                    btFilter.setText(getResources().getString(R.string.show_not_realize));
                }
                loadListAdapterDB.filter(filterType);
                // Saved so that onCreate restores the same mode.
                prefs.set("filter_type", filterType);
            }
        });
    }

    /**
     * Sets the filter button text for the current filter
     */
    private void initButton() {
        // Mode 1 offers "show all"; any other value offers the uncompleted-only view.
        if(filterType == 1) {
            btFilter.setText(getResources().getString(R.string.show_all));
        } else {
            btFilter.setText(getResources().getString(R.string.show_not_realize));
        }
    }

    /**
     * Reads a dictionary as a map of item id to value.
     *
     * @return Reference to the initialized HashMap object.
     */
    private HashMap<Long, String> getDictionaryAsHashMap(Integer dict_id) {

        String[] columnsToReturn = {"_id", "item_id", "dictionary_id", "value"};
        // Builds the where clause directly; for example, dict_id 3 gives "dictionary_id = 3".
        String select = String.format("%s = %s", "dictionary_id", dict_id);

        Cursor cursor = dbManager.query("Dictionary",
                columnsToReturn, select, null, null);
        HashMap<Long, String> hashMap = new HashMap<>();

        // Keys are item_id (column 1) and values are value (column 3); if an item id repeats, the
        // last row wins, and an empty result gives an empty map.
        if (cursor.moveToFirst())
            do {
                hashMap.put(cursor.getLong(1), cursor.getString(3));
            } while (cursor.moveToNext());

        cursor.close();
        return hashMap;
    }

    /**
     * Enable/disable loading wheel while loading is happening
     *
     * @param running
     */
    private void taskRunning(Boolean running) {
        // true shows the progress bar and false removes it from the layout.
        progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the task's loads from the database and marks those with a completed commission
     */
    private class GetLoadsForTask extends AsyncTask<Task, Void, Integer> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Task... tasks) {
            // Runs on a background thread and assigns the shared loads field that the adapter and
            // scan lookup later use.
            loads = Select.select(Load.class).whereEqual("task_id", tasks[0].getId()).findList();
            List<Long> loadsIds = managerDB.getCommissions(tasks[0].getId());
            // Loads whose positive commission id appears in the returned ids are marked state 1
            // and saved; an empty id list skips the loop.
            if (loadsIds.size() > 0)
                for (Load l : loads) {
                    if (l.getCommId() != null && l.getCommId() > 0 && loadsIds.contains(l.getCommId())) {
                        l.setLoadState(1);
                        l.insert();
                    }
                }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread; both dictionary queries happen here, before the adapter is
            // built.
            loadListAdapterDB = new LoadListOfflineAdapterDB(
                    LoadListOfflineActivity.this,
                    getDictionaryAsHashMap(Dictionary.Type.CONTAINERS),
                    getDictionaryAsHashMap(Dictionary.Type.WASTES),
                    loads);
            if (filterType == 1)
                loadListAdapterDB.filter(filterType);
            // Filter mode 1 is applied before the adapter is attached; once attached, location
            // events can reach it.
            listView.setAdapter(loadListAdapterDB);
        }
    }
}
