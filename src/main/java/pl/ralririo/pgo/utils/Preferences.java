/*
 * Central app settings: compile-time switches and constants, key names, and an instance API over
 * two SharedPreferences stores. set, clear and the typed getters work on a private file named by
 * PREFS, while setSetting and getSettingAsInt keep SettingsKey values as strings in the default
 * shared preferences. Every write is committed synchronously. getDeviceID derives a short device
 * identifier by hashing a telephony or Settings ID with a fixed prefix and keeping twelve
 * upper-cased characters.
 */
package pl.ralririo.pgo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import pl.ralririo.pgo.R;

public class Preferences {
    // Przymusowy zapis logów na kartę SD
    public static final boolean writeLogs = false;
    // Tryb testowy dla komunikacji SOAP
    public static final boolean makeSoapDump = false;
    // Tryb testowy dla RFIDScanner (lokalizacja na mapie)
    public static final boolean logRFIDScanner = false;
    // Uruchomienie Update Service
    public static final boolean runUpdateService = true;
    // Uruchomienie Teryt Service
    public static final boolean runTerytService = true;
    // Uruchomienie UploadService
    public static final boolean runUploadService = true;
    /**
     * These flags and the other boolean switches are compile-time constants, so classes that read
     * them get the value inlined and must be rebuilt before a change takes effect.
     */
    public static final boolean copyDbAfterUpdate = false;
    public static final boolean copyDbAfterUpload = false;
    public static final boolean copyDbAfterBuffering = false;
    // Czy mają być wykonywane logi pomiaru pamięci
    public static final boolean logMemoryTests = false;

    // Tryb testowy dla IMEI
    public static final boolean useFixedIMEI = false;
    // Tryb testowy dla GPS'a
    public static final boolean useFixedLocation = false;

    public static final int KEY_CODE_F1 = 112;
    public static final int KEY_CODE_F2 = 113;
    public static final int KEY_CODE_F3 = 114;
    public static final int KEY_CODE_F5 = 111;

    public static final String PHOTO_PREFIX = "iPGO_NP_";
    public static final String PHOTO_SUFFIX = ".jpg";
    public static final String DEFAULT_TEMP_FOLDER_NAME = "iPGOTemp";

    /**
     * Name of the private preferences file used by set, clear and the typed getters. The
     * SettingsKey methods use the default store instead, so a value written through one API cannot
     * be read through the other.
     */
    private final String PREFS = "PREFS";
    private SharedPreferences prefs;
    private Context context;

    // Klucze, które mają być uwzględnione w ustawieniach ogólnych, powinny być dodane do tej listy
    public enum SettingsKey {
        /**
         * Each constant's name is used directly as its key in the default preferences, so renaming
         * a constant leaves the value saved under the old name unreachable.
         */
        SCAN_MODE,
        PGO_NAME_DISPLAY,
        PGO_LIST_PAGE_SIZE,
        APP_THEME,
        DISPLAY_RESULTS,
        HIDE_RM,
        CHECK_CODE,
        CHANGE_STOCKTAKING_ROUTE,
        TURN_ON_PRINT_MODE
    }

    /**
     * String key names for set and the typed getters. Each string is the stored key, so changing
     * one makes values saved under the old string unreachable.
     */
    public static class Key {
        public static final String CFG_USER_POSITION_FREQUENCY = "cfg_user_position_frequency";
        public static final String CFG_SAVE_USER_POSITION = "cfg_save_user_position";
        public static final String CFG_PHOTO_MAX_WIDTH = "cfg_photo_max_width";
        public static final String CFG_TRANSLATION_VERSION = "translation_version";

        public static final String USE_DEDICATED_SERVER = "use_dedicated_server";
        public static final String USE_TEST_SERVER = "use_test_server";

