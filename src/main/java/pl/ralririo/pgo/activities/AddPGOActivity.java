/*
 * Screen for entering a new PGO entry or editing an existing one: its name, address, type, client,
 * description and GPS position, which a background task stores through DatabaseManager. The entry
 * to edit arrives in an intent extra as either a PGOGet or a PGO. Without an edit target, the form
 * is prefilled from values that saveValues put into Preferences on the last pause, and the
 * position comes from LoginActivity.getLocation() or a GpsCoordinates extra. The province,
 * district and commune spinners cascade: a selection rebuilds the next spinner from its table,
 * lifting a row whose name matches the stored address to the top, or prepending a placeholder row
 * with id 0 when no row matches. The Add button validates the form, then AddEditPGOTask builds one
 * PGOPut, inserts it, and either returns to the caller or opens PGOListActivity.
 */
package pl.ralririo.pgo.activities;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.events.EventLocation;
import pl.ralririo.pgo.models.Address;
import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.GpsCoordinates;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.models.PGOPut;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.requests.PutPGORequest;
import pl.ralririo.pgo.results.PutPGOResult;
import pl.ralririo.pgo.teryt.Commune;
import pl.ralririo.pgo.teryt.District;
import pl.ralririo.pgo.teryt.Province;
import pl.ralririo.pgo.utils.Parser;
import pl.ralririo.pgo.utils.Preferences;
import pl.ralririo.pgo.utils.Tools;

/**
 * After setupControls exactly one of currentPGO and pgodb is non-null. onCreate sets at most one
 * of them from the extra, and loadValues or setCoordinates create a blank PGOGet only when both
 * are null. Most methods below branch on which of the two is set, and where both are tested in one
 * conditional expression, currentPGO takes priority.
 */
public class AddPGOActivity extends BaseActivity {
    /**
     * Intent extra key for a GpsCoordinates value. When it is present, setupControls applies it
     * last, so it replaces both the stored position and the current GPS position.
     */
    public static final String NEW_PGO_COORDINATES = "add_pgo_activity_new_pgo_coordinates";

    /**
     * Keys of the map returned by extractValues. They serve only as map keys, so any distinct
     * integers work.
     */
    private static final int KEY_PROVINCE = 0;
    private static final int KEY_DISTRICT = 1;
    private static final int KEY_COMMUNE = 2;
    private static final int KEY_CITY = 4;
    private static final int KEY_NAME = 3;
    private static final int KEY_STREET = 6;
    private static final int KEY_HOUSE = 5;
    private static final int KEY_ZIP = 7;
    private static final int KEY_COUNTRY = 8;
    private static final int KEY_TYPE = 9;
    private static final int KEY_FREQUENCY_TYPE = 10;
    private static SharedPreferences sp;
    LocationManager locationManager = null;
    /**
     * The entry when it arrives as a PGOGet, or the blank one that loadValues creates when adding.
     * setCoordinates writes the chosen position into its location, and the Add validation and
     * doInBackground read it from there.
     */
    PGOGet currentPGO = null;
    /**
     * The entry when it arrives as a PGO; its presence alone makes this an edit screen. After a
     * successful buffer insert, doInBackground copies the form into it and calls its insert.
     * onPostExecute then finishes back to the caller instead of opening the list.
     */
    PGO pgodb = null;
    Preferences prefs = null;
    DatabaseManager dbManager = null;
    /**
     * Most recent save task. Every accepted Add click creates a new one, and onKeyDown cancels it
     * while it is pending or running.
     */
    AddEditPGOTask task = null;
    /**
     * Cancelable progress dialog. onPreExecute shows it, and onCancelled or the end of
     * onPostExecute dismisses it.
     */
    ProgressDialog progressDialog = null;
    //views
    Spinner spProvince = null;
    Spinner spDistrict = null;
    Spinner spCommune = null;
    Spinner spClient = null;

    EditText etName = null;
    EditText acCity = null;
    EditText etZip = null;
    EditText acStreet = null;
    EditText etHouse = null;
    Button btnAdd = null;
    Button btnCancel = null;
    TextView tvCoords = null;
    Button btnCoords = null;
    TextView tvDistance = null;
    Button btnClear = null;
    /**
     * Kept so that onDestroy can remove the same listener instance it registered. Both steps
     * happen only below Android 11.
     */
    GpsStatus.Listener locationManagerListener = null;
    Spinner spType = null;
    /**
     * Row ids of the current spinner selections, taken from the cursor's _id column. A placeholder
     * row prepended for an unmatched stored name has id 0, and the next level's query then filters
     * on parent id 0.
     */
    long selectedProvinceId = 0;
    long selectedDistrictId = 0;
    long selectedCommuneId = 0;
    /**
     * True when editing: a PGO extra, or a PGOGet extra with a non-null id. It hides the position
     * button, skips loadValues, stops saveValues in onPause, and selects the edit title and the
     * edit toasts.
     */
    boolean edit = false;
    /**
     * The Clear button clears this flag so that the onPause caused by its finish does not write
     * the form back into Preferences.
     */
    boolean saveValuesOnPause = true;
    String communeDivisionName = null;
    /**
     * Filled with every Province row by setupProvincesAdapter.
     */
    ArrayList<Province> provinces = new ArrayList<>();
    /**
     * Position passed with NEW_PGO_COORDINATES. setupControls applies it after all other position
     * sources.
     */
    GpsCoordinates mapCoords = null;
    private SharedPreferences.Editor editor;
    EditText etDescription;

    ArrayList<District> districts = new ArrayList<>();
    ArrayList<Commune> communes = new ArrayList<>();
    EditText actvCommune;
    EditText actv;
    EditText actvDistrict;
    private ImageButton ibSettings;

