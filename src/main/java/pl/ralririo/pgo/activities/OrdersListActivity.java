/*
 * Shows the loads of one PGO and opens an option dialog for the load that is tapped. If the start
 * intent carries a stored PGO, the loads come from the local database, filtered by that PGO and
 * the task id. If it carries a PGOGet, GetLoadsTask fetches them through SOAP and fills a
 * LoadListAdapter. Static fields hold the list view, the PGO, the task id and the database
 * manager, so the static updateView can rebuild the list without an instance. While the screen is
 * resumed, NFC tags are routed to it and their id, as hex, goes to the open order dialog; block
 * flags read from preferences decide which dialog, if any, opens.
 */
package pl.ralririo.pgo.activities;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jb.smartkit.smartdatabase.database.Limit;
import com.jb.smartkit.smartdatabase.database.Select;

import java.io.Serializable;
import java.math.BigInteger;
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
import pl.ralririo.pgo.dialogs.OrderLoadOptionsBlockedNoteDialog;
import pl.ralririo.pgo.dialogs.OrderLoadOptionsDialog;
import pl.ralririo.pgo.events.EventLocation;
import pl.ralririo.pgo.events.EventUpdateCfg;
import pl.ralririo.pgo.global.Global;
import pl.ralririo.pgo.location.enums.LocationStatusEnum;
import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.databasemodels.Info;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.requests.GetLoadRequest;
import pl.ralririo.pgo.results.LoadResult;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

public class OrdersListActivity extends BaseActivity {

    /**
     * Value of Message.what that makes loadListHandler rebuild the list; the handler ignores every
     * other value.
     */
    public static final int RELOAD_LIST_MESSAGE = 100;

    String tagNFC, desc, code;
    /**
     * Each new instance overwrites these statics in onCreate and setupControls, so updateView
     * works on the most recently created screen.
     */
    static DatabaseManager dbManager;
    static PGO pgodb;
    static ListView listView;
    ProgressBar progressBar = null;
    TextView tvPGOTitle = null, tvPGOCoords = null, tvPGOAddress = null, tvDescription, tvClientIdentifier, tvPgoIdentifier;
    Button btnAdd = null;
    ImageButton ibSettings;
    LoadListAdapter listAdapter = null;
    Dialog dialog;
    OrderLoadOptionsDialog dialog2;
    private Info info;

    GetLoadsTask task = null;

    Preferences prefs = null;
    PGOGet currentPGO = null;
    /**
     * Holds the load tapped last; the same object is also put into the dialog bundle.
     */
    public static Load load;
    /**
     * Read from the start intent. The database queries parse it with Long.parseLong, so it must
     * hold a decimal number whenever pgodb is set.
     */
    public static String taskId;
    /**
     * Mirror the changes_blocked and notes_blocked preferences; getCfgUpdate refreshes them and
     * each list tap reads them.
     */
    private boolean isBlockedEdit = false,
            isBlockedNotes = false;
    private SharedPreferences sp;


    /**
     * Like code, this comes from the intent extras and is handed to both adapter kinds; updateView
     * passes empty strings instead.
     */
    String rfid;

