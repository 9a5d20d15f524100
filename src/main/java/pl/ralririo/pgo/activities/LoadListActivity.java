/*
 * Shows the loads belonging to one PGO, which arrives in the intent either as a PGOGet or as a
 * database PGO row, and keeps that list current. A GetLoadsTask runs on every resume, on each
 * EventUpdate or EventDeleteLoad, and on the reload message from the option dialogs. It asks the
 * SOAP server for the loads when a connection exists, merges in locally stored LoadPut rows, and
 * builds a fresh LoadListAdapter that onPostExecute attaches to the list view. EventAddEditLoad
 * patches the current adapter in place without a request. The preferences flags changes_blocked
 * and notes_blocked decide whether the add button shows and which dialog a tap opens, and NFC
 * foreground dispatch is active only between onResume and onPause.
 */
package pl.ralririo.pgo.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.adapters.LoadListAdapter;
import pl.ralririo.pgo.adapters.LoadListAdapterDB;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.dialogs.LoadOptionsBlockedNoteDialog;
import pl.ralririo.pgo.dialogs.LoadOptionsDialog;
import pl.ralririo.pgo.events.EventAddEditLoad;
import pl.ralririo.pgo.events.EventDeleteLoad;
import pl.ralririo.pgo.events.EventLocation;
import pl.ralririo.pgo.events.EventUpdate;
import pl.ralririo.pgo.events.EventUpdateCfg;
import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.location.enums.LocationStatusEnum;
import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.LoadGet;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.requests.GetLoadRequest;
import pl.ralririo.pgo.results.LoadResult;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

public class LoadListActivity extends BaseActivity {
    /**
     * Message code that loadListHandler reacts to: a message with this what clears the list and
     * starts a new GetLoadsTask. The handler is given to both option dialogs.
     */
    public static final int RELOAD_LIST_MESSAGE = 100;

    ListView listView = null;
    ProgressBar progressBar = null;

    TextView tvPGOTitle = null;
    TextView tvPGOCoords = null;
    TextView tvPGOAddress = null;
    Button btnAdd = null;

    /**
     * Replaced in doInBackground by each GetLoadsTask, so add/edit events patch whichever adapter
     * the latest task built. Null until the first task reaches that point, and the add/edit
     * handler then ignores the event.
     */
    LoadListAdapter listAdapter = null;
    /**
     * The most recent task. onResume and the event handlers cancel it before starting another, so
     * a cancelled AsyncTask does not reach onPostExecute and cannot attach a stale adapter.
     */
    GetLoadsTask task = null;

    Preferences prefs = null;
    DatabaseManager dbManager = null;
    /**
     * At most one of currentPGO and pgodb is set in onCreate, depending on the extra's class.
     * Wherever both are checked, currentPGO takes precedence.
     */
    PGOGet currentPGO = null;
    PGO pgodb = null;

    /**
     * Both values come from the intent and are passed unchanged into each LoadListAdapter.
     */
    String code;
    String rfid;

    String desc;
    /**
     * Set only by onPostExecute from the server's loadInfo. It is forwarded to the dialogs and to
     * the add screen only when non-empty, so it is absent until a load with an identifier has
     * finished.
     */
    String pgoId;

    /**
     * Cached copies of the preferences, refreshed by getCfgUpdate. The item click listener reads
     * them to pick a dialog.
     */
    private boolean isBlockedEdit = false;
    private boolean isBlockedNotes = false;

    ImageButton ibSettings;