        public static final String PGO_FILTER_LAST_ZIP = "pgo_filter_last_zip";
        public static final String PGO_FILTER_LAST_CITY = "pgo_filter_last_city";
        public static final String PGO_FILTER_LAST_STREET = "pgo_filter_last_street";
        public static final String PGO_FILTER_LAST_HOUSE = "pgo_filter_last_house";
        public static final String PGO_FILTER_LAST_DISTANCE = "pgo_filter_last_distance";
        public static final String PGO_FILTER_LAST_ADDRESS = "pgo_filter_last_address";
        public static final String PGO_FILTER_LAST_BEFORE_DATE = "pgo_filter_last_before_date";
        public static final String PGO_FILTER_LAST_AFTER_DATE = "pgo_filter_last_after_date";
        public static final String PGO_FILTER_LAST_GROUP = "pgo_filter_last_group";
        public static final String PGO_FILTER_LAST_RFID_FILTER = "pgo_filter_rfid_filter";
        public static final String PGO_FILTER_LAST_CONTAINERS_WITHOUT_CODE = "pgo_filter_last_containers_without_code";
        public static final String PGO_FILTER_LAST_UNAPPROVED = "pgo_filter_last_unapproved";

        public static final String ADD_PGO_LAST_COMMUNE = "add_pgo_last_commune";
        public static final String ADD_PGO_LAST_DISTRICT = "add_pgo_last_district";
        public static final String ADD_PGO_LAST_PROVINCE = "add_pgo_last_province";
        public static final String ADD_PGO_LAST_CITY = "add_pgo_last_city";
        public static final String ADD_PGO_LAST_STREET = "add_pgo_last_street";
        public static final String ADD_PGO_LAST_HOUSE = "add_pgo_last_house";
        public static final String ADD_PGO_LAST_ZIP = "add_pgo_last_zip";
        public static final String ADD_PGO_LAST_NAME = "add_pgo_last_name";
        public static final String ADD_PGO_LAST_TYPE = "add_pgo_last_type";

        public static final String PERSISTANT_USER_FIRM = "persistant_user_firm";
        public static final String PERSISTANT_USER_LANG = "persistant_user_lang";
        public static final String PERSISTANT_USER_NAME = "persistant_user_name";
        public static final String PERSISTANT_USER_PASSWORD = "persistant_user_password";
        public static final String PERSISTANT_USER_UID = "user_uid";
        public static final String PERSISTANT_USER_VER = "persistant_user_ver";

        public static final String IS_NOT_FIRST_RUN = "is_not_first_run";

        public static final String DATABASE_ASSET_VERSION = "DATABASE_ASSET_VERSION";
        public static final String DICTIONARY_TERYT_DOWNLOADED = "dictionary_teryt_downloaded";
        public static final String DICTIONARY_PGO_TYPE_DOWNLOADED = "dictionary_wastes_downloaded";
        public static final String DICTIONARY_NOTES_DOWNLOADED = "dictionary_notes_downloaded";
        public static final String DICTIONARY_CONTAINERS_DOWNLOADED = "dictionary_containers_downloaded";
        public static final String DICTIONARY_FREQUENCY_DOWNLOADED = "dictionary_wastes_downloaded";
        public static final String DICTIONARY_WASTES_DOWNLOADED = "dictionary_wastes_downloaded";
        public static final String DICTIONARY_GROUPS_DOWNLOADED = "dictionary_groups_downloaded";
        public static final String DICTIONARY_CLIENTS = "dictionary_clients";
        public static final String DICTIONARY_PERIODICITY = "dictionary_periodicity";
        public static final String CFG_BLOKED = "changes_blocked";
        public static final String CFG_NOTES_BLOCKED = "notes_blocked";

        public static final String PGO_LIST_LAST_REQUEST = "pgo_list_last_request";

        public static final String LAST_INV_TASK = "LAST_INV_TASK";

        public static final String TERYT_DATE = "teryt_date";
        public static final String USER_FIRM = "user_firm";
        public static final String USER_LOGIN = "user_login";

        public static final String CFG_CP_AUTO_LOGIN = "cp_ auto_login";
    }



