/*
 * Lists the estates that belong to one PGO and, when the "cp_ auto_login" preference is on, opens
 * a tapped estate in WebActivity at a URL fetched for it. onCreate reads the PGO from the intent
 * extras, which may hold a PGOGet or a database PGO, then binds the views and starts the load in
 * prepareView. For a database PGO the load syncs estates when the device is online and then reads
 * the undeleted local Estate rows of that PGO; for a PGOGet it fetches the estates online by id.
 * The result fills a new PGOPropertyAdapter, and taps go through loadUrl, which fetches the URL on
 * the thread pool and hands it back through OnLoadUrl on the UI thread.
 */
package pl.ralririo.pgo.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jb.smartkit.smartdatabase.database.Select;

import java.io.Serializable;
import java.util.List;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.adapters.PGOPropertyAdapter;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.databasemodels.Estate;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.results.GetCapitaPanelAutoLoginResult;
import pl.ralririo.pgo.results.GetPGOEstatesResult;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

public class PGOPropertyActivity extends BaseActivity {

    private Preferences prefs = null;

    /**
     * Only one of these two is set from the extras; prepareView reads whichever is non-null.
     */
    private PGOGet currentPGO;
    private PGO currentPGODB;
    private TextView tvPgoDescription;
    private Button btnBackToPgoList;
    /**
     * Stays null until the estate load finishes, which is why onPause checks it.
     */
    PGOPropertyAdapter adapter;
    private ListView lvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_property);
        Tools.updateTheme(this);
        prefs = new Preferences(this);

        // loadPgo must come before prepareView, because prepareView reads the PGO it sets.
        loadPgo();
        bindViews();
        prepareView();

    }

    @Override
    public void onResume() {
        super.onResume();

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null && prefs != null) {
           // Pushes the current APP_THEME setting into the adapter each time the activity pauses.
           adapter.setTheme(prefs.getSettingAsInt(Preferences.SettingsKey.APP_THEME));
        }
    }

    private void loadPgo() {
        if (getIntent() == null)
            finish();

        Serializable ser = getIntent().getExtras().getSerializable("pgo_options_dialog_pgo_get");
        if(ser != null) {
            if(ser instanceof PGOGet) {
                currentPGO = (PGOGet)ser;
            } else if(ser instanceof PGO) {
                currentPGODB = (PGO)ser;
            }
        }
        if (currentPGO == null && currentPGODB == null)
            finish();
    }

    private void bindViews() {
        tvPgoDescription = findViewById(R.id.activityTopPGO);
        btnBackToPgoList = findViewById(R.id.back_to_pgo_list);
        lvContent = findViewById(R.id.content_list);
        // When auto-login is off, the list is made non-clickable, and prepareView attaches no item
        // click listener either.
        if(!prefs.getBoolean("cp_ auto_login"))
        {
            lvContent.setClickable(false);
        }
    }

    private void prepareView() {
        // When both are set, the PGOGet's description is used.
        tvPgoDescription.setText(currentPGO != null ? currentPGO.description() : currentPGODB.description());

        btnBackToPgoList.setOnClickListener(v -> onBackPressed());

        ImageButton ibSettings = findViewById(R.id.ib_settings);
        ibSettings.setOnClickListener(view -> {
            Intent intent = new Intent(PGOPropertyActivity.this, SettingsActivity.class);
            startActivity(intent);
        });

        Preferences prefs = new Preferences(this);
        String uid = prefs.getString("user_uid");


        new AsyncTask<Void, Void, List<Estate>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog(getString(R.string.loading));
            }

            @Override
            protected List<Estate> doInBackground(Void... voids) {
                if (currentPGODB != null) {
                    //Download fresh data
                    if (Tools.isConnected(getApplicationContext())) {
                        // Syncing first lets the query below see fresh rows; when offline, it
                        // returns whatever is already stored locally.
                        GetPGOEstatesResult.syncEstates(getApplicationContext(), uid, currentPGODB);
                    }
                    // Soft-deleted estates are left out by the is_deleted filter.
                    return Select.select(Estate.class)
                            .whereEqual("pgo", currentPGODB)
                            .whereEqual("is_deleted", false)
                            .findList();
                } else {
                    // Whatever the online call returns is passed on as is; a null result leaves
                    // the adapter empty.
                    return GetPGOEstatesResult.getEstatesOnline(getApplicationContext(), uid, currentPGO.id);
                }
            }

            @Override
            protected void onPostExecute(List<Estate> response) {
                super.onPostExecute(response);
                // A new adapter is built on every completion and stays empty if the load returned
                // null.
                adapter = new PGOPropertyAdapter(PGOPropertyActivity.this);
                if (response != null) {
                    adapter.setItems(response);
                }

                if (lvContent != null) {
                    lvContent.setAdapter(adapter);
                    // Position i maps straight to adapter.getItem, so the tapped row's Estate is
                    // what loadUrl receives.
                    if(prefs.getBoolean("cp_ auto_login")){
                        lvContent.setOnItemClickListener((adapterView, view, i, l) -> {
                            loadUrl(adapter.getItem(i), url -> {
                                // A null or empty URL shows an error toast instead of opening
                                // WebActivity.
                                if (!TextUtils.isEmpty(url)) {
                                    Intent intent = new Intent(PGOPropertyActivity.this, WebActivity.class);
                                    intent.putExtra("URL_TAG", url);
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(PGOPropertyActivity.this, R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        });
                    }
                }
                dismissProgressDialog();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private interface OnLoadUrl {
        void onLoad(String url);
    }


    /**
     * synchronized only covers starting the task, since the fetch itself runs later on the pool.
     * The preference is checked again here, so if it was turned off, no request is made and the
     * callback never runs.
     */
    public synchronized void loadUrl(Estate editEstate, OnLoadUrl onLoadUrl) {
        Preferences preferences = new Preferences(this);
        String uid = preferences.getString("user_uid");
        if(preferences.getBoolean("cp_ auto_login")){

            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showProgressDialog(getString(R.string.loading));
                }

                @Override
                protected String doInBackground(Void... voids) {
                    // The URL is looked up for the tapped estate with the current user's uid.
                    return GetCapitaPanelAutoLoginResult.getUrl(PGOPropertyActivity.this, uid, editEstate);
                }

                @Override
                protected void onPostExecute(String url) {
                    super.onPostExecute(url);
                    PGOPropertyActivity.this.dismissProgressDialog();
                    // The progress dialog is dismissed before the callback runs, even when no
                    // callback was given.
                    if (onLoadUrl!=null){
                        onLoadUrl.onLoad(url);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }

}