    /**
     * Rebuilds the database-backed list from the static state and does nothing while the screen
     * shows network data, that is while pgodb is null. Unlike the handler, it passes empty strings
     * for code and rfid.
     */
    public static void updateView(Context context){
        if (pgodb != null) {
            LoadListAdapterDB adapter = new LoadListAdapterDB(context, getDictionaryAsHashMap(Dictionary.Type.CONTAINERS), getDictionaryAsHashMap(Dictionary.Type.WASTES), Select.select(Load.class)
                    .whereEqual("pgo_id", pgodb).
                    whereEqual("task_id", Long.parseLong(taskId)).findList(), "", "");
            listView.setAdapter(adapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        EventBus.getDefault().register(this);

        // Configures the progress dialog held in EmergencyPickupActivity's static field and binds
        // it to this activity's context.
        EmergencyPickupActivity.progressDialog = new ProgressDialog(this);
        EmergencyPickupActivity.progressDialog.setCancelable(true);
        EmergencyPickupActivity.progressDialog.setMessage(getString(R.string.pleaseWait));
        sp = getSharedPreferences("pfref", MODE_PRIVATE);

        // Hides the soft keyboard if some view still has focus when the screen opens.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        prefs = new Preferences(this);
        dbManager = new DatabaseManager(this);

        // The PGO arrives under one key in two forms. A PGOGet selects the network path and clears
        // the static pgodb, which may still hold the PGO of an earlier instance; a PGO selects the
        // database path. Any other type, or no extra, leaves both unset.
        Serializable extra = getIntent().getExtras().getSerializable("pgo_options_dialog_pgo_get");
        if (extra != null) {
            if (extra instanceof PGOGet) {
                currentPGO = (PGOGet) extra;
                pgodb = null;
                desc = currentPGO.description;

                // info is looked up in the local Info table by the same id in both branches and
                // later supplies id_pgo to the dialogs.
                info = getPgoInfo(currentPGO.id);
            } else if (extra instanceof PGO) {
                pgodb = (PGO) extra;
                desc = pgodb.getDescription();

                info = getPgoInfo(pgodb.getId());
            }

        }
        code = getIntent().getExtras().getString("load_code");
        rfid = getIntent().getExtras().getString("load_rfid");

        taskId = getIntent().getExtras() != null ? getIntent().getExtras().getString("task_id") : null;
        setupControls();

        // Queues the first list load; it runs later on the main thread, not inside onCreate.
        loadListHandler.sendEmptyMessage(RELOAD_LIST_MESSAGE);

        // The flags are read after setupControls, which itself hides the add button by reading the
        // preference directly.
        getCfgUpdate();
    }

    /**
     * Returns the first Info row whose id matches, or null when the query yields null or no rows.
     */
    private Info getPgoInfo(long id) {
        List<Info> infos = Select.select(Info.class)
                .whereEqual("id", id)
                .limit(new Limit(1))
                .findList();
        return infos != null && infos.size() > 0 ? infos.get(0) : null;
    }

    @Subscribe
    public void onEvent(EventLocation event) {
        // When the list has header or footer views, ListView wraps the adapter in a
        // HeaderViewListAdapter, so the real adapter is unwrapped first. Only the database adapter
        // receives live location updates; the network adapter gets a single location when it is
        // filled.
        if (listView.getAdapter() != null) {
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter) listView.getAdapter();
                if (wrapperAdapter.getWrappedAdapter() != null
                        && wrapperAdapter.getWrappedAdapter() instanceof LoadListAdapterDB) {
                    ((LoadListAdapterDB) wrapperAdapter.getWrappedAdapter()).setCurrentLocation(event.getLocation());
                }
            } else if (listView.getAdapter() instanceof LoadListAdapterDB) {
                ((LoadListAdapterDB) listView.getAdapter()).setCurrentLocation(event.getLocation());
            }
        }
    }

    /**
     * Runs on the main thread. The same handler is passed to every option dialog opened from the
     * list.
     */
    private Handler loadListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case RELOAD_LIST_MESSAGE:
                        // Clearing the adapter first leaves the list empty while a network fetch
                        // is running.
                        listView.setAdapter(null);
                        if (pgodb != null) {
                            LoadListAdapterDB adapter = new LoadListAdapterDB(OrdersListActivity.this, getDictionaryAsHashMap(Dictionary.Type.CONTAINERS), getDictionaryAsHashMap(Dictionary.Type.WASTES), Select.select(Load.class)
                                    .whereEqual("pgo_id", pgodb).
                                    whereEqual("task_id", Long.parseLong(taskId)).findList(), code, rfid);
                            listView.setAdapter(adapter);
                        } else {
                            task = new GetLoadsTask();
                            task.execute();
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        resolveIntent(intent);
    }

