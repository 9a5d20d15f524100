/*
 * Shows a scrollable list of PGO records that come either page by page from a SOAP server request
 * or from the local database for a selected Task. onCreate picks the source: with no SELECTED_TASK
 * extra and a request available (passed in, or restored from preferences), it starts GetPGOTask;
 * with a task, it counts Load rows per PGO, either directly or through a LocalPGOLoader, and shows
 * them with OrderPGOListAdapterDB. Later server pages are fetched when the list is scrolled to its
 * end, tracked by the paging fields. Search text, the sort buttons and location events all act on
 * the adapter wrapped behind the list header. Item clicks open one of three option dialogs, chosen
 * by the blocked flags read from preferences and refreshed on EventUpdateCfg.
 */
package pl.ralririo.pgo.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jb.smartkit.smartdatabase.database.Select;
import com.jb.smartkit.smartdatabase.database.SmartCursor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.adapters.OrderPGOListAdapter;
import pl.ralririo.pgo.adapters.OrderPGOListAdapterDB;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.dialogs.OrderPGOOptionsBlockedNoteAndEditDialog;
import pl.ralririo.pgo.dialogs.OrderPGOOptionsBlockedNoteDialog;
import pl.ralririo.pgo.dialogs.OrderPGOOptionsDialog;
import pl.ralririo.pgo.events.EventLocation;
import pl.ralririo.pgo.events.EventUpdateCfg;
import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.location.enums.LocationStatusEnum;
import pl.ralririo.pgo.map.MapVals;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.models.databasemodels.PGOTask;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.requests.GetPGORequest;
import pl.ralririo.pgo.results.PGOGetResult;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.teryt.DOMTerytParser;
import pl.ralririo.pgo.utils.FiltrableAdapter;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

public class OrderPGOListActivity extends BaseActivity {
    /**
     * Intent extra keys read in onCreate or written for the map screen; GET_PGO_REQUEST_RESULT
     * carries an already fetched first page, used once by GetPGOTask instead of a server call.
     */
    public static final String GET_PGO_REQUEST_RESULT = "pgo_list_activity_pgo_list";
    public static final String GET_PGO_REQUEST = "pgo_list_activity_get_pgo_request";
    public static final String LOAD_LAST_REQUEST = "pgo_list_activity_load_last_request";
    public static final String MAP_DATA = "pgo_list_activity_map_data";
    public static final String SELECTED_TASK = "selected_task";
    public static final String SELECTED_TASK_PGOS = "selected_task_pgos";

    ListView listView = null;
    ProgressBar progressBar = null;
    TextView prompt = null;
    GetPGOTask task = null;
    GetPGORequest request = null;
    PGOGetResult requestResult = null;
    Task selectedTask = null;
    Preferences prefs = null;
    Button btnAddPGO = null;
    Button btnGetPGO = null;
    Button btnGetStocktakingRoads = null;
    Button btnMap = null;
    Button btnSortAddress = null, btnSortDistance = null;
    /**
     * Sort toggles: each click flips the direction used on the next click; sortDistEnabled stays
     * true after a distance sort, so location events keep re-sorting until an address sort turns
     * it off.
     */
    boolean sortDir = true;
    boolean sortDist = true;
    boolean sortDistEnabled = false;
    private Location lastLocation;

    View listViewFooter = null;

    /**
     * Server paging state: the page to ask for next, plus totals from earlier pages that
     * GetPGOTask compares to detect changed data; onCreate resets them all before the first
     * request.
     */
    Integer pageNumber = null;
    Integer lastPagesCount = null;
    Integer lastPageRowsCount = null;
    Integer lastTotalRowsCount = null;
    boolean reachedLastPage = false;
    /**
     * Filter text from the search box, reapplied in onResume, and the code and rfid returned by
     * the local loader, both passed to the option dialogs.
     */
    private String search, code, rfid;
    private Location lastLocationToCalc;
    /**
     * Maps a PGO id to how many Load rows it has for the selected task; rebuilt on each local load
     * and handed to OrderPGOListAdapterDB.
     */
    private HashMap<Long, Integer> size = new HashMap<>();