    TextView tvClientIdentifier;
    TextView tvPgoIdentifier;
    TextView tvDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_list);

        EventBus.getDefault().register(this);

        prefs = new Preferences(LoadListActivity.this);
        dbManager = new DatabaseManager(LoadListActivity.this);

        // getExtras() must be non-null here. The same key carries either model class, and any
        // other type leaves both currentPGO and pgodb null.
        Object object = this.getIntent().getExtras().getSerializable("pgo_options_dialog_pgo_get");

        if (object != null) {
            if (object instanceof PGOGet) {
                this.currentPGO = (PGOGet) object;
                desc = currentPGO.description;
            } else if (object instanceof PGO) {
                pgodb = (PGO) object;
                desc = pgodb.getDescription();
            }
        }

        this.code = this.getIntent().getExtras().getString("load_code");
        this.rfid = this.getIntent().getExtras().getString("load_rfid");


        // setupControls must run before getCfgUpdate, because getCfgUpdate uses btnAdd, which
        // setupControls looks up.
        setupControls();

        getCfgUpdate();
    }

    @Subscribe
    public void onEvent(EventUpdateCfg event) {
        // Re-reads the blocking flags so that the add button and the next tap follow the new
        // settings without reopening the screen.
        getCfgUpdate();
    }

    /**
     * Unlike the check in setupControls, which can only hide the button, this also shows it again
     * once changes_blocked is cleared.
     */
    private void getCfgUpdate() {
        isBlockedEdit = prefs.getBoolean("changes_blocked");
        isBlockedNotes = prefs.getBoolean("notes_blocked");
        if (isBlockedEdit) {
            btnAdd.setVisibility(View.GONE);
        } else {
            btnAdd.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onEvent(EventDeleteLoad event) {
        // Force load update here to show deleted elements
        runOnUiThread(() -> {
            if (this.task != null) {
                this.task.cancel(true);
            }
            this.task = new GetLoadsTask();
            this.task.execute();
        });
    }

    @Subscribe
    public void onEvent(EventUpdate update) {
        // EventBus delivers on the posting thread by default, so cancelling and starting the task
        // are moved to the UI thread, where AsyncTask.execute must be called.
        runOnUiThread(() -> {
            if (task != null) {
                task.cancel(true);
            }
            task = new GetLoadsTask();
            task.execute();
        });
    }

    @Subscribe
    public void onEvent(EventLocation location) {
        // When a list has header or footer views, its adapter comes wrapped in a
        // HeaderViewListAdapter. The wrapped adapter is therefore taken out before the location is
        // passed on, and any other adapter type is left untouched.
        if (listView.getAdapter() != null) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter header = (HeaderViewListAdapter) listAdapter;
                if (header.getWrappedAdapter() != null && header.getWrappedAdapter() instanceof LoadListAdapterDB) {
                    LoadListAdapterDB loadListAdapterDB = (LoadListAdapterDB) header.getWrappedAdapter();
                    loadListAdapterDB.setCurrentLocation(location.getLocation());
                }
            } else if (listAdapter instanceof LoadListAdapterDB) {
                LoadListAdapterDB loadListAdapterDB = (LoadListAdapterDB) listAdapter;
                loadListAdapterDB.setCurrentLocation(location.getLocation());
            }
        }
    }

    @Subscribe
    public void onEvent(EventAddEditLoad wrapper) {
        // An event for an existing id edits the matching row in place. One without an id adds a
        // single new row. Neither case sends a request.
        if (wrapper == null) {
            return;
        }
        LoadPut loadPut = wrapper.getLoad();
        if (loadPut == null) {
            return;
        }
        if (this.listAdapter == null) {
            return;
        }

        ArrayList<LoadGet> list = this.listAdapter.getCollection();

        if (loadPut.id != null) {
            // Rows are matched by id. If no row matches, nothing changes and no refresh is
            // requested.
            for (LoadGet element : list) {
                if (loadPut.id.equals(element.id)) {
                    element.container_type_id = loadPut.container_type_id;
                    element.waste_id = loadPut.waste_id;
                    element.rfid_1 = loadPut.rfid_1;
                    element.rfid_2 = loadPut.rfid_2;
                    element.code = loadPut.code;
                    element.freq_id = loadPut.freq_id;
                    element.frequencyType = loadPut.frequency_id;
                    // Only the adapter notification is posted to the UI thread. The field writes
                    // above happen on whatever thread delivered the event.
                    runOnUiThread(() -> this.listAdapter.notifyDataSetChanged());
                    return;
                }
            }
        } else {
            // A missing id means a load created locally. It is wrapped in a one-element list and
            // given to updateCollection together with the location held by LoginActivity.
            ArrayList<LoadGet> onelist = new ArrayList<>();
            LoadGet element = new LoadGet();
            element.container_type_id = loadPut.container_type_id;
            element.waste_id = loadPut.waste_id;
            element.rfid_1 = loadPut.rfid_1;
            element.rfid_2 = loadPut.rfid_2;
            element.code = loadPut.code;
            element.freq_id = loadPut.freq_id;
            element.frequencyType = loadPut.frequency_id;
            onelist.add(element);
            runOnUiThread(() -> {
                listAdapter.updateCollection(onelist, LoginActivity.getLocation());
                listAdapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Tools.updateTheme(this);

        // Foreground dispatch routes NFC tag intents to this activity while it is in front. Null
        // filters and tech lists mean every tag is delivered here.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        PendingIntent mPendingIntent;
        // From Android 12 a PendingIntent must declare its mutability, and FLAG_MUTABLE lets the
        // system add the tag data. SINGLE_TOP sends the intent to the running instance instead of
        // creating a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }

        // Every return to the screen cancels any running load and starts a new one.
        if (this.task == null) {
            this.task = new GetLoadsTask();
        }
        this.task.cancel(true);

        this.task = new GetLoadsTask();
        this.task.execute();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Foreground dispatch has to be switched off before the activity leaves the foreground.
        // onResume switches it back on.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. Events therefore keep arriving, and keep starting
        // tasks, while the activity is paused.
        EventBus.getDefault().unregister(this);
    }

    private void setupControls() {
        this.listView = findViewById(R.id.activity_load_list_list_view);
        this.progressBar = findViewById(R.id.activity_load_list_progress_bar);
        this.tvPGOTitle = findViewById(R.id.activity_load_list_pgo_title);
        this.tvPGOCoords = findViewById(R.id.activity_load_list_pgo_coordinates);
        this.tvPGOAddress = findViewById(R.id.activity_load_list_pgo_address);
        this.btnAdd = findViewById(R.id.activity_load_list_add_load);
        tvDescription = findViewById(R.id.tv_description);
        tvClientIdentifier = findViewById(R.id.tv_client_identifier);
        tvPgoIdentifier = findViewById(R.id.tv_pgo_identifier);

        // The flag is read from a separate Preferences instance. getCfgUpdate repeats the check
        // right after and also handles the visible case.
        Preferences prefs = new Preferences(LoadListActivity.this);

        boolean changesBlocked = prefs.getBoolean("changes_blocked");

        if (changesBlocked)
            this.btnAdd.setVisibility(View.GONE);

        ibSettings = findViewById(R.id.ib_settings);
        ibSettings.setOnClickListener(v -> {
            Intent intent = new Intent(LoadListActivity.this, SettingsActivity.class);
            startActivity(intent);
        });

        // The description label stays hidden unless the PGO supplied a non-empty text.
        if (!StringUtils.isEmpty(desc)) {
            tvDescription.setText(desc);
            tvDescription.setVisibility(View.VISIBLE);
        }

        String defaultCoords = getString(R.string.noCoordinates);
        String defaultAddress = "";

        this.tvPGOTitle.setText(getString(R.string.loadsInPGO));
        // Coordinates use four decimals with grouping. For example, lat 52.229675 and lon
        // 21.012228 give "52.2297, 21.0122" in an English locale. The intent object counts as
        // having no position when location is null. The database row counts as having none when
        // either value is exactly zero.
        if (this.currentPGO != null) {
            this.tvPGOCoords.setText(this.currentPGO.location != null
                    ? String.format("%,.4f, %,.4f", this.currentPGO.location.lat, this.currentPGO.location.lon)
                    : defaultCoords);
            // The address line shows the model's toString only when its full address text is
            // non-empty; otherwise the line is left blank.
            this.tvPGOAddress.setText(this.currentPGO.address != null && !TextUtils.isEmpty(this.currentPGO.address.full)
                    ? this.currentPGO.toString() : defaultAddress);
        } else if (pgodb != null) {
            this.tvPGOCoords.setText(pgodb.getLongitude() != 0 && pgodb.getLatitude() != 0
                    ? String.format("%,.4f, %,.4f", pgodb.getLatitude(), pgodb.getLongitude())
                    : defaultCoords);
            this.tvPGOAddress.setText(pgodb.getAddress() != null && !TextUtils.isEmpty(pgodb.getAddress().full)
                    ? pgodb.toString() : defaultAddress);
        }

        // A tap opens a dialog only for a row that is not marked remove or isUpdate, that has a
        // server id, and only while no load is running. If only notes are blocked, the restricted
        // dialog opens. If both flags are set, nothing opens. The other two combinations open the
        // full dialog.
        this.listView.setOnItemClickListener((adapterView, view, i, l) -> {
            Bundle bundle = new Bundle();
            bundle.putSerializable("load_options_dialog_load_get", (Serializable) listView.getAdapter().getItem(i));
            // The PGO is passed on in whichever form arrived with the intent.
            bundle.putSerializable("pgo_options_dialog_pgo_get", this.currentPGO == null ? this.pgodb : this.currentPGO);
            if (!StringUtils.isEmpty(pgoId)) {
                bundle.putString("id_pgo", pgoId);
            }

            if (!listAdapter.getItem(i).remove && !listAdapter.getItem(i).isUpdate) {
                if (progressBar.getVisibility() == View.GONE) {
                    if (listAdapter.getItem(i).id != null) {
                        if (!isBlockedEdit && !isBlockedNotes) {
                            LoadOptionsDialog loadOptionsDialog = new LoadOptionsDialog(LoadListActivity.this, bundle, loadListHandler);
                            loadOptionsDialog.show();
                        } else if (isBlockedNotes && !isBlockedEdit) {
                            LoadOptionsBlockedNoteDialog loadOptionsBlockedNoteDialog = new LoadOptionsBlockedNoteDialog(LoadListActivity.this, bundle, loadListHandler);
                            loadOptionsBlockedNoteDialog.show();
                        } else if (isBlockedNotes && isBlockedEdit) {
                            return;
                        } else {
                            LoadOptionsDialog loadOptionsDialog = new LoadOptionsDialog(LoadListActivity.this, bundle, loadListHandler);
                            loadOptionsDialog.show();
                        }
                    }
                }
            }
        });

        this.btnAdd.setOnClickListener(view -> {
            Intent intent = new Intent(LoadListActivity.this, AddEditLoadActivity.class);
            // CLEAR_TOP: if AddEditLoadActivity is already in the back stack, the activities above
            // it are closed and that instance is reused.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pgo_options_dialog_pgo_get", this.currentPGO == null ? this.pgodb : this.currentPGO);

            if (!StringUtils.isEmpty(pgoId)) {
                intent.putExtra("id_pgo", pgoId);
            }

            startActivity(intent);
        });
    }

    /**
     * Loads the list off the UI thread. doInBackground ends with NEW_DATA whether or not the
     * server answered, so when offline the list consists of local rows only.
     */
    private class GetLoadsTask extends AsyncTask<Void, Void, Integer> {
        private final int BAD_RESULT = 0;
        private final int NO_DATA = 1;
        private final int NEW_DATA = 2;
        private final int NO_INTERNET = 3;

        /**
         * Holds the server reply, or a substitute built from local rows when there is none.
         * onPostExecute reads its loadInfo.
         */
        LoadResult resultLoad;

        @Override
        protected void onPreExecute() {
            // The visible progress bar also makes the item click listener ignore taps until the
            // task finishes.
            taskRunning(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The list belongs to one PGO: the object from the intent when given, otherwise the
            // database row; one not yet approved has no id. If neither extra was a PGOGet or PGO,
            // pgodb is null here and this line throws.
            Long pgo_id = currentPGO != null ? currentPGO.id : pgodb.getId();

            // A position is taken only when the GPS status is GOOD; otherwise null is passed to
            // the adapter.
            LocationStatusEnum statusEnum = Global.getInstance().getGeoLocation().getGPSStatus();
            Location bestGeoPosition = null;

            if (statusEnum == LocationStatusEnum.GOOD) {
                bestGeoPosition = Global.getInstance().getGeoLocation().getBestLocation();
            }

            // Read before the network call. This is every row of the local LoadPut table, for all
            // PGOs; the branches below filter by PGO.
            ArrayList<LoadPut> locallyNewList = updateLoadList();

            GetLoadRequest request = new GetLoadRequest();
            request.uid = prefs.getString("user_uid");
            // For a PGOGet the temporary id is sent as well; a database row supplies only its id.
            if (currentPGO != null) {
                request.pgo_id = currentPGO.id;
                request.pgo_tmp_id = currentPGO.tmp_id;
            } else {
                request.pgo_id = pgo_id;
            }

            resultLoad = null;

            // Without a connection no request is made. resultLoad then stays null, and the
            // local-only branch below runs.
            if (Tools.isConnected(LoadListActivity.this)) {
                SoapManager soapManager = new SoapManager(LoadListActivity.this);
                resultLoad = soapManager.invokeSoapMethod(request, this);
            }

            // No usable reply: the list is built from this PGO's local rows alone. Each row
            // becomes remove or isUpdate, and either flag stops the click listener from opening a
            // dialog. Example with pgo_id 42: rows (id 7, pgo 42, remove) and (id null, pgo 42)
            // give two entries, the first marked remove and the second isUpdate. A row for pgo 5
            // is skipped, and if pgo_id is null nothing is added.
            if (resultLoad == null || resultLoad.load_list == null) {
                resultLoad = new LoadResult();
                resultLoad.load_list = new ArrayList<>();

                for (LoadPut load : locallyNewList) {
                    if (load.pgo_id != null && load.pgo_id.equals(pgo_id)) {
                        LoadGet loadGet = new LoadGet();
                        loadGet.container_type_id = load.container_type_id;
                        loadGet.waste_id = load.waste_id;
                        loadGet.rfid_1 = load.rfid_1;
                        loadGet.rfid_2 = load.rfid_2;
                        loadGet.code = load.code;
                        loadGet.id = load.id;
                        loadGet.freq_id = load.freq_id;
                        loadGet.frequencyType = load.frequency_id;

                        if (load.remove != null && load.remove) {
                            loadGet.remove = true;
                        } else {
                            loadGet.isUpdate = true;
                        }

                        resultLoad.load_list.add(loadGet);
                    }
                }

            } else {
                // Two steps for each local row. First, any server row with the same positive id is
                // overwritten with the local values and flagged; this match ignores pgo_id.
                // Second, a local row without an id for this PGO is added as a new entry with no
                // flags. Example with pgo_id 42: server rows 7 and 8 plus local rows (id 8,
                // remove) and (id null, pgo 42) leave 7 unchanged, mark 8 remove, and add a third
                // row.
                if (locallyNewList.size() > 0) {
                    List<LoadGet> newLoads = new ArrayList<>();

                    for (LoadPut loadPut : locallyNewList) {
                        for (LoadGet loadGet : resultLoad.load_list) {
                            if (loadPut.id != null && loadPut.id > 0 && loadGet.id != null && loadGet.id > 0 && loadGet.id.equals(loadPut.id)) {
                                //Usawiamy wszystkie pola by mie po edycji wyświetlalo aktualne dane
                                loadGet.container_type_id = loadPut.container_type_id;
                                loadGet.waste_id = loadPut.waste_id;
                                loadGet.rfid_1 = loadPut.rfid_1;
                                loadGet.rfid_2 = loadPut.rfid_2;
                                loadGet.code = loadPut.code;
                                loadGet.id = loadPut.id;
                                loadGet.freq_id = loadPut.freq_id;
                                loadGet.frequencyType = loadPut.frequency_id;

                                if (loadPut.remove != null && loadPut.remove) {
                                    loadGet.remove = true;
                                } else {
                                    loadGet.isUpdate = true;
                                }
                            }
                        }

                        if (loadPut.pgo_id != null && loadPut.pgo_id.equals(pgo_id)) {
                            if (loadPut.id == null) {
                                LoadGet loadGet = new LoadGet();
                                loadGet.container_type_id = loadPut.container_type_id;
                                loadGet.waste_id = loadPut.waste_id;
                                loadGet.rfid_1 = loadPut.rfid_1;
                                loadGet.rfid_2 = loadPut.rfid_2;
                                loadGet.code = loadPut.code;
                                loadGet.id = loadPut.id;
                                loadGet.freq_id = loadPut.freq_id;
                                loadGet.frequencyType = loadPut.frequency_id;

                                newLoads.add(loadGet);
                            }
                        }
                    }

                    // The new rows are added after the loop because adding them inside it would
                    // modify load_list while it is being iterated.
                    resultLoad.load_list.addAll(newLoads);
                }
            }

            // Built on the background thread, including both dictionary queries. Container and
            // waste names come from the local Dictionary table, keyed by item_id.
            listAdapter = new LoadListAdapter(LoadListActivity.this,
                    getDictionaryAsHashMap(Dictionary.Type.CONTAINERS),
                    getDictionaryAsHashMap(Dictionary.Type.WASTES),
                    code,
                    rfid);

            if (resultLoad.load_list != null) {
                listAdapter.updateCollection(bestGeoPosition, resultLoad.load_list);
            }

            return NEW_DATA;
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case BAD_RESULT:
                    Tools.makeToast(LoadListActivity.this, getString(R.string.pagingBadResult));
                    break;
                case NO_DATA:
                    Tools.makeToast(LoadListActivity.this, getString(R.string.pagingNoData));
                    break;
                case NEW_DATA:
                    if (listAdapter != null) {
                        // Setting the adapter here, on the UI thread, is what makes the new result
                        // visible.
                        listView.setAdapter(listAdapter);

                        // A null loadInfo, as in a locally built result, leaves both identifier
                        // lines as they were.
                        if (resultLoad.loadInfo != null) {
                            if (!StringUtils.isEmpty(resultLoad.loadInfo.getClientIdentifier())) {
                                tvClientIdentifier.setText(String.format("%s %s", getString(R.string.id_client), resultLoad.loadInfo.getClientIdentifier()));
                                tvClientIdentifier.setVisibility(View.VISIBLE);
                            } else {
                                tvClientIdentifier.setVisibility(View.GONE);
                            }

                            if (!StringUtils.isEmpty(resultLoad.loadInfo.getPgoIdentifier())) {
                                // translation_version 1 changes only the label in front of the
                                // identifier; pgoId is stored in both branches.
                                if (prefs.getInteger("translation_version") == 1) {
                                    tvPgoIdentifier.setText(String.format("%s %s", getString(R.string.code_pgo), resultLoad.loadInfo.getPgoIdentifier()));
                                    pgoId = resultLoad.loadInfo.getPgoIdentifier();
                                } else {
                                    tvPgoIdentifier.setText(String.format("%s %s", getString(R.string.pgo_id), resultLoad.loadInfo.getPgoIdentifier()));
                                    pgoId = resultLoad.loadInfo.getPgoIdentifier();
                                }
                                tvPgoIdentifier.setVisibility(View.VISIBLE);
                            } else {
                                tvPgoIdentifier.setVisibility(View.GONE);
                            }
                        }


                    } else {
                        Tools.makeToast(LoadListActivity.this, getString(R.string.unexpectedErrorOccured));
                    }
                    break;

                case NO_INTERNET:
                    Tools.makeToast(LoadListActivity.this, getString(R.string.noInternetConnection));
                    if (listAdapter != null) {
                        listView.setAdapter(listAdapter);
                    }
                    break; //Pokaz zawartosc listy z bazy danych
            }

            // Hiding the progress bar lets the click listener accept taps again.
            taskRunning(false);
        }
    }

    /**
     * Maps item_id to value for one dictionary type from the local Dictionary table. An empty
     * result gives an empty map, and when an item_id repeats, the last row read wins. The cursor
     * is closed before returning.
     */
    private HashMap<Long, String> getDictionaryAsHashMap(Integer dictionary) {
        String[] projection = {
                "_id",
                "item_id",
                "dictionary_id",
                "value"
        };

        // For example, a dictionary value of 3 gives the selection "dictionary_id = 3".
        String where = String.format("%s = %s", "dictionary_id", dictionary);
        Cursor cursorDict = dbManager.query("Dictionary", projection, where, null, null);

        HashMap<Long, String> dictMap = new HashMap<>();
        if (cursorDict.moveToFirst()) {
            do {
                dictMap.put(cursorDict.getLong(cursorDict.getColumnIndex("item_id")),
                        cursorDict.getString(cursorDict.getColumnIndex("value")));
            }
            while (cursorDict.moveToNext());
        }
        cursorDict.close();

        return dictMap;
    }

    /**
     * The progress bar doubles as the busy flag that the item click listener checks.
     */
    private void taskRunning(Boolean running) {
        this.progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    /**
     * Created during construction on the main thread, so it handles messages on the UI thread,
     * where starting an AsyncTask is allowed. Clearing the adapter first empties the view until
     * the new adapter arrives.
     */
    private Handler loadListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                if (msg.what == RELOAD_LIST_MESSAGE) {
                    LoadListActivity.this.listView.setAdapter(null);
                    LoadListActivity.this.task = new GetLoadsTask();
                    LoadListActivity.this.task.execute();
                }
            }
        }
    };

    /**
     * Reads every locally saved LoadPut row into models and normalises empty values. Ids and
     * numeric keys of zero or less become null, empty strings become null, and remove is true for
     * any nonzero integer. Example: load_id 0 and code "" give id null and code null, which
     * doInBackground treats as a new load.
     */
    private ArrayList<LoadPut> updateLoadList() {
        // Load list of loads which are locally added, but not sent to server
        ArrayList<LoadPut> newLoads = new ArrayList<>();
        Cursor cursor;

        cursor = dbManager.query("LoadPut",
                getProjection(),
                null,                    // sekcja where
                null,                    // argumenty dla sekcji where
                null);

        if (cursor.moveToFirst()) {
            do {
                LoadPut loadPut = new LoadPut();
                // The location object has to exist before lat and lon are assigned. Both values
                // are kept as read, even when they are zero.
                loadPut.location = new GpsCoordinates();
                loadPut.id = cursor.getLong(cursor.getColumnIndex("load_id"));
                loadPut.id = loadPut.id <= 0 ? null : loadPut.id;
                loadPut.pgo_id = cursor.getLong(cursor.getColumnIndex("pgo_id"));
                loadPut.pgo_id = loadPut.pgo_id <= 0 ? null : loadPut.pgo_id;
                loadPut.pgo_tmp_id = cursor.getLong(cursor.getColumnIndex("pgo_tmp_id"));
                loadPut.pgo_tmp_id = loadPut.pgo_tmp_id <= 0 ? null : loadPut.pgo_tmp_id;
                loadPut.location.lat = cursor.getDouble(cursor.getColumnIndex("location_lat"));
                loadPut.location.lon = cursor.getDouble(cursor.getColumnIndex("location_lon"));
                loadPut.code = cursor.getString(cursor.getColumnIndex("code"));
                loadPut.code = TextUtils.isEmpty(loadPut.code) ? null : loadPut.code;
                loadPut.container_type_id = cursor.getLong(cursor.getColumnIndex("container_type_id"));
                loadPut.container_type_id = loadPut.container_type_id <= 0 ? null : loadPut.container_type_id;
                loadPut.waste_id = cursor.getLong(cursor.getColumnIndex("waste_id"));
                loadPut.waste_id = loadPut.waste_id <= 0 ? null : loadPut.waste_id;
                loadPut.inventory_date = cursor.getString(cursor.getColumnIndex("inventory_date"));
                loadPut.inventory_date = TextUtils.isEmpty(loadPut.inventory_date) ? null : loadPut.inventory_date;
                loadPut.remove = cursor.getInt(cursor.getColumnIndex("remove")) != 0;
                loadPut.rfid_1 = cursor.getString(cursor.getColumnIndex("rfid_1"));
                loadPut.rfid_1 = TextUtils.isEmpty(loadPut.rfid_1) ? null : loadPut.rfid_1;
                loadPut.rfid_2 = cursor.getString(cursor.getColumnIndex("rfid_2"));
                loadPut.rfid_2 = TextUtils.isEmpty(loadPut.rfid_2) ? null : loadPut.rfid_2;
                loadPut.comm_id = cursor.getLong(cursor.getColumnIndex("comm_id"));
                loadPut.comm_id = loadPut.comm_id <= 0 ? null : loadPut.comm_id;
                loadPut.freq_id = cursor.getLong(cursor.getColumnIndex("freq_id"));
                loadPut.freq_id = loadPut.freq_id <= 0 ? null : loadPut.freq_id;
                loadPut.frequency_id = cursor.getLong(cursor.getColumnIndex("frequency_id"));
                loadPut.frequency_id = loadPut.frequency_id <= 0 ? null : loadPut.frequency_id;
                loadPut.address = cursor.getString(cursor.getColumnIndex("address"));
                loadPut.address = TextUtils.isEmpty(loadPut.address) ? null : loadPut.address;

                newLoads.add(loadPut);
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return newLoads;
    }

    /**
     * Column list for the LoadPut query. getColumnIndex in updateLoadList returns -1 for any name
     * that is not requested here.
     */
    private String[] getProjection() {
        String[] projection = {
                "_id",
                "load_id",
                "pgo_id",
                "pgo_tmp_id",
                "container_type_id",
                "waste_id",
                "location_lon",
                "location_lat",
                "code",
                "rfid_1",
                "rfid_2",
                "remove",
                "inventory_date",
                "frequency_id",
                "login",
                "firm",
                "task_id",
                "comm_id",
                "freq_id",
                "address"
        };

        return projection;
    }
}