    /**
     * Order matters here. The extras decide currentPGO, pgodb and edit before setupControls reads
     * them, and the title and the Clear button's visibility follow edit afterwards. The EventBus
     * registration is matched by the unregister in onDestroy.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pgo);
        Tools.updateTheme(this);
        EventBus.getDefault().register(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        prefs = new Preferences(this);
        dbManager = new DatabaseManager(this);
        sp = getSharedPreferences("pfref", MODE_PRIVATE);
        editor = sp.edit();
        if (getIntent().getExtras() != null) {
            Serializable object = getIntent().getExtras().getSerializable("pgo_options_dialog_pgo_get");
            if (object != null) {
                // The same extra carries either model type. Any other Serializable is ignored,
                // which leaves both fields null and the screen in add mode.
                if (object instanceof PGOGet)
                    currentPGO = (PGOGet) object;
                else if (object instanceof PGO)
                    pgodb = (PGO) object;
            }
            // Read independently of the entry extra, so a map position can arrive with an edit
            // target or without one.
            if (getIntent().getExtras().getSerializable(NEW_PGO_COORDINATES) != null)
                mapCoords = (GpsCoordinates) getIntent().getExtras().getSerializable(NEW_PGO_COORDINATES);
        }
        // edit must be known before setupControls, which reads it to hide the position button and
        // to decide whether loadValues runs. A PGOGet without an id counts as a new entry.
        if (pgodb == null)
            if (currentPGO != null && currentPGO.id != null)
                edit = true;
        if (pgodb != null)
            edit = true;
        setupControls();
        if (edit) {
            TextView textView = findViewById(R.id.activityTopTitle);
            textView.setText(getString(R.string.editingPGO));
            findViewById(R.id.activity_add_pgo_clear_filters).setVisibility(View.GONE);
            // fillData runs after setupControls, so its texts replace the province, district and
            // commune texts that setupProvincesAdapter wrote.
            fillData();
        } else {
            TextView textView = findViewById(R.id.activityTopTitle);
            textView.setText(getString(R.string.addingPGO));
            findViewById(R.id.activity_add_pgo_clear_filters).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the entry's name and address texts into the fields, preferring currentPGO. When the
     * chosen entry has no address, no field is written. For pgodb the texts come from
     * getAddress(), not from its flat province, district or commune getters.
     */
    private void fillData() {
        if (currentPGO != null && currentPGO.address != null) {
            etName.setText(currentPGO.name);
            acCity.setText(currentPGO.address.city);
            etZip.setText(currentPGO.address.zip);
            actv.setText(currentPGO.address.province);
            acStreet.setText(currentPGO.address.street);
            etHouse.setText(currentPGO.address.house);
            actvDistrict.setText(currentPGO.address.district);
            actvCommune.setText(currentPGO.address.commune);
        } else if (pgodb != null && pgodb.getAddress() != null) {
            acCity.setText(pgodb.getAddress().city);
            etZip.setText(pgodb.getAddress().zip);
            acStreet.setText(pgodb.getAddress().street);
            etHouse.setText(pgodb.getAddress().house);
            actv.setText(pgodb.getAddress().province);
            actvDistrict.setText(pgodb.getAddress().district);
            actvCommune.setText(pgodb.getAddress().commune);
            etName.setText(pgodb.getName());

        }
    }

    /**
     * Back and Cancel close the screen only through the confirmation dialog. The lambda passed
     * here finishes the activity, and the other listener argument is null. Finishing still
     * triggers onPause, so a form that is being added is remembered.
     */
    @Override
    public void onBackPressed() {
        Tools.showYesNoDialog(this, R.string.confirmation, R.string.sureWantToCancelPGO, (dialog, which) -> AddPGOActivity.this.finish(), null);
    }

    /**
     * Binds the views and listeners and prefills the form. The steps build on each other:
     * loadValues fills currentPGO before the spinner adapters read its address and type. The
     * position is then set from the entry or the current fix, and mapCoords is applied after both.
     */
    private void setupControls() {
        spProvince = findViewById(R.id.add_pgo_province_spinner);
        spDistrict = findViewById(R.id.add_pgo_district_spinner);
        spCommune = findViewById(R.id.add_pgo_commune_spinner);
        etName = findViewById(R.id.add_pgo_name_edit_text);
        acCity = findViewById(R.id.add_pgo_city_edit_text);
        etZip = findViewById(R.id.add_pgo_zip_edit_text);
        acStreet = findViewById(R.id.add_pgo_street_edit_text);
        etHouse = findViewById(R.id.add_pgo_house_edit_text);
        btnAdd = findViewById(R.id.add_pgo_add_btn);
        btnCancel = findViewById(R.id.add_pgo_cancel_btn);
        tvCoords = findViewById(R.id.add_pgo_coordinates_text_view);
        btnCoords = findViewById(R.id.add_pgo_position_button);
        tvDistance = findViewById(R.id.add_pgo_distance_text_view);
        btnClear = findViewById(R.id.activity_add_pgo_clear_filters);
        spType = findViewById(R.id.add_pgo_type_spinner);
        etDescription = findViewById(R.id.et_description);
        actvCommune = findViewById(R.id.commune);
        actv = findViewById(R.id.province);
        actvDistrict = findViewById(R.id.district);
        spClient = findViewById(R.id.add_pgo_client);
        ibSettings = findViewById(R.id.ib_settings);
        ibSettings.setOnClickListener(v -> {
            Intent intent = new Intent(AddPGOActivity.this, SettingsActivity.class);
            AddPGOActivity.this.startActivity(intent);
        });

        // While editing, the position button is hidden. The stored position is kept unless it is
        // missing or zero, in which case setCoords(false) below takes the current fix. A
        // coordinates extra still overrides it.
        if (edit)
            btnCoords.setVisibility(View.INVISIBLE);

        // Created once and reused for every save.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.pleaseWait));
        // Runs on every GPS status event and recomputes the distance from LoginActivity's last fix
        // to the entry's stored position. A pgodb position counts only when both coordinates are
        // non-zero, and a currentPGO position only when both are non-null. Otherwise the text
        // shows noDistance.
        locationManagerListener = event -> {
            boolean set = false;
            Location currentLocation = LoginActivity.getLocation();
            if (currentLocation != null && ((currentPGO != null && currentPGO.location != null && currentPGO.location.lat != null && currentPGO.location.lon != null) || (pgodb != null && pgodb.getLatitude() != 0f && pgodb.getLongitude() != 0f))) {
                if (currentLocation == null)
                    return;
                set = true;
                Location comparedLocation = new Location(currentLocation);
                // When currentPGO is set, the condition above has already required its lat and lon
                // to be non-null, so unboxing them here has values.
                comparedLocation.setLatitude(currentPGO != null ? currentPGO.location.lat : pgodb.getLatitude());
                comparedLocation.setLongitude(currentPGO != null ? currentPGO.location.lon : pgodb.getLongitude());
                // distanceTo gives the metres between the two points. Parser.toFormattedDistance
                // turns that into the shown text, which is followed by the distanceFromCurrent
                // label.
                tvDistance.setText(String.format("%s %s", Parser.toFormattedDistance(currentLocation.distanceTo(comparedLocation)), getString(R.string.distanceFromCurrent)));
            }
            if (!set)
                tvDistance.setText(getString(R.string.noDistance));
        };
        // GpsStatus listeners are registered only below Android 11 (API 30, VERSION_CODES.R). On
        // newer versions this listener is never attached, so it does not update the distance text.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            locationManager.addGpsStatusListener(locationManagerListener);
        }

        // Runs only on the add path. loadValues puts the remembered province, district, commune
        // and type into currentPGO, and setupProvincesAdapter and setupDictionaryAdapter read them
        // below.
        if (!edit)
            loadValues();