    DatabaseManager dbManager = null;

    /**
     * Copies of the "changes_blocked" and "notes_blocked" preferences; they choose which option
     * dialog an item click opens.
     */
    private boolean isBlockedEdit = false;
    private boolean isBlockedNotes = false;

    @Override
    protected void onNewIntent(Intent intent) {
        resolveIntent(intent);
    }

    void resolveIntent(Intent intent) {

    }

    /**
     * Called from onCreate and on every EventUpdateCfg, so dialog choice follows settings changed
     * while this screen is open.
     */
    private void getCfgUpdate() {
        isBlockedEdit = prefs.getBoolean("changes_blocked");
        isBlockedNotes = prefs.getBoolean("notes_blocked");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pgolistorder);
        prefs = new Preferences(this);
        // Registered here and unregistered in onDestroy, so both @Subscribe handlers run only
        // while the activity exists.
        EventBus.getDefault().register(this);
        //Hide the keyboard at start
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Controls must be found before the loading paths below, which use listView, prompt and
        // progressBar.
        setupControls();

        if (getIntent().getExtras() != null) {
            request = (GetPGORequest) getIntent().getExtras().getSerializable(GET_PGO_REQUEST);
            requestResult = (PGOGetResult) getIntent().getExtras().getSerializable(GET_PGO_REQUEST_RESULT);
            selectedTask = (Task) getIntent().getExtras().getSerializable(SELECTED_TASK);

            // The server path is taken only when no task was passed; with a task the
            // local-database branch below runs instead.
            if (getIntent().getExtras().getSerializable(SELECTED_TASK) == null) {
                showPrompt(true);

                // With no request in the extras, LOAD_LAST_REQUEST rebuilds the request last saved
                // as a string; any passed first-page result is dropped because it may belong to a
                // different request.
                if (request == null && getIntent().getExtras().getBoolean(LOAD_LAST_REQUEST, false)) {
                    request = GetPGORequest.fromString(prefs.getString("pgo_list_last_request"));
                    requestResult = null;
                }

                if (request != null) {
                    // Stored so a later start with LOAD_LAST_REQUEST can repeat this same request.
                    prefs.set("pgo_list_last_request", request.toString());

                    // Clearing the paging state makes GetPGOTask begin at page 0 with no earlier
                    // totals to compare against.
                    pageNumber = null;
                    lastPagesCount = null;
                    lastPageRowsCount = null;
                    lastTotalRowsCount = null;
                    reachedLastPage = false;

                    // Read before returning, because this early return skips the getCfgUpdate call
                    // at the end of onCreate.
                    getCfgUpdate();
                    task = new GetPGOTask();
                    task.execute();
                    // Returning here skips the task-based loading below, so the config is read
                    // before the task starts.
                    return;
                }
            }
        } else {
            showPrompt(true);
        }