    /**
     * The private store is opened once here, while setSetting and getSettingAsInt look up the
     * default store on every call through the saved context.
     */
    public Preferences(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key; any other value is stored as its toString text, so numbers and
     * booleans become strings. Returns the result of the synchronous commit.
     */
    public boolean setSetting(SettingsKey key,  Object value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        if (value == null)
            editor.remove(key.toString());
        else
            editor.putString(key.toString(), value.toString());

        return editor.commit();
    }

    public int getSettingAsInt(SettingsKey key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as the string 0 and so gives 0. A stored value that is not an
        // integer string, such as one saved from a Boolean, makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(prefs.getString(key.toString(), "0"));
    }

    /**
     * Removes each non-null key in one edit. An empty call returns before opening an editor, and
     * null entries are skipped.
     */
    public void clear(String... keys) {
        if(keys.length == 0) return;
        SharedPreferences.Editor editor = prefs.edit();
        for(int i = 0; i < keys.length; i++)
            if(keys[i] != null) editor.remove(keys[i]);
        editor.commit();
    }

	/**
	 * Picks the editor method by the runtime type of value. A null value leaves the stored entry
	 * untouched rather than removing it, and a type other than String, Float, Integer, Long or
	 * Boolean is committed with no change.
	 */
	public void set(String key, Object value) {
		if (value == null) return;
		SharedPreferences.Editor editor = prefs.edit();

        if(value instanceof String)
            editor.putString(key, (String)value);
        else if(value instanceof Float)
            editor.putFloat(key, (Float)value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer)value);
        else if (value instanceof Long)
            editor.putLong(key, (Long)value);
		else if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean)value);
	
		editor.commit();
	}

    // Getters
    public String getString(String key) {
        // Absent keys give null, false or 0 depending on the getter. SharedPreferences throws
        // ClassCastException if the key holds a different type, for example when getInteger reads
        // a value saved as Long.
        return prefs.getString(key, null);
    }
    public Boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }
    public Float getFloat(String key) {
        return prefs.getFloat(key, 0);
    }
    public Integer getInteger(String key) {
        return prefs.getInt(key, 0);
    }
    public Long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    // Uzyskiwanie identyfikatora urządzenia
    @SuppressLint({"HardwareIds", "NewApi"})
    public String getDeviceID() {
        // Builds the identifier in steps: get a raw ID, prepend a fixed prefix, hash with
        // Tools.getMD5, then take twelve characters and upper-case them. Each step that yields no
        // value returns null.
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        Log.d(getClass().getSimpleName(), "mgr = " + manager);
        if (manager == null) {
            return null;
        }

        String id;
        // From Android 10 (API 29) Settings.Secure.ANDROID_ID is used instead of the telephony
        // device ID, so the same device gives a different result across that upgrade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Metoda .getDeviceId() jest przestarzała od Androida 10
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            id = manager.getDeviceId();
        }
        Log.d(getClass().getSimpleName(), "IMEI = " + id);
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        // The fixed prefix is part of the hashed input, so changing it changes every derived
        // identifier.
        id = "534D4F4B" + id;
        Log.d(getClass().getSimpleName(), "IMEI after concat = " + id);
        id = Tools.getMD5(id);
        Log.d(getClass().getSimpleName(), "IMEI after MD5 = " + id);

        if (TextUtils.isEmpty(id)) {
            return null;
        }

        // Keeps characters 14 through 25, twelve in all. The digest string must be at least 26
        // characters long, or substring throws.
        id = id.substring(14, 14 + 12);
        Log.d(getClass().getSimpleName(), "IMEI after substring = " + id);

        // The case-mapping locale comes from the default_locale string resource, so the result
        // depends on that resource's value.
        id = id.toUpperCase(new Locale(context.getString(R.string.default_locale)));
        Log.d(getClass().getSimpleName(), "IMEI after upper casing = " + id);

        return id;
    }
}