        // The listeners are attached before setupProvincesAdapter. The selection a spinner reports
        // once its adapter is set therefore already rebuilds the next level.
        spProvince.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner row id becomes the province filter for the district query.
                selectedProvinceId = id;
                setupDistrictsAdapter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spDistrict.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Row id of the chosen district, used as the commune filter. The placeholder row
                // gives 0.
                selectedDistrictId = id;
                //set commune
                setupCommunesAdapter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spCommune.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The stored id is not what gets saved; extractValues reads the name column of the
                // selected row.
                selectedCommuneId = id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Each selection fills the next spinner: province, then district, then commune.
        setupProvincesAdapter();
        // A click passes error as true, so a missing fix is reported by a toast. The setup calls
        // pass false.
        btnCoords.setOnClickListener(v -> setCoords(true));
        // On Add, an edit requires an approved entry with a positive id. A city is required, the
        // name and description are limited to 100 characters, and a position must be present. The
        // first check that fails shows a toast, and nothing is saved.
        btnAdd.setOnClickListener(v -> {
            //editing is possible only for approved pgo
            if (edit)
                if (currentPGO != null && (currentPGO.id == null || currentPGO.id <= 0)) {
                    Tools.makeToast(this, getString(R.string.PGONotApproved));
                    return;
                } else if (pgodb != null && pgodb.getId() <= 0) {
                    Tools.makeToast(this, getString(R.string.PGONotApproved));
                    return;
                }

            //validation
            if (TextUtils.isEmpty(acCity.getText().toString())) {
                Tools.makeToast(this, getString(R.string.cityRequired));
                return;
            }
            // An empty name or description passes; for example, a 101-character name is rejected.
            if (!TextUtils.isEmpty(etName.getText().toString()))
                if (etName.getText().toString().length() > 100) {
                    Tools.makeToast(this, getString(R.string.nameTooLong));
                    return;
                }
            if (!TextUtils.isEmpty(etDescription.getText().toString()))
                if (etDescription.getText().toString().length() > 100) {
                    Tools.makeToast(this, getString(R.string.nameTooLong));
                    return;
                }
            // The position is accepted from currentPGO when both lat and lon are non-null,
            // otherwise from pgodb when both are non-zero. For example, a pgodb with lat 52.1 and
            // lon 0.0 is rejected with positionRequired.
            if (currentPGO == null || currentPGO.location == null || currentPGO.location.lat == null || currentPGO.location.lon == null) {
                if (pgodb == null || pgodb.getLongitude() == 0f || pgodb.getLatitude() == 0f) {
                    Tools.makeToast(this, getString(R.string.positionRequired));
                    return;
                }
            }

            // An AsyncTask can execute only once, so each accepted click creates a new task and
            // keeps it in task for onKeyDown.
            task = new AddEditPGOTask();
            task.execute();

        });
        // Clear turns off saving on pause before finish, so the onPause that follows does not
        // rewrite the keys that clearValues just removed. The new instance starts without extras,
        // so it opens in add mode with nothing remembered.
        btnClear.setOnClickListener(v -> {
            saveValuesOnPause = false;
            clearValues();
            AddPGOActivity.this.finish();
            Intent intent = new Intent(AddPGOActivity.this, AddPGOActivity.class);
            AddPGOActivity.this.startActivity(intent);
        });
        // Cancel uses the same confirmation as the back button.
        btnCancel.setOnClickListener(v -> onBackPressed());
        //get previous values if exists and put them
        if (currentPGO != null && currentPGO.id != null) {
            // Prefill for a PGOGet with an id. A new entry made by loadValues has no id and falls
            // through to the final else. An entry without a location gets the current fix.
            if (!TextUtils.isEmpty(currentPGO.name))
                etName.setText(currentPGO.name);
            if (!StringUtils.isEmpty(currentPGO.description))
                etDescription.setText(currentPGO.description);
            if (currentPGO.address != null) {
                acCity.setText(currentPGO.address.city);
                etZip.setText(currentPGO.address.zip);
                acStreet.setText(currentPGO.address.street);
                etHouse.setText(currentPGO.address.house);
            }
            // %,.4f prints four decimals with locale grouping; for example, a latitude of
            // 52.229676 shows as 52.2297. The separators follow the device locale.
            if (currentPGO.location == null || currentPGO.location.lat == null || currentPGO.location.lon == null)
                setCoords(false);
            else
                tvCoords.setText(String.format("%,.4f, %,.4f", currentPGO.location.lat, currentPGO.location.lon));
        } else if (pgodb != null) {
            // Prefill for a PGO entry. A zero in either coordinate is taken as no stored position,
            // so the current fix is used instead.
            if (!TextUtils.isEmpty(pgodb.getName()))
                etName.setText(pgodb.getName());
            if (pgodb.getAddress() != null) {
                acCity.setText(pgodb.getAddress().city);
                etZip.setText(pgodb.getAddress().zip);
                acStreet.setText(pgodb.getAddress().street);
                etHouse.setText(pgodb.getAddress().house);
            }
            if (!StringUtils.isEmpty(pgodb.getDescription()))
                etDescription.setText(pgodb.getDescription());
            if (pgodb.getLatitude() == 0f || pgodb.getLongitude() == 0f)
                setCoords(false);
            else
                tvCoords.setText(String.format("%,.4f, %,.4f", pgodb.getLatitude(), pgodb.getLongitude()));
        } else
            setCoords(false);
        // Applied last, so coordinates from the extra override both the stored position and the
        // GPS position.
        if (mapCoords != null)
            setCoordinates(mapCoords.lat, mapCoords.lon);
        // The dictionary spinners are built last, after loadValues has set the remembered type.
        // They preselect the entry's type and client.
        setupDictionaryAdapter();
        setupClientDictionaryAdapter();
        actv.clearFocus();
    }

    /**
     * Removes the GPS listener under the same SDK condition it was added with, and unregisters
     * from EventBus as registered in onCreate.
     */
    @Override
    public void onDestroy() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R)
            if (locationManager != null && locationManagerListener != null)
                locationManager.removeGpsStatusListener(locationManagerListener);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Stores a position in whichever entry is set, creating a blank PGOGet when neither is, and
     * shows it with four decimals. The Add validation and doInBackground read the position from
     * these fields, not from the text view.
     */
    private void setCoordinates(double lat, double lon) {
        if (currentPGO == null && pgodb == null)
            currentPGO = new PGOGet(false);
        if (currentPGO != null) {
            if (currentPGO.location == null)
                currentPGO.location = new GpsCoordinates();
            currentPGO.location.lat = lat;
            currentPGO.location.lon = lon;
        }
        if (pgodb != null) {
            pgodb.setLongitude(lon);
            pgodb.setLatitude(lat);
        }
        tvCoords.setText(String.format("%,.4f, %,.4f", lat, lon));
    }

    /**
     * Uses the last fix held by LoginActivity. With no fix, the text shows noGPS and the entry's
     * earlier position, if any, stays untouched. The toast appears only when error is true.
     */
    private void setCoords(boolean error) {
        Location curLoc = LoginActivity.getLocation();

        if (curLoc == null) {
            if (error)
                Tools.makeToast(AddPGOActivity.this, getString(R.string.gpsError));

            tvCoords.setText(getString(R.string.noGPS));
        } else {
            setCoordinates(curLoc.getLatitude(), curLoc.getLongitude());
        }

    }

    /**
     * Table kind for getMatchingId; each constant maps to the table of the same name.
     */
    private enum Teryt {
        province, district, commune
    }

    private int getTerytId(Teryt teryt, long id) {
        int terytId = 0;
        if (teryt == null || id <= 0)
            return terytId;
        String tableName = null;
        String[] columns = null;
        String selection = null;
        switch (teryt) {
            case province:
                tableName = "Province";
                columns = new String[]{"_id", "teryt_id"};
                selection = String.format("%s = %s", "_id", id);
                break;
            case district:
                tableName = "District";
                columns = new String[]{"_id", "teryt_id"};
                selection = String.format("%s = %s", "_id", id);
                break;
            case commune:
                tableName = "Commune";
                columns = new String[]{"_id", "teryt_id"};
                selection = String.format("%s = %s", "_id", id);
                break;
        }
        Cursor cursor = dbManager.query(tableName, columns, selection, null, null);
        if (cursor.moveToFirst()) {
            terytId = cursor.getInt(1);
            cursor.close();
        }
        return terytId;
    }

    /**
     * Empties a spinner by giving its SimpleCursorAdapter a null cursor while keeping the adapter
     * attached. A spinner without an adapter is left as it is. The district and commune spinners
     * are cleared this way until a parent selection rebuilds them.
     */
    private void resetAdapter(Spinner view) {
        if (view.getAdapter() != null)
            ((SimpleCursorAdapter) view.getAdapter()).swapCursor(null);
    }

    /**
     * Looks up a province, district or commune by name and returns the _id of the first matching
     * row. It returns 0 when the kind is null, the name is null or empty, or no row matches. The
     * name is passed as a bound argument, lowered using the locale named by the default_locale
     * string resource.
     */
    private int getMatchingId(Teryt teryt, String name) {
        if (teryt != null && !TextUtils.isEmpty(name)) {

            String tableName = null;
            String[] columns = null;
            String selection = null;
            String loweredName = name.toLowerCase(new Locale(getString(R.string.default_locale)));
            switch (teryt) {
                case province:
                    tableName = "Province";
                    columns = new String[]{"_id"};
                    selection = String.format("%s = ?", "name");
                    break;
                case district:
                    tableName = "District";
                    columns = new String[]{"_id"};
                    selection = String.format("%s = ?", "name");
                    break;
                case commune:
                    tableName = "Commune";
                    columns = new String[]{"_id"};
                    selection = String.format("%s = ?", "name");
                    break;
            }
            // COLLATE NOCASE makes the name comparison ignore case for ASCII letters, so a stored
            // 'Abc' matches the argument 'abc'.
            selection += " COLLATE NOCASE";
            Cursor cursor = dbManager.query(tableName, columns, selection, new String[]{loweredName}, null);
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                cursor.close();
                return id;
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Builds the province spinner from the whole Province table so that position 0, where the
     * spinner starts, holds the entry's stored province. The matching row is sorted first, or a
     * placeholder row is prepended when nothing matches. The method also writes the stored names
     * into the province, district and commune text fields and empties the two lower spinners.
     */
    private void setupProvincesAdapter() {

        String tableName = "Province";
        String[] columns = {"_id", "name"};

        String orderBy = null;
        int provinceId = 0;
        if (currentPGO != null && currentPGO.address != null) {
            provinceId = getMatchingId(Teryt.province, currentPGO.address.province);
            // In SQLite, ORDER BY '_id = 7 DESC' sorts on the comparison result, which is 1 for
            // row 7 and 0 for the rest. When provinceId is 7, row 7 therefore comes first.
            if (provinceId > 0)
                orderBy = "_id = " + provinceId + " DESC";
        }
        // Applies the same ordering when the entry is a PGO with a non-empty address province.
        if (pgodb != null && pgodb.getAddress() != null && !TextUtils.isEmpty(pgodb.getAddress().province)) {
            provinceId = getMatchingId(Teryt.province, pgodb.getAddress().province);
            if (provinceId > 0)
                orderBy = "_id = " + provinceId + " DESC";
        }
        Cursor dbCursor = dbManager.query(tableName, columns, null, null, orderBy);
        // A second, unordered query only fills the provinces list and is then closed. dbCursor
        // stays open because the adapter reads from it.
        Cursor cursor2 = dbManager.query(tableName, columns, null, null, null);

        if (cursor2 != null) {
            if (cursor2.moveToFirst()) {
                do {
                    Province province = new Province(cursor2.getInt(cursor2.getColumnIndex("_id")), cursor2.getString(cursor2.getColumnIndex("name")), new SparseArray<>());
                    provinces.add(province);
                } while (cursor2.moveToNext());
            }
        }
        cursor2.close();
        // For a PGO, the address names are used when it has an address, otherwise its flat
        // getProvince, getDistrict and getCommune values. An empty value leaves the field as it
        // was.
        if (pgodb != null) {
            if (pgodb.getAddress() != null) {
                if (!StringUtils.isEmpty(pgodb.getAddress().province))
                    actv.setText(pgodb.getAddress().province);
                if (!StringUtils.isEmpty(pgodb.getAddress().district))
                    actvDistrict.setText(pgodb.getAddress().district);
                if (!StringUtils.isEmpty(pgodb.getAddress().commune))
                    actvCommune.setText(pgodb.getAddress().commune);
            } else {
                if (!StringUtils.isEmpty(pgodb.getProvince()))
                    actv.setText(pgodb.getProvince());
                if (!StringUtils.isEmpty(pgodb.getDistrict()))
                    actvDistrict.setText(pgodb.getDistrict());
                if (!StringUtils.isEmpty(pgodb.getCommune()))
                    actvCommune.setText(pgodb.getCommune());
            }
        } else if (currentPGO != null && currentPGO.address != null) {
            if (!StringUtils.isEmpty(currentPGO.address.province))
                actv.setText(currentPGO.address.province);
            if (!StringUtils.isEmpty(currentPGO.address.district))
                actvDistrict.setText(currentPGO.address.district);
            if (!StringUtils.isEmpty(currentPGO.address.commune))
                actvCommune.setText(currentPGO.address.commune);

        }
        Cursor cursor = null;
        // provinceId 0 with a non-empty stored name means that no row matched. A one-row
        // MatrixCursor with _id 0 and that name is merged in front of the table rows. For example,
        // a misspelt province appears first in the list, and selecting it sets selectedProvinceId
        // to 0.
        if (provinceId == 0 && currentPGO != null && currentPGO.address != null && !TextUtils.isEmpty(currentPGO.address.province)) {
            MatrixCursor matrixCursor = new MatrixCursor(columns);
            matrixCursor.addRow(new Object[]{0, currentPGO.address.province});
            cursor = new MergeCursor(new Cursor[]{matrixCursor, dbCursor});
        }
        if (provinceId == 0 && pgodb != null && pgodb.getAddress() != null && !TextUtils.isEmpty(pgodb.getAddress().province)) {
            MatrixCursor matrixCursor = new MatrixCursor(columns);
            matrixCursor.addRow(new Object[]{0, pgodb.getAddress().province});
            cursor = new MergeCursor(new Cursor[]{matrixCursor, dbCursor});
        }

        String[] from = new String[]{"name"};
        int[] to = new int[]{android.R.id.text1};
        // The merged cursor is used when a placeholder was built, otherwise the ordered table
        // cursor.
        SimpleCursorAdapter provinceAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursor != null ? cursor : dbCursor, from, to);
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spProvince.setAdapter(provinceAdapter);

        // Both lower spinners are emptied now. The province selection callback then rebuilds the
        // districts, and that rebuild resets the communes again.
        resetAdapter(spDistrict);
        resetAdapter(spCommune);

    }

    /**
     * Fills the client spinner from the Dictionary rows whose dictionary_id is
     * Dictionary.Type.CLIENTS, behind a blank first row. It preselects the entry's client when a
     * row has that id as its item_id. With no such rows the spinner gets no adapter, and
     * doInBackground then leaves clientId unset.
     */
    private void setupClientDictionaryAdapter() {
        String tableName = "Dictionary";

        String[] columns = new String[]{"_id", "item_id", "dictionary_id", "value"};

        String selection = String.format("%s = %s", "dictionary_id", Dictionary.Type.CLIENTS);

        Cursor cursor = dbManager.query(tableName, columns, selection, null, null);
        String[] from;
        int[] to;
        boolean exists = false;
        int currentRowId = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The scan runs only when the entry has a client id. currentRowId counts the rows
            // passed and ends at the 0-based index of the match, for example 2 for a match on the
            // third row.
            if (currentPGO != null && currentPGO.clientId != null || (pgodb != null && pgodb.getClientId() != null)) {
                while (!cursor.isAfterLast()) {
                    currentRowId++;
                    long itemId = cursor.getLong(cursor.getColumnIndex("item_id"));
                    if (pgodb != null && itemId == pgodb.getClientId()) {
                        exists = true;
                        break;
                    }
                    if (currentPGO != null && itemId == currentPGO.clientId) {
                        exists = true;
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            // Rewinds the table cursor before it is merged, because the scan may have left it at
            // the match or past the end.
            cursor.moveToFirst();
            from = new String[]{"value"};
            to = new int[]{android.R.id.text1};
            // The blank row has item_id -1. When it stays selected, doInBackground sends -1 as
            // clientId.
            MatrixCursor matrixCursor = new MatrixCursor(columns);
            //blank entry at the beginning of the spinner
            matrixCursor.addRow(new String[]{"-1", "-1", "-1", " "});
            final Cursor extendedCursor = new MergeCursor(new Cursor[]{matrixCursor, cursor});
            cursor = extendedCursor;
            // getItemId returns item_id instead of the _id that a cursor adapter reports, so
            // spinner ids are dictionary item ids. The blank row's -1 follows from this.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
                @Override
                public long getItemId(int position) {
                    extendedCursor.moveToPosition(position);
                    return extendedCursor.getLong(extendedCursor.getColumnIndex("item_id"));
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {

                    // Builds the dropdown row by hand, reusing convertView when one is given. The
                    // text size is 20, the text is the row's value column, and the text colour
                    // comes from the APP_THEME setting: white for 0 and black for any other value.
                    // The setting is read from Preferences for every row drawn.
                    View view = convertView;
                    if (view == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                    }
                    TextView tv = view.findViewById(android.R.id.text1);
                    tv.setTextSize(20);
                    extendedCursor.moveToPosition(position);
                    tv.setText(extendedCursor.getString(extendedCursor.getColumnIndex("value")));
                    int appTheme = new Preferences(AddPGOActivity.this).getSettingAsInt(Preferences.SettingsKey.APP_THEME);
                    if (appTheme == 0)
                        tv.setTextColor(Color.WHITE);
                    else
                        tv.setTextColor(Color.BLACK);
                    return view;
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spClient.setAdapter(adapter);
            // The spinner position is the table index plus one because of the blank first row; for
            // example, index 2 becomes position 3.
            if (exists) {
                //set current position
                spClient.setSelection(currentRowId + 1);
            }
        }
    }

    /**
     * Same structure as setupClientDictionaryAdapter, for Dictionary rows of type PGO_TYPE,
     * preselecting the entry's type. On the add path that type is the one loadValues read from
     * Preferences.
     */
    private void setupDictionaryAdapter() {
        String tableName = "Dictionary";

        String[] columns = new String[]{"_id", "item_id", "dictionary_id", "value"};

        String selection = String.format("%s = %s", "dictionary_id", Dictionary.Type.PGO_TYPE);

        Cursor cursor = dbManager.query(tableName, columns, selection, null, null);
        String[] from;
        int[] to;
        boolean exists = false;
        int currentRowId = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (currentPGO != null && currentPGO.pgoType != null || (pgodb != null && pgodb.getType() != null)) {
                // Reads from the entry that is set. Because only one entry is set at a time, the
                // condition above guarantees that the chosen value is non-null before it is
                // compared.
                Long currentPGOType = currentPGO != null ? currentPGO.pgoType : pgodb.getType();
                while (!cursor.isAfterLast()) {
                    currentRowId++;
                    long itemId = cursor.getLong(cursor.getColumnIndex("item_id"));
                    if (itemId == currentPGOType) {
                        exists = true;
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.moveToFirst();
            from = new String[]{"value"};
            to = new int[]{android.R.id.text1};
            MatrixCursor matrixCursor = new MatrixCursor(columns);
            //blank entry at the beginning of the spinner
            matrixCursor.addRow(new String[]{"-1", "-1", "-1", " "});
            final Cursor extendedCursor = new MergeCursor(new Cursor[]{matrixCursor, cursor});
            cursor = extendedCursor;
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
                @Override
                public long getItemId(int position) {
                    // As in the client spinner, item ids are the dictionary's item_id, which the
                    // remembered type is compared with above and doInBackground sends.
                    extendedCursor.moveToPosition(position);
                    return extendedCursor.getLong(extendedCursor.getColumnIndex("item_id"));
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {

                    View view = convertView;
                    if (view == null) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                    }
                    TextView tv = view.findViewById(android.R.id.text1);
                    tv.setTextSize(20);
                    extendedCursor.moveToPosition(position);
                    tv.setText(extendedCursor.getString(extendedCursor.getColumnIndex("value")));
                    int appTheme = new Preferences(AddPGOActivity.this).getSettingAsInt(Preferences.SettingsKey.APP_THEME);
                    if (appTheme == 0)
                        tv.setTextColor(Color.WHITE);
                    else
                        tv.setTextColor(Color.BLACK);
                    return view;
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spType.setAdapter(adapter);
            // As with clients, the position is the index plus one for the blank row.
            if (exists) {
                //set current position
                spType.setSelection(currentRowId + 1);
            }
        }
    }

    /**
     * Fills the district spinner for selectedProvinceId, with a matching district ordered first.
     */
    private void setupDistrictsAdapter() {

        String tableName = "District";
        String[] columns = new String[]{"_id", "name", "province_id"};

        // selectedProvinceId comes from the province spinner; with the placeholder province it is
        // 0.
        String selection = String.format("%s = %s", "province_id", selectedProvinceId);

        String orderBy = null;
        int districtId = 0;
        if (currentPGO != null && currentPGO.address != null) {
            // The name is looked up in the whole District table. If the matching row belongs to
            // another province, the WHERE clause drops it and the ordering has no effect.
            districtId = getMatchingId(Teryt.district, currentPGO.address.district);
            if (districtId > 0)
                orderBy = "_id = " + districtId + " DESC";
        }
        if (pgodb != null && pgodb.getAddress() != null && !TextUtils.isEmpty(pgodb.getAddress().district)) {
            districtId = getMatchingId(Teryt.district, pgodb.getAddress().district);
            if (districtId > 0)
                orderBy = "_id = " + districtId + " DESC";
        }
        Cursor dbCursor = dbManager.query(tableName, columns, selection, null, orderBy);
        Cursor cursor = null;

        // A placeholder district row is added only when the province is itself the placeholder (id
        // 0) and the stored district matched no row. With a real province chosen, an unmatched
        // stored district is not listed.
        if (districtId == 0 && selectedProvinceId == 0) {
            if (currentPGO != null && currentPGO.address != null && !TextUtils.isEmpty(currentPGO.address.district)) {
                MatrixCursor matrixCursor = new MatrixCursor(columns);
                matrixCursor.addRow(new Object[]{0, currentPGO.address.district, 0});
                cursor = new MergeCursor(new Cursor[]{matrixCursor, dbCursor});
            }
        }
        if (districtId == 0 && selectedProvinceId == 0) {
            if (pgodb != null && pgodb.getAddress() != null && !TextUtils.isEmpty(pgodb.getAddress().district)) {
                MatrixCursor matrixCursor = new MatrixCursor(columns);
                matrixCursor.addRow(new Object[]{0, pgodb.getAddress().district, 0});
                cursor = new MergeCursor(new Cursor[]{matrixCursor, dbCursor});
            }
        }
        String[] from = new String[]{"name"};
        int[] to = new int[]{android.R.id.text1};
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursor != null ? cursor : dbCursor, from, to);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDistrict.setAdapter(adapter);

        // Communes stay empty until the district selection callback calls setupCommunesAdapter.
        resetAdapter(spCommune);

    }

    /**
     * Fills the commune spinner for selectedDistrictId, lifting a commune that matches the stored
     * name to the top. It adds a placeholder row with _id 0 only when the district is itself the
     * placeholder and nothing matches.
     */
    private void setupCommunesAdapter() {
        String tableName = "Commune";
        String[] columns = new String[]{"_id", "name", "district_id"};

        // The district row id from the spinner filters the rows; the placeholder district gives 0.
        String selection = String.format("%s = %s", "district_id", selectedDistrictId);

        String orderBy = null;
        int communeId = 0;
        if (currentPGO != null && currentPGO.address != null) {
            communeId = getMatchingId(Teryt.commune, currentPGO.address.commune);
            if (communeId > 0)
                orderBy = "_id = " + communeId + " DESC";
        }
        if (pgodb != null && pgodb.getAddress() != null && !TextUtils.isEmpty(pgodb.getAddress().commune)) {
            communeId = getMatchingId(Teryt.commune, pgodb.getAddress().commune);
            if (communeId > 0)
                orderBy = "_id = " + communeId + " DESC";
        }
        Cursor dbCursor = dbManager.query(tableName, columns, selection, null, orderBy);
        Cursor cursor = null;

        // As for districts, the placeholder commune appears only under a placeholder district.
        if (communeId == 0 && selectedDistrictId == 0) {
            if (currentPGO != null && currentPGO.address != null && !TextUtils.isEmpty(currentPGO.address.commune)) {
                MatrixCursor matrixCursor = new MatrixCursor(columns);
                matrixCursor.addRow(new Object[]{0, currentPGO.address.commune, 0});
                cursor = new MergeCursor(new Cursor[]{matrixCursor, dbCursor});
            }
        }
        if (communeId == 0 && selectedDistrictId == 0) {
            if (pgodb != null && pgodb.getAddress() != null && !TextUtils.isEmpty(pgodb.getAddress().commune)) {
                MatrixCursor matrixCursor = new MatrixCursor(columns);
                matrixCursor.addRow(new Object[]{0, pgodb.getAddress().commune, 0});
                cursor = new MergeCursor(new Cursor[]{matrixCursor, dbCursor});
            }
        }

        String[] from = new String[]{"name"};
        int[] to = new int[]{android.R.id.text1};
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursor != null ? cursor : dbCursor, from, to);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCommune.setAdapter(adapter);

    }

    private int[] getCommuneDivision(int rodzaj, int od_prop, int prop_do) {
        int[] one = new int[]{1, 2, 3, 4, 5, 6};
        int[] two = new int[]{1, 2, 3, 4, 5, 6};
        int[] three = new int[]{1, 2, 3, 4, 5, 6};
        int[] four = new int[]{1, 2, 3, 4, 5, 6};

        if (rodzaj == 30 && od_prop == 64) {
            return one;
        } else if (rodzaj == 2 && od_prop == 64) {
            return two;
        } else if (rodzaj == 10 && od_prop == 61) {
            return three;
        } else if (rodzaj == 12 && od_prop == 61) {
            return four;
        }
        return null;
    }

    /**
     * Saves the form off the main thread. It shows the progress dialog, builds one PGOPut inside a
     * PutPGORequest, inserts it through DatabaseManager and reports the outcome by toast. buffered
     * records whether that insert succeeded, and onPostExecute decides on it.
     */
    private class AddEditPGOTask extends AsyncTask<Void, Void, PutPGOResult> {

        private boolean buffered = false;

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected PutPGOResult doInBackground(Void... v) {
            HashMap<Integer, String> values = extractValues();
            PutPGORequest data = new PutPGORequest();
            // The request carries the user_uid preference and a list that receives the single
            // built entry.
            data.uid = prefs.getString("user_uid");
            data.pgo_list = new ArrayList<>();
            Date now = new Date();
            Long type = null;
            // The type is the item_id of the selected spType row, so the blank row gives -1.
            // Without an adapter, type stays null and pgoType is not set.
            if (spType != null) {

                if (spType.getAdapter() != null) {
                    Cursor cursor = ((Cursor) spType.getAdapter().getItem(spType.getSelectedItemPosition()));
                    if (cursor != null)
                        type = cursor.getLong(cursor.getColumnIndex("item_id"));
                }
            }
            PGOPut json = new PGOPut();
            json.address = new Address();
            json.location = new GpsCoordinates();
            json.remove = false;
            // Only a positive id is sent, otherwise null. currentPGO is used when it is set, so an
            // id of 0 or null gives null. Otherwise pgodb is used, so an id of 15 stays 15.
            json.id = currentPGO != null ? currentPGO.id != null && currentPGO.id > 0 ? currentPGO.id : null : pgodb.getId() > 0 ? pgodb.getId() : null;
            json.inventory_date = Parser.toString(now);
            // When currentPGO is set, the Add validation has already required both of its
            // coordinates, so these reads have values.
            json.location.lat = currentPGO != null ? currentPGO.location.lat : pgodb.getLatitude();
            json.location.lon = currentPGO != null ? currentPGO.location.lon : pgodb.getLongitude();
            // The name and address come straight from the text fields, not from the spinners, so
            // typed text is sent even if it matches no table row.
            json.name = etName.getText().toString();
            json.address.city = acCity.getText().toString();
            json.address.commune = actvCommune.getText().toString();
            json.address.district = actvDistrict.getText().toString();
            json.address.house = etHouse.getText().toString();
            json.address.province = actv.getText().toString();
            json.address.street = acStreet.getText().toString();
            json.address.zip = etZip.getText().toString();
            json.address.setFullAddress();
            json.description = etDescription.getText().toString();
            // The client is the selected row's item_id; the blank row gives -1.
            if (spClient.getAdapter() != null) {
                Cursor cursor = ((Cursor) spClient.getAdapter().getItem(spClient.getSelectedItemPosition()));
                Long item_id = cursor.getLong(cursor.getColumnIndex("item_id"));
                if (item_id != null) {
                    json.clientId = item_id;
                }
            }
            String type_key = values.get(KEY_TYPE);

            if (type != null)
                json.pgoType = type;
            data.pgo_list.add(json);
            // The single entry is inserted through DatabaseManager, and buffered is true when
            // insert returns a value above 0.
            buffered = dbManager.insert(data.pgo_list.get(0)) > 0;
            // For a PGO entry, the form values are also copied into it with the current time as
            // the inventory date, and pgodb.insert stores that record.
            if (buffered && pgodb != null) {

                pgodb.setInventoryDate(now);
                pgodb.setName(json.name);
                pgodb.setCity(json.address.city);
                pgodb.setCommune(json.address.commune);
                pgodb.setCountry(json.address.country);
                pgodb.setDistrict(json.address.district);
                pgodb.setHouse(json.address.house);
                pgodb.setProvince(json.address.province);
                pgodb.setStreet(json.address.street);
                pgodb.setFull(json.address.full);
                pgodb.setType(json.pgoType);
                pgodb.setDescription(json.description);
                if (json.location != null && json.location.lat != null) {
                    Double lon = json.location.lon;
                }
                pgodb.insert();
            }
            // The result is null, so onPostExecute decides by edit and buffered.
            return null;
        }

        @Override
        protected void onCancelled() {
            Tools.makeToast(AddPGOActivity.this, getString(R.string.operationCancelled));
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(PutPGOResult result) {

            // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing PGOListActivity in
            // the task. The load-last-request extra is added only when the entry is not a PGO.
            Intent intent = new Intent(AddPGOActivity.this, PGOListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (pgodb == null)
                intent.putExtra("pgo_list_activity_load_last_request", true);
            if (result != null && result.status == 1) {
                if (edit)
                    Tools.makeToast(AddPGOActivity.this, getString(R.string.pgoEdited));
                else
                    Tools.makeToast(AddPGOActivity.this, getString(R.string.pgoAdded));
                // A PGO entry returns to whatever opened this screen; otherwise the list is
                // opened.
                if (pgodb != null)
                    finish();
                else
                    startActivity(intent);
            } else if (edit) {
                if (buffered) {
                    Tools.makeToast(AddPGOActivity.this, getString(R.string.pgoEdited));
                    if (pgodb != null)
                        finish();
                    else
                        startActivity(intent);
                } else
                    Tools.makeToast(AddPGOActivity.this, getString(R.string.pgoEditFailedNotBuffered));
            } else if (buffered) {
                // Adding with a successful local insert. A failed insert leaves the form open for
                // another try.
                Tools.makeToast(AddPGOActivity.this, getString(R.string.pgoAdded));
                if (pgodb != null)
                    finish();
                else
                    startActivity(intent);
            } else
                Tools.makeToast(AddPGOActivity.this, getString(R.string.pgoAddFailedNotBuffered));

            // The dialog is dismissed on every branch above.
            progressDialog.dismiss();

        }
    }

    private ArrayList<String> getCitySymbols() {

        if (TextUtils.isEmpty(acCity.getText().toString()))
            return null;
        ArrayList<String> symbols = new ArrayList<String>();
        String[] columns = new String[]{"symbol"};
        String selection = "name LIKE ? ";
        String[] selectionArgs = new String[]{"%" + (TextUtils.isEmpty(communeDivisionName) ? acCity.getText().toString() : communeDivisionName) + "%"};
        Cursor cursor = dbManager.query("City", columns, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            do {
                symbols.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return symbols;
    }

    /**
     * Puts the values that saveValues remembered into the entry so the adapters and prefill show
     * them. It runs only when edit is false, in which case pgodb is null and currentPGO is created
     * here if absent. A non-empty remembered value replaces the entry's own.
     */
    private void loadValues() {

        if (currentPGO == null && pgodb == null)
            currentPGO = new PGOGet(false);
        // The assignments below and setupProvincesAdapter both need the address object.
        if (currentPGO.address == null)
            currentPGO.address = new Address();

        String province = prefs.getString("add_pgo_last_province");
        String district = prefs.getString("add_pgo_last_district");
        String commune = prefs.getString("add_pgo_last_commune");
        String name = prefs.getString("add_pgo_last_name");
        String city = prefs.getString("add_pgo_last_city");
        String street = prefs.getString("add_pgo_last_street");
        String house = prefs.getString("add_pgo_last_house");
        String zip = prefs.getString("add_pgo_last_zip");
        String type = prefs.getString("add_pgo_last_type");
        Long pgoType = null;
        // A missing or non-numeric remembered type leaves pgoType null, since Long.parseLong
        // throws NumberFormatException for null and for text such as 'x1'.
        try {
            pgoType = Long.parseLong(type);
        } catch (Exception ignored) {
        }
        if (currentPGO != null) {
            if (!TextUtils.isEmpty(province))
                currentPGO.address.province = province;
            if (!TextUtils.isEmpty(district))
                currentPGO.address.district = district;
            if (!TextUtils.isEmpty(commune))
                currentPGO.address.commune = commune;
            if (!TextUtils.isEmpty(name))
                currentPGO.name = name;
            if (!TextUtils.isEmpty(city))
                currentPGO.address.city = city;
            if (!TextUtils.isEmpty(street))
                currentPGO.address.street = street;
            if (!TextUtils.isEmpty(house))
                currentPGO.address.house = house;
            if (!TextUtils.isEmpty(zip))
                currentPGO.address.zip = zip;
            // Assigned even when null, so a type carried by an incoming PGOGet is replaced by the
            // remembered one or cleared.
            currentPGO.pgoType = pgoType;
        }
        if (pgodb != null) {
            if (!TextUtils.isEmpty(province))
                pgodb.setProvince(province);
            if (!TextUtils.isEmpty(district))
                pgodb.setDistrict(district);
            if (!TextUtils.isEmpty(commune))
                pgodb.setCommune(commune);
            if (!TextUtils.isEmpty(name))
                pgodb.setName(name);
            if (!TextUtils.isEmpty(city))
                pgodb.setCity(city);
            if (!TextUtils.isEmpty(street))
                pgodb.setStreet(street);
            if (!TextUtils.isEmpty(house))
                pgodb.setHouse(house);
            if (!TextUtils.isEmpty(zip))
                pgodb.setZip(zip);
            pgodb.setType(pgoType);
        }

    }

    /**
     * Collects the form into a map keyed by the KEY_ constants. Province, district and commune are
     * the name columns of the selected spinner rows, so a placeholder row gives the stored name.
     * The other fields come from the text views, with empty text turned into null, and the country
     * is the default_country string resource.
     */
    private HashMap<Integer, String> extractValues() {
        String province = null;
        if (spProvince.getSelectedItem() != null) {
            Cursor item = (Cursor) spProvince.getAdapter().getItem(spProvince.getSelectedItemPosition());
            if (item != null)
                province = item.getString(item.getColumnIndex("name"));
        }

        String district = null;

        // After resetAdapter the district spinner has no rows, so its selection is null and
        // district stays null. The same applies to communes.
        if (spDistrict.getSelectedItem() != null) {

            Cursor item = (Cursor) spDistrict.getAdapter().getItem(spDistrict.getSelectedItemPosition());
            if (item != null)
                district = item.getString(item.getColumnIndex("name"));
        }

        String commune = null;
        if (spCommune.getSelectedItem() != null) {

            Cursor item = (Cursor) spCommune.getAdapter().getItem(spCommune.getSelectedItemPosition());
            if (item != null)
                commune = item.getString(item.getColumnIndex("name"));

        }

        String country = getString(R.string.default_country);

        // A zip equal to the blank mask string in this line, compared ignoring case, is treated
        // like an empty field and gives null.
        String zip = !TextUtils.isEmpty(etZip.getText().toString()) && !etZip.getText().toString().equalsIgnoreCase("  -   ") ? etZip.getText().toString() : null;
        String name = !TextUtils.isEmpty(etName.getText().toString()) ? etName.getText().toString() : null;
        String city = !TextUtils.isEmpty(acCity.getText().toString()) ? acCity.getText().toString() : null;
        String street = !TextUtils.isEmpty(acStreet.getText().toString()) ? acStreet.getText().toString() : null;
        String house = !TextUtils.isEmpty(etHouse.getText().toString()) ? etHouse.getText().toString() : null;
        String type = null;
        if (spType.getSelectedItem() != null) {
            // This uses the type adapter's getItemId, which is the item_id. The blank row's -1 is
            // mapped to null.
            long id = spType.getAdapter().getItemId(spType.getSelectedItemPosition());
            // For example, item_id 12 becomes "12".
            type = "" + id;
            if (id == -1)
                type = null;
        }
        HashMap<Integer, String> map = new HashMap<>();
        map.put(KEY_NAME, name);
        map.put(KEY_CITY, city);
        map.put(KEY_COMMUNE, commune);
        map.put(KEY_COUNTRY, country);
        map.put(KEY_DISTRICT, district);
        map.put(KEY_PROVINCE, province);
        map.put(KEY_STREET, street);
        map.put(KEY_ZIP, zip);
        map.put(KEY_HOUSE, house);
        map.put(KEY_TYPE, type);
        return map;
    }

    /**
     * Removes all nine keys that saveValues can write.
     */
    private void clearValues() {
        prefs.clear("add_pgo_last_city", "add_pgo_last_commune", "add_pgo_last_district", "add_pgo_last_house", "add_pgo_last_province", "add_pgo_last_street", "add_pgo_last_zip", "add_pgo_last_name", "add_pgo_last_type");

    }

    /**
     * Clears first so that a field emptied since the last save does not keep its older value, then
     * stores each non-empty extracted value. Province, district and commune are stored as names.
     * loadValues puts them back into currentPGO.address, and getMatchingId maps them to row ids on
     * the next start.
     */
    private void saveValues() {
        clearValues();
        HashMap<Integer, String> values = extractValues();
        String province = values.get(KEY_PROVINCE);
        String district = values.get(KEY_DISTRICT);
        String commune = values.get(KEY_COMMUNE);
        String city = values.get(KEY_CITY);
        String street = values.get(KEY_STREET);
        String house = values.get(KEY_HOUSE);
        String zip = values.get(KEY_ZIP);
        String name = values.get(KEY_NAME);
        String type = values.get(KEY_TYPE);

        if (!TextUtils.isEmpty(province))
            prefs.set("add_pgo_last_province", province);
        if (!TextUtils.isEmpty(district))
            prefs.set("add_pgo_last_district", district);
        if (!TextUtils.isEmpty(commune))
            prefs.set("add_pgo_last_commune", commune);
        if (!TextUtils.isEmpty(city))
            prefs.set("add_pgo_last_city", city);
        if (!TextUtils.isEmpty(street))
            prefs.set("add_pgo_last_street", street);
        if (!TextUtils.isEmpty(house))
            prefs.set("add_pgo_last_house", house);
        if (!TextUtils.isEmpty(zip))
            prefs.set("add_pgo_last_zip", zip);
        if (!TextUtils.isEmpty(name))
            prefs.set("add_pgo_last_name", name);
        if (!TextUtils.isEmpty(type))
            prefs.set("add_pgo_last_type", type);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves only when adding and not after Clear, so edits are never remembered.
        if (!edit && saveValuesOnPause)
            saveValues();
    }

    @SuppressLint("PrivateApi")
    @Override
    public void onResume() {
        super.onResume();

        // getDefaultAdapter returns null on devices without NFC, which the checks below handle.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // From Android 12 (API 31, VERSION_CODES.S), a PendingIntent must state its mutability, so
        // FLAG_MUTABLE is passed there and no flags before. SINGLE_TOP delivers a dispatched tag
        // to this running instance instead of creating a new one.
        final PendingIntent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE) :
                PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        if (nfcAdapter != null) {
            // Foreground dispatch with null filters sends every NFC discovery to this activity
            // while it is in front.
            nfcAdapter.enableForegroundDispatch(this, intent, null, null);
        }
        if (nfcAdapter != null) {

            Class<?> adapter_class = null;
            try {
                adapter_class = Class.forName(nfcAdapter.getClass().getName());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            Method enable_method = null;
            try {
                enable_method = adapter_class.getDeclaredMethod("enable");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (enable_method != null)
                enable_method.setAccessible(true);
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first cancels a pending or running save task with interruption, which leads to
        // onCancelled. The key then goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            if (task != null)
                if (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING)
                    task.cancel(true);
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe
    public void onEvent(EventLocation event) {

    }
}