        // Reached when no request could be built, or when a task was passed; without a task
        // nothing is loaded and the prompt stays visible.
        if (getIntent().getExtras() != null) {
            selectedTask = (Task) getIntent().getExtras().getSerializable(SELECTED_TASK);
            if (selectedTask != null) {
                PGOFilterActivity.LocalPGOLoader loader = (PGOFilterActivity.LocalPGOLoader) getIntent().getExtras().getSerializable(SELECTED_TASK_PGOS);
                // No loader in the extras means the task's PGOs are read straight from the
                // database on the main thread.
                if (loader == null) {
                    // For each PGO, the Load rows matching both this task and that PGO are
                    // counted; for example, three matching rows give size[pgoId] = 3 and
                    // setLoads(3).
                    List<PGO> pgos = PGOTask.getPGOForTask(selectedTask).findList();
                    size.clear();
                    for (PGO pgo : pgos) {
                        SmartCursor loads = Select.select(Load.class)
                                .whereEqual("task_id", selectedTask.getId())
                                .whereEqual("pgo_id", pgo)
                                .findCursor();
                        size.put(pgo.getId(), loads.getCount());
                        pgo.setLoads(loads.getCount());
                        // The cursor is only needed for its count, so it is closed before the next
                        // PGO is queried.
                        loads.close();
                    }
                    // The boolean is true when PGO_NAME_DISPLAY is 0, the same setting that picked
                    // the header layout in setupControls.
                    OrderPGOListAdapterDB adapter = new OrderPGOListAdapterDB(
                            this,
                            prefs.getSettingAsInt(Preferences.SettingsKey.PGO_NAME_DISPLAY) == 0,
                            pgos,
                            selectedTask.getId());

                    adapter.setLoadCouts(size);

                    // Because a header view was added, the ListView wraps this adapter in a
                    // HeaderViewListAdapter, which the other handlers unwrap.
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    if (listView.getAdapter() != null && listView.getAdapter().getCount() != 0)
                        showPrompt(false);
                    else
                        showPrompt(true);
                    // Hides the progress bar and loading footer, which this path never uses but
                    // the paged path shows.
                    taskRunning(false);
                    loadingMore(false);
                } else {
                    // The loader runs off the main thread; this dialog stays until its listener
                    // fires.
                    showProgressDialog(getString(R.string.loading));
                    // The listener repeats the direct branch's counting and adapter setup with the
                    // loader's PGO list, then keeps the returned code and rfid for the option
                    // dialogs.
                    loader.setListener((pgos, code, rfid) -> {
                        size.clear();
                        for (PGO pgo : pgos) {
                            SmartCursor loads = Select.select(Load.class)
                                    .whereEqual("task_id", selectedTask.getId())
                                    .whereEqual("pgo_id", pgo)
                                    .findCursor();
                            size.put(pgo.getId(), loads.getCount());
                            pgo.setLoads(loads.getCount());
                            loads.close();
                        }
                        OrderPGOListAdapterDB adapter = new OrderPGOListAdapterDB(
                                this,
                                prefs.getSettingAsInt(Preferences.SettingsKey.PGO_NAME_DISPLAY) == 0,
                                pgos,
                                selectedTask.getId());
                        adapter.setLoadCouts(size);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        if (listView.getAdapter() != null && listView.getAdapter().getCount() != 0)
                            showPrompt(false);
                        else
                            showPrompt(true);
                        taskRunning(false);
                        loadingMore(false);
                        // Closes the dialog opened before the loader started.
                        dismissProgressDialog();
                        this.code = code;
                        this.rfid = rfid;
                    });
                    // The thread pool executor lets the loader run alongside other AsyncTasks
                    // rather than waiting in the default serial queue.
                    loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedTask);
                }
            }
        }
        // Runs for the local-database path and for the case where nothing is loaded.
        getCfgUpdate();
    }

    @Subscribe
    public void onEvent(EventUpdateCfg event) {
        getCfgUpdate();
    }

    /**
     * Each location update goes to the database adapter and, after a distance sort, re-sorts the
     * list around the new position.
     */
    @Subscribe
    public void onEvent(EventLocation event) {
        // The first event only records a starting location.
        if (lastLocationToCalc == null) {
            lastLocationToCalc = event.getLocation();
        } else {
            if (lastLocationToCalc != null && event.getLocation() != null) {
                lastLocationToCalc.distanceTo(event.getLocation());
                lastLocationToCalc = event.getLocation();
            }
        }
        // Nothing happens until an adapter is set; the wrapped adapter is null before data
        // arrives.
        if (listView.getAdapter() != null) {
            if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() == null)
                return;
            FiltrableAdapter adapter = (FiltrableAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            if (adapter instanceof OrderPGOListAdapterDB) {
                ((OrderPGOListAdapterDB) adapter).setCurrentLocation(event.getLocation());
            }
            // The click handler flips sortDist after sorting, so passing !sortDist repeats the
            // direction last chosen: a click sorting with true leaves sortDist false, and events
            // then sort with !false = true.
            if (sortDistEnabled) {
                lastLocation = event.getLocation();
                adapter.sortByDistance(!sortDist, lastLocation);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Foreground NFC dispatch is enabled in onResume and must be turned off here, while the
        // activity is still in the foreground.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) adapter.disableForegroundDispatch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tools.updateTheme(this);

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        PendingIntent intent = null;
        // Android 12 (S) and later require a mutability flag; mutable lets the system add the tag
        // data to the intent. SINGLE_TOP sends tag intents to onNewIntent of this instance instead
        // of starting a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            intent = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        else
            intent = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Null filters and tech lists make every discovered tag come to this activity while it is
        // in front.
        if (adapter != null) adapter.enableForegroundDispatch(this, intent, null, null);

        // Reapplies the saved search text, so the list stays filtered after coming back from
        // another screen.
        ListAdapter adapter1 = listView.getAdapter();
        if (adapter1 instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter adapterHV = (HeaderViewListAdapter) adapter1;
            if (adapterHV.getWrappedAdapter() == null)
                return;
            if (adapterHV.getWrappedAdapter() instanceof OrderPGOListAdapter)
                ((OrderPGOListAdapter) adapterHV.getWrappedAdapter())
                        .getFilter().filter(search);
            else if (adapterHV.getWrappedAdapter() instanceof OrderPGOListAdapterDB)
                ((OrderPGOListAdapterDB) adapterHV.getWrappedAdapter())
                        .getFilter().filter(search);
            else
                return;
        } else {
            if (adapter1 instanceof OrderPGOListAdapter)
                ((OrderPGOListAdapter) adapter1).getFilter().filter(search);
            if (adapter1 instanceof OrderPGOListAdapterDB)
                ((OrderPGOListAdapterDB) adapter1).getFilter().filter(search);
        }

        // Redraws database rows on each resume; server-page adapters are not redrawn here.
        if (listView.getAdapter() != null) {
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter adapterHV = (HeaderViewListAdapter) listView.getAdapter();
                if (adapterHV.getWrappedAdapter() != null)
                    if (adapterHV.getWrappedAdapter() instanceof OrderPGOListAdapterDB)
                        ((OrderPGOListAdapterDB) adapterHV.getWrappedAdapter()).notifyDataSetChanged();
            } else if (listView.getAdapter() instanceof OrderPGOListAdapterDB)
                ((OrderPGOListAdapterDB) listView.getAdapter()).notifyDataSetChanged();
        }

        // Hides the add button when "changes_blocked" is set at the time of resuming.
        if (new Preferences(this).getBoolean("changes_blocked"))
            btnAddPGO.setVisibility(View.GONE);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Finds the views, adds the list header and wires every listener; it must run before any
     * adapter is set.
     */
    private void setupControls() {
        listView = findViewById(R.id.pgolist_list_view);
        View header;
        // The header layout follows PGO_NAME_DISPLAY, matching the column layout the adapters use
        // for the same setting.
        if (prefs.getSettingAsInt(Preferences.SettingsKey.PGO_NAME_DISPLAY) == 0)
            header = getLayoutInflater().inflate(R.layout.header_pgo_list_alt2, null);
        else
            header = getLayoutInflater().inflate(R.layout.header_pgo_list2, null);
        // Non-selectable header; from here on every adapter set on listView is wrapped, and
        // positions and counts include this row.
        listView.addHeaderView(header, null, false);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused; loadingMore adds and removes this same view.
        listViewFooter = inflater.inflate(R.layout.list_item_loading_more, null, false);

        progressBar = findViewById(R.id.pgolist_progress_bar);
        prompt = findViewById(R.id.pgolist_load_pgo_prompt);
        btnAddPGO = findViewById(R.id.pgolist_add);
        btnGetPGO = findViewById(R.id.pgolist_load_pgo);
        btnGetStocktakingRoads = ((Button) findViewById(R.id.pgolist_load_stocktaking_roads2));
        btnMap = ((Button) findViewById(R.id.pgolist_map));
        btnSortAddress = findViewById(R.id.sortByAddress);
        btnSortDistance = findViewById(R.id.sortByDistance);
        ImageButton ibSettings = findViewById(R.id.ib_settings);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final EditText etSearch = findViewById(R.id.etSearch);
        etSearch.clearFocus();

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Kept so onResume can filter again with the same text.
                search = s.toString();
                // Filters whichever adapter type is present, wrapped or not; other types are left
                // unfiltered.
                ListAdapter adapter1 = listView.getAdapter();
                if (adapter1 instanceof HeaderViewListAdapter) {
                    HeaderViewListAdapter adapterHV = (HeaderViewListAdapter) adapter1;
                    if (adapterHV.getWrappedAdapter() == null)
                        return;
                    if (adapterHV.getWrappedAdapter() instanceof OrderPGOListAdapter)
                        ((OrderPGOListAdapter) adapterHV.getWrappedAdapter())
                                .getFilter().filter(s.toString());
                    else if (adapterHV.getWrappedAdapter() instanceof OrderPGOListAdapterDB)
                        ((OrderPGOListAdapterDB) adapterHV.getWrappedAdapter())
                                .getFilter().filter(s.toString());
                } else {
                    if (adapter1 instanceof OrderPGOListAdapter)
                        ((OrderPGOListAdapter) adapter1).getFilter().filter(s.toString());
                    if (adapter1 instanceof OrderPGOListAdapterDB)
                        ((OrderPGOListAdapterDB) adapter1).getFilter().filter(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ibSettings.setOnClickListener((v) -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        });
        Preferences prefs = new Preferences(this);
        if (prefs.getBoolean("changes_blocked"))
            btnAddPGO.setVisibility(View.GONE);

        //Hide loading footer
        loadingMore(false);

        // Loads the next server page when scrolling stops with the last row in view.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the server path pages; without a request there is nothing more to fetch.
                if (request == null)
                    return;
                if (listView.getAdapter() == null)
                    return; // adapter not ready yet
                // local database lists are not paged
                if (listView.getAdapter() != null &&
                        ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() != null)
                    if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() instanceof OrderPGOListAdapterDB)
                        return;
                // Index of the last row of the wrapper, header and any footer included.
                int lastListViewItemIndex = listView.getAdapter().getCount() - 1;

                if (listView.getLastVisiblePosition() == lastListViewItemIndex) {
                    if (task != null && (task.getStatus() == AsyncTask.Status.PENDING || task.getStatus() == AsyncTask.Status.RUNNING)) {
                        return; // task is working - you can wait
                    } else if (!reachedLastPage) {
                        // get next page - don't update views because task will do this for us
                        task = new GetPGOTask();
                        task.execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Builds the arguments for the chosen option dialog from the clicked row and the current
        // context.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The wrapper's getItemId and getItem take the header row into account, so the raw
            // click position can be used directly.
            OrderPGOListAdapterDB.refresh = listView.getAdapter().getItemId(position);
            Bundle bundle = new Bundle();

            bundle.putSerializable("pgo_options_dialog_pgo_get", (Serializable) listView.getAdapter().getItem(position));
            if (!TextUtils.isEmpty(code))
                bundle.putString("load_code", code);
            if (!TextUtils.isEmpty(rfid))
                bundle.putString("load_rfid", rfid);
            if (selectedTask != null)
                bundle.putString("task_id", selectedTask.getId() + "");

            // Filter values from the server request are written after the loader's values, so they
            // replace them when both exist.
            if (request != null && request.pgo_filter != null && !TextUtils.isEmpty(request.pgo_filter.code))
                bundle.putString("load_code", request.pgo_filter.code);

            if (request != null && request.pgo_filter != null && !TextUtils.isEmpty(request.pgo_filter.rfid))
                bundle.putString("load_rfid", request.pgo_filter.rfid);
            // Dialog choice: neither flag gives the full options dialog; notes blocked alone gives
            // the note-blocked dialog; both give the note-and-edit-blocked dialog; edits blocked
            // alone falls through to the full dialog.
            if (!(isBlockedNotes || isBlockedEdit)) {
                OrderPGOOptionsDialog dialog = new OrderPGOOptionsDialog(this, bundle);
                dialog.show();
            } else if (isBlockedNotes && !isBlockedEdit) {
                OrderPGOOptionsBlockedNoteDialog dialog = new OrderPGOOptionsBlockedNoteDialog(this, bundle);
                dialog.show();
            } else if (isBlockedNotes && isBlockedEdit) {
                OrderPGOOptionsBlockedNoteAndEditDialog dialog = new OrderPGOOptionsBlockedNoteAndEditDialog(this, bundle);
                dialog.show();
            } else {
                OrderPGOOptionsDialog dialog = new OrderPGOOptionsDialog(this, bundle);
                dialog.show();
            }
        });

        // The current task is forwarded so the filter screen can load PGOs for it.
        btnGetPGO.setOnClickListener((v) -> {
            Intent intent = new Intent(this, PGOFilterActivity.class);
            if (selectedTask != null)
                intent.putExtra(SELECTED_TASK, selectedTask);
            startActivity(intent);
        });

        // Returns to the previous screen by closing this one.
        btnGetStocktakingRoads.setOnClickListener((v) -> {
            finish();
        });

        btnMap.setOnClickListener((v) -> {
            if (listView.getAdapter() != null) {

                Intent intent = new Intent(this, OSMMapActivity.class);

                // Above 1000 rows the map is told to limit markers, and the server adapter hands
                // over at most 1000 items.
                if (listView.getAdapter().getCount() > 1000)
                    intent.putExtra("map_activity_display_markers_limit", true);

                ListAdapter adapter1 = listView.getAdapter();
                MapVals mapData;
                if (adapter1 instanceof HeaderViewListAdapter) {
                    HeaderViewListAdapter adapterHV = (HeaderViewListAdapter) adapter1;
                    // Without a known adapter type no map data can be built, so the map is not
                    // opened.
                    if (adapterHV.getWrappedAdapter() == null)
                        return;
                    if (adapterHV.getWrappedAdapter() instanceof OrderPGOListAdapter)
                        mapData = new MapVals(((OrderPGOListAdapter) adapterHV.getWrappedAdapter()).getCollection(1000));
                    else if (adapterHV.getWrappedAdapter() instanceof OrderPGOListAdapterDB)
                        mapData = new MapVals(((OrderPGOListAdapterDB) adapterHV.getWrappedAdapter()).getLocationableItems());
                    else
                        return;
                } else {
                    if (adapter1 instanceof OrderPGOListAdapter)
                        mapData = new MapVals(((OrderPGOListAdapter) adapter1).getCollection(1000));
                    else if (adapter1 instanceof OrderPGOListAdapterDB)
                        mapData = new MapVals(((OrderPGOListAdapterDB) adapter1).getLocationableItems());
                    else
                        return;
                }

                intent.putExtra(MAP_DATA, mapData);

                startActivity(intent);

            } else {
                Tools.makeToast(this, getString(R.string.pointsAdapterNull), true);
            }
        });

        btnAddPGO.setOnClickListener((v) -> {
            // Adding a PGO needs the TERYT dictionary; until it is downloaded the toast shows
            // progress, for example now 30 of all 120 gives 30 * 100 / 120 = 25%.
            if (!prefs.getBoolean("dictionary_teryt_downloaded")) {
                int now = DOMTerytParser.getNow();
                int all = DOMTerytParser.getAll();
                Tools.makeToast(this, getString(R.string.dictionaryTerytNotDownloaded) + " [" + now * 100 / all + "%]");
            } else {
                Intent intent = new Intent(this, AddPGOActivity.class);
                startActivity(intent);
            }
        });

        // Each click sorts by address in the current direction, then flips it, so clicks alternate
        // direction; distance re-sorting on location events stops.
        btnSortAddress.setOnClickListener((v) -> {
            if (listView.getAdapter() != null &&
                    ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() != null)
                if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() instanceof FiltrableAdapter) {
                    ((FiltrableAdapter) ((HeaderViewListAdapter) listView.getAdapter())
                            .getWrappedAdapter())
                            .sortByAddress(sortDir);

                    ((BaseAdapter) ((HeaderViewListAdapter) listView
                            .getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                    sortDir = !sortDir;
                    sortDistEnabled = false;
                }
        });

        // Sorts around the best location known at the time of the click, flips the direction for
        // the next click and lets later location events re-sort.
        btnSortDistance.setOnClickListener((v) -> {
            if (listView.getAdapter() != null &&
                    ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() != null)
                if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() instanceof FiltrableAdapter) {
                    sortDistEnabled = true;
                    lastLocation = Global.getInstance().getGeoLocation().getBestLocation();
                    ((FiltrableAdapter) ((HeaderViewListAdapter) listView.getAdapter())
                            .getWrappedAdapter())
                            .sortByDistance(sortDist, lastLocation);

                    ((BaseAdapter) ((HeaderViewListAdapter) listView
                            .getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                    sortDist = !sortDist;
                }
        });
    }

    private void showPrompt(Boolean show) {
        prompt.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the "loading more" footer; when shown the list jumps to its end so the footer
     * is visible.
     */
    private void loadingMore(Boolean show) {
        if (show) {
            this.listView.addFooterView(listViewFooter, null, false);
            this.listView.setSelection(listView.getAdapter() != null ? this.listView.getAdapter().getCount() : 0);
        } else {
            // Removing a footer that is not attached does nothing, so this is called freely.
            this.listView.removeFooterView(listViewFooter);
        }
    }

    private void taskRunning(Boolean running) {
        progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches one server page per execution and merges it into an OrderPGOListAdapter; the codes
     * below tell onPostExecute which message or update to apply.
     */
    private class GetPGOTask extends AsyncTask<Void, Void, Integer> {
        private final int BAD_RESULT = 0;
        private final int NO_DATA_FOR_THIS_FILTER = 2;
        private final int NO_NEW_DATA = 3;
        private final int DATA_HAS_CHANGED = 4;
        private final int NEW_DATA = 5;
        private final int NO_INTERNET = 6;

        /**
         * Set only on the main thread in onPostExecute; setAdapter is true when the adapter was
         * created there and still has to be attached.
         */
        private BaseAdapter adapter;
        private Boolean setAdapter = false;
        private PGOGetResult pageResult;

        @Override
        protected void onPreExecute() {
            // The full progress bar covers the first load; later pages show the list footer
            // instead.
            if (listView.getAdapter() == null || listView.getAdapter().getCount() == 0)
                taskRunning(true);
            else
                loadingMore(true);
            showPrompt(false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A null page number means a fresh request, so paging starts at page 0.
            if (pageNumber == null)
                pageNumber = 0;
            request.page_number = pageNumber;
            // Page size comes from settings each time, so the short-page check below uses the same
            // value.
            request.records_per_page = prefs.getSettingAsInt(Preferences.SettingsKey.PGO_LIST_PAGE_SIZE);
            request.uid = prefs.getString("user_uid");
            PGOGetResult result;

            // A first page passed in the intent is used once and cleared, so later pages come from
            // the server.
            if (requestResult != null) {
                result = requestResult;
                requestResult = null;
            } else {
                if (!Tools.isConnected(OrderPGOListActivity.this)) {
                    return NO_INTERNET;
                }
                result = (PGOGetResult) new SoapManager(OrderPGOListActivity.this).invokeSoapMethod(request, this);
            }
            // Check order: no result, then empty totals, then an empty page, then totals differing
            // from the earlier page, each giving its own code.
            if (result == null) {
                return BAD_RESULT;
            } else if (result.total_records == null ||
                    result.total_records == 0) {
                return NO_DATA_FOR_THIS_FILTER;
            } else if (result.pages_count == null ||
                    result.pages_count == 0) {
                return NO_DATA_FOR_THIS_FILTER;
            } else if (result.pgo_list == null ||
                    result.pgo_list.size() == 0) {
                return NO_NEW_DATA;
            } else if (lastTotalRowsCount != null &&
                    !lastTotalRowsCount.equals(result.total_records)) {
                return DATA_HAS_CHANGED;
            } else {
                // The first page sets the totals; later pages must match them or DATA_HAS_CHANGED
                // is returned.
                lastTotalRowsCount = result.total_records;
                if (lastPagesCount != null && !lastPagesCount.equals(result.pages_count)) {
                    return DATA_HAS_CHANGED;
                } else {
                    lastPagesCount = result.pages_count;
                    // A remembered last-page size means the final short page was already shown:
                    // the same size again is NO_NEW_DATA, a different size means that page
                    // changed.
                    if (lastPageRowsCount != null && !lastPageRowsCount.equals(result.pgo_list.size())) {
                        return DATA_HAS_CHANGED; // last page has changed
                    } else if (lastPageRowsCount != null && lastPageRowsCount.equals(result.pgo_list.size())) {
                        return NO_NEW_DATA;
                    } else {
                        // New data; the list is updated in onPostExecute on the main thread.
                        pageResult = result;

                        // Example with page size 50 and 120 records: pages 0 and 1 are full and
                        // move pageNumber to 1 then 2; page 2 brings 20 rows, so 20 is remembered
                        // and pageNumber stays 2.
                        if (result.pgo_list.size() < prefs.getSettingAsInt(Preferences.SettingsKey.PGO_LIST_PAGE_SIZE)) {
                            lastPageRowsCount = result.pgo_list.size();
                        } else {
                            lastPageRowsCount = null;
                            // The page number is only advanced while it is below pages_count.
                            if (pageNumber.intValue() < result.pages_count) {
                                pageNumber++;
                            }
                        }

                        return NEW_DATA;
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case BAD_RESULT:
                    Tools.makeToast(OrderPGOListActivity.this, getString(R.string.pagingBadResult));
                    break;
                case NO_DATA_FOR_THIS_FILTER:
                    Tools.makeToast(OrderPGOListActivity.this, getString(R.string.pagingBadFilter));
                    break;
                case NO_NEW_DATA:
                    // do nothing
                    break;
                case DATA_HAS_CHANGED:
                    Tools.makeToast(OrderPGOListActivity.this, getString(R.string.pagingDataChanged));
                    break;
                case NEW_DATA:
                    // Reuses the server adapter already in the list, so new pages are added to the
                    // rows already shown.
                    if (listView.getAdapter() != null && ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() != null)
                        if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() instanceof OrderPGOListAdapter)
                            adapter = (OrderPGOListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();

                    // First page: a new adapter is created, tied to the selected task id when
                    // there is one.
                    if (adapter == null) {
                        boolean nameDisplay = prefs.getSettingAsInt(Preferences.SettingsKey.PGO_NAME_DISPLAY) == 0;
                        Long taskID = selectedTask != null ? selectedTask.getId() : null;
                        adapter = new OrderPGOListAdapter(OrderPGOListActivity.this, nameDisplay, taskID);
                        // The new adapter is attached below, on the main thread.
                        setAdapter = true;
                    }
                    // Rows get a location for distances only when GPS status is GOOD; otherwise
                    // null is passed.
                    Location where = Global.getInstance().getGeoLocation().getGPSStatus() != LocationStatusEnum.GOOD ? null : Global.getInstance().getGeoLocation().getBestLocation();
                    ((OrderPGOListAdapter) adapter)
                            .updateCollection(pageResult.pgo_list, where);
                    // The wrapped adapter's count leaves out the header and footer rows.
                    if (adapter.getCount() >= pageResult.total_records)
                        reachedLastPage = true;
                    // A new adapter is attached to the list; an existing one is only redrawn.
                    if (setAdapter)
                        listView.setAdapter(adapter);
                    else
                        adapter.notifyDataSetChanged();
                    break;
                case NO_INTERNET:
                    Tools.makeToast(OrderPGOListActivity.this, getString(R.string.noInternetConnection));
                    break;
                default:
            }
            // Runs for every result: the prompt returns when the list is empty, and both loading
            // indicators are hidden.
            if (listView.getAdapter() == null || listView.getAdapter().getCount() == 0)
                showPrompt(true);
            taskRunning(false);
            loadingMore(false);
        }
    }
}