    // Turns the NFC tag id into the hex code passed on to the open options dialog.
    void resolveIntent(Intent intent) {
        Tag myTag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        byte[] tagId = myTag.getId();
        String txtTagId = new String();

        final StringBuilder sb = new StringBuilder();

        if (tagId != null) {
            for (byte b : tagId) {
                sb.append(String.format("%02X", b));
            }
            for (byte aData : tagId) {
                // Masking with 0xFF reads the byte as 0 to 255, so byte -95 becomes 161 and is
                // written a1. Single digits get a leading zero, so 4 becomes 04, and the id {0x04,
                // 0xA1} yields 04:a1: here.
                String part = Integer.toHexString(aData & 0xFF);
                if (part.length() == 1) {
                    part = "0" + part;
                }
                txtTagId += part + ":";
            }
            // Drops the trailing colon, which gives 04:a1 in that example.
            String str = txtTagId != null ? txtTagId.substring(0, txtTagId.length() - 1) : "";
            // The colon-free hex is parsed as base 16. "04a1" gives 1185. Ids of any length are
            // read as unsigned values.
            String decimal = new BigInteger(str.replace(":", ""), 16).toString();
            String hex = Tools.toHEX(decimal);

            // Only the dialog held in the dialog2 field receives the code. That field is set only
            // where a full OrderLoadOptionsDialog is opened from the list.
            if (dialog2 != null) {
                dialog2.checkTagNFC(hex);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Tools.updateTheme(this);

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        PendingIntent nfcPendingIntent;
        // From Android 12 a PendingIntent must declare its mutability; it is mutable here so the
        // system can add the tag extras when it fires. SINGLE_TOP delivers the tag to this
        // instance through onNewIntent instead of starting a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            nfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            nfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        }

        if (nfcAdapter != null) {
            // With null filters and null tech lists, every discovered tag is sent to this activity
            // while it is in the foreground.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }

        // Reloads the list on every resume, using the same two paths as the handler, so changes
        // made in other screens show up on return.
        if (pgodb != null) {
            LoadListAdapterDB adapter = new LoadListAdapterDB(this, getDictionaryAsHashMap(Dictionary.Type.CONTAINERS), getDictionaryAsHashMap(Dictionary.Type.WASTES), Select.select(Load.class)
                    .whereEqual("pgo_id", pgodb).
                    whereEqual("task_id", Long.parseLong(taskId)).findList(), code, rfid);
            listView.setAdapter(adapter);
        } else {
            task = new GetLoadsTask();
            task.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (nfcAdapter != null) {
            // Foreground dispatch must be turned off before the activity leaves the foreground.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so a destroyed screen stops receiving location
        // and config events.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Builds a map from item_id to value for one dictionary, reading column 1 as the key and
     * column 3 as the value. An empty result gives an empty map, and a repeated item_id keeps the
     * last row. It uses the static dbManager, so onCreate must have run first.
     */
    private static HashMap<Long, String> getDictionaryAsHashMap(Integer dictionaryId) {
        String[] columns = {"_id", "item_id", "dictionary_id", "value"};
        String where = String.format("%s = %s", "dictionary_id", dictionaryId);
        Cursor dictionaryValuesCursor = dbManager.query("Dictionary", columns, where, null, null);

        HashMap<Long, String> dictionaryAsHashMap = new HashMap<>();
        if (dictionaryValuesCursor.moveToFirst()) {
            do {
                long id = dictionaryValuesCursor.getLong(1);
                String value = dictionaryValuesCursor.getString(3);
                dictionaryAsHashMap.put(id, value);
            } while (dictionaryValuesCursor.moveToNext());
        }
        dictionaryValuesCursor.close();
        return dictionaryAsHashMap;
    }


    private void setupControls() {
        listView = findViewById(R.id.activity_load_list_list_view);
        progressBar = findViewById(R.id.activity_load_list_progress_bar);

        tvPGOTitle = findViewById(R.id.activity_load_list_pgo_title);
        tvPGOCoords = findViewById(R.id.activity_load_list_pgo_coordinates);
        tvPGOAddress = findViewById(R.id.activity_load_list_pgo_address);
        btnAdd = findViewById(R.id.activity_load_list_add_load);
        tvDescription = findViewById(R.id.tv_description);
        tvClientIdentifier = findViewById(R.id.tv_client_identifier);
        tvPgoIdentifier = findViewById(R.id.tv_pgo_identifier);

        // This preference is read only here, so a later EventUpdateCfg changes tap behaviour but
        // not this button.
        if (new Preferences(this).getBoolean("changes_blocked"))
            btnAdd.setVisibility(View.GONE);

        ibSettings = findViewById(R.id.ib_settings);

        ibSettings.setOnClickListener(v -> {
            startActivity(new Intent(OrdersListActivity.this, SettingsActivity.class));
        });

        if (!StringUtils.isEmpty(desc)) {
            tvDescription.setText(desc);
            tvDescription.setVisibility(View.VISIBLE);
        }

        // addressNotAssigned is empty, so a PGO without a full address shows a blank line.
        String coordinatesNotAssigned = getString(R.string.noCoordinates), addressNotAssigned = "";



        tvPGOTitle.setText(getString(R.string.loadsInPGO));

        if (currentPGO != null) {
            // %,.4f gives four decimals with locale grouping, so 52.22967 and 21.01222 show as
            // 52.2297, 21.0122 in an English locale.
            tvPGOCoords.setText(currentPGO.location != null ? String.format("%,.4f, %,.4f", currentPGO.location.lat, currentPGO.location.lon) : coordinatesNotAssigned);
            tvPGOAddress.setText(currentPGO.address != null && !TextUtils.isEmpty(currentPGO.address.full) ? currentPGO.toString() : addressNotAssigned);
        } else if (pgodb != null) {
            // A stored PGO counts as having no coordinates when either its latitude or its
            // longitude is exactly 0.
            tvPGOCoords.setText(pgodb.getLongitude() != 0 && pgodb.getLatitude() != 0 ? String.format("%,.4f, %,.4f", pgodb.getLatitude(), pgodb.getLongitude()) : coordinatesNotAssigned);
            tvPGOAddress.setText(pgodb.getAddress() != null && !TextUtils.isEmpty(pgodb.getAddress().full) ? pgodb.toString() : addressNotAssigned);
        }

        // The tapped load and its PGO go into the bundle; task_id and id_pgo are added only when
        // they are non-empty.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle b = new Bundle();
            load = (Load) listView.getAdapter().getItem(position);
            b.putSerializable("load_options_dialog_load_get", load);
            b.putSerializable("pgo_options_dialog_pgo_get", currentPGO != null ? currentPGO : pgodb);
            if (!StringUtils.isEmpty(taskId)) {
                b.putString("task_id", taskId);
            }

            if (info != null && !StringUtils.isEmpty(info.getPgoIdentifier())) {
                b.putString("id_pgo", info.getPgoIdentifier());
            }

            // A load whose actionType is above 0 gets the order dialogs; zero, a negative value or
            // null gets the plain load dialogs. In each group the flags decide: with nothing
            // blocked or only edits blocked the full dialog opens, with only notes blocked the
            // note-blocked variant opens, and with both blocked nothing opens.
            if (load.getActionType() != null) {
                if (load.getActionType() > 0) {
                    if (!isBlockedEdit && !isBlockedNotes) {
                        dialog2 = new OrderLoadOptionsDialog(OrdersListActivity.this, b, loadListHandler);
                        dialog2.show();
                    } else if (isBlockedNotes && !isBlockedEdit) {
                        // This local shadows the field, so NFC codes from resolveIntent never
                        // reach this dialog.
                        OrderLoadOptionsBlockedNoteDialog dialog2 = new OrderLoadOptionsBlockedNoteDialog(OrdersListActivity.this, b, loadListHandler);
                        dialog2.show();
                    } else if (isBlockedNotes && isBlockedEdit) {

                    } else {
                        dialog2 = new OrderLoadOptionsDialog(OrdersListActivity.this, b, loadListHandler);
                        dialog2.show();
                    }
                } else {
                    if (!isBlockedEdit && !isBlockedNotes) {
                        LoadOptionsDialog dialog = new LoadOptionsDialog(OrdersListActivity.this, b, loadListHandler);
                        dialog.show();
                    } else if (isBlockedNotes && !isBlockedEdit) {
                        LoadOptionsBlockedNoteDialog dialog2 = new LoadOptionsBlockedNoteDialog(OrdersListActivity.this, b, loadListHandler);
                        dialog2.show();
                    } else if (isBlockedNotes && isBlockedEdit) {

                    } else {
                        LoadOptionsDialog dialog = new LoadOptionsDialog(OrdersListActivity.this, b, loadListHandler);
                        dialog.show();
                    }
                }
            } else {
                if (!isBlockedEdit && !isBlockedNotes) {
                    LoadOptionsDialog dialog = new LoadOptionsDialog(OrdersListActivity.this, b, loadListHandler);
                    dialog.show();
                } else if (isBlockedNotes && !isBlockedEdit) {
                    LoadOptionsBlockedNoteDialog dialog2 = new LoadOptionsBlockedNoteDialog(OrdersListActivity.this, b, loadListHandler);
                    dialog2.show();
                } else if (isBlockedNotes && isBlockedEdit) {

                } else {
                    LoadOptionsDialog dialog = new LoadOptionsDialog(OrdersListActivity.this, b, loadListHandler);
                    dialog.show();
                }
            }
        });

        // Opens the add screen for the same PGO; CLEAR_TOP removes the activities above an
        // AddEditLoadActivity that is already in the back stack.
        btnAdd.setOnClickListener(v -> {
            Intent intent = new Intent(OrdersListActivity.this, AddEditLoadActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pgo_options_dialog_pgo_get", currentPGO != null ? currentPGO : pgodb);
            startActivity(intent);
        });
    }

    /**
     * Re-reads the block flags whenever the configuration is updated elsewhere.
     */
    @Subscribe
    public void onEvent(EventUpdateCfg event) {
        getCfgUpdate();
    }

    private void getCfgUpdate() {
        isBlockedEdit = prefs.getBoolean("changes_blocked");
        isBlockedNotes = prefs.getBoolean("notes_blocked");
    }

    private void taskRunning(Boolean running) {
        progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches the loads of currentPGO over SOAP in the background and shows them, with the client
     * and PGO identifiers, on the main thread. The progress bar stays visible from start to end.
     */
    private class GetLoadsTask extends AsyncTask<Void, Void, Integer> {
        private final int BAD_RESULT = 0,
                NO_DATA = 1,
                NEW_DATA = 2,
                NO_INTERNET = 3;

        LoadResult resultLoad = null;

        @Override
        protected void onPreExecute() {
            taskRunning(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Location location = null;

            // The location passed to the adapter is null unless the GPS status is GOOD.
            if (Global.getInstance().getGeoLocation().getGPSStatus() == LocationStatusEnum.GOOD) {
                location = Global.getInstance().getGeoLocation().getBestLocation();
            }

            GetLoadRequest params1 = new GetLoadRequest();
            params1.uid = prefs.getString("user_uid");
            // Needs currentPGO, which is set only when the intent carried a PGOGet.
            params1.pgo_id = currentPGO.id;
            params1.pgo_tmp_id = currentPGO.tmp_id;

            if (Tools.isConnected(OrdersListActivity.this)) {
                // The task itself is passed along with the request; a null reply counts as a bad
                // result.
                resultLoad = (LoadResult) new SoapManager(OrdersListActivity.this).invokeSoapMethod(params1, this);

                if (resultLoad == null) {
                    return BAD_RESULT;
                } else {
                    // The adapter is built off the main thread but attached only in onPostExecute.
                    // With a null load_list it stays empty and is still shown as new data.
                    listAdapter = new LoadListAdapter(OrdersListActivity.this, getDictionaryAsHashMap(Dictionary.Type.CONTAINERS), getDictionaryAsHashMap(Dictionary.Type.WASTES), code, rfid);

                    if (resultLoad.load_list != null) {
                        listAdapter.updateCollection(resultLoad.load_list, location);
                    }
                    return NEW_DATA;
                }
            } else {
                return NO_INTERNET;
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case BAD_RESULT:
                    Tools.makeToast(OrdersListActivity.this, getString(R.string.pagingBadResult));
                    break;
                case NO_DATA:
                    Tools.makeToast(OrdersListActivity.this, getString(R.string.pagingNoData));
                    break;
                case NEW_DATA:
                    if (listAdapter != null) {
                        listView.setAdapter(listAdapter);

                        // The identifier rows are updated only when the reply carries loadInfo;
                        // otherwise they keep their previous visibility.
                        if(resultLoad.loadInfo != null) {
                            if(!StringUtils.isEmpty(resultLoad.loadInfo.getClientIdentifier())) {
                                tvClientIdentifier.setText(String.format("%s %s", getString(R.string.id_client), resultLoad.loadInfo.getClientIdentifier()));
                                tvClientIdentifier.setVisibility(View.VISIBLE);
                            } else {
                                tvClientIdentifier.setVisibility(View.GONE);
                            }

                            if(!StringUtils.isEmpty(resultLoad.loadInfo.getPgoIdentifier())) {
                                // translation_version 1 labels the identifier with code_pgo; any
                                // other value uses pgo_id.
                                if (prefs.getInteger("translation_version") == 1) {
                                    tvPgoIdentifier.setText(String.format("%s %s", getString(R.string.code_pgo), resultLoad.loadInfo.getPgoIdentifier()));
                                } else {
                                    tvPgoIdentifier.setText(String.format("%s %s", getString(R.string.pgo_id), resultLoad.loadInfo.getPgoIdentifier()));
                                }

                                tvPgoIdentifier.setVisibility(View.VISIBLE);
                            } else {
                                tvPgoIdentifier.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        Tools.makeToast(OrdersListActivity.this, getString(R.string.unexpectedErrorOccured));
                    }
                    break;
                case NO_INTERNET:
                    Tools.makeToast(OrdersListActivity.this, getString(R.string.noInternetConnection));
                    break;
            }

            // Runs after the switch for every result code, so the progress bar is hidden whatever
            // the outcome.
            taskRunning(false);
        }
    }

    private void checkTagNFC(String tagNFC){
        this.tagNFC = tagNFC;
    }
}
