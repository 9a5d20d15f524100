/*
 * Refreshes server-driven settings and lookup data in the background. Each intent fetches the
 * configuration over SOAP for the stored user uid and writes it to Preferences. It then posts
 * EventUpdateCfg, re-arms the GPS alarm with the stored frequency, and replaces the local
 * Dictionary table with freshly downloaded dictionaries. The context and prefs fields are set at
 * the start of onHandleIntent and used by every helper, so the helpers only work after that. The
 * steps run strictly in order, because the alarm reads the frequency that saveConfiguration has
 * just written.
 */
package pl.ralririo.pgo.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.greenrobot.eventbus.EventBus;

import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.events.EventUpdateCfg;
import pl.ralririo.pgo.models.Dictionary;
import pl.ralririo.pgo.models.Misc;
import pl.ralririo.pgo.requests.GetConfigurationRequest;
import pl.ralririo.pgo.requests.GetDictionaryRequest;
import pl.ralririo.pgo.results.CfgResult;
import pl.ralririo.pgo.results.DictionaryResult;
import pl.ralririo.pgo.soap.SoapManager;
import pl.ralririo.pgo.utils.Preferences;

/**
 * IntentService handles intents one at a time on a worker thread, so the blocking SOAP calls below
 * run off the main thread.
 */
public class UpdateService extends IntentService {

    /**
     * Null until onHandleIntent assigns it; every helper below dereferences these two fields.
     */
    private Context context = null;
    private Preferences prefs = null;

    /**
     * Defaults written before server values are applied; the frequency is in seconds, so 60
     * becomes a 60000 ms alarm interval.
     */
    public static final int CFG_USER_POSITION_FREQUENCY_DEFAULT = 60;
    public static final int CFG_PHOTO_MAX_WIDTH_DEFAULT = 512;
    public static final boolean CFG_SAVE_USER_POSITION_DEFAULT = false;
    public static final boolean CFG_CP_AUTO_LOGIN_DEFAULT = false;
    public static final boolean CFG_BLOCKED_DEFAULT = false;
    public static final int CFG_TRANSLATION_VERSION_DEFAULT = 0;
    public static final boolean CFG_NOTES_BLOCKED_DEFAULT = false;

    public UpdateService() {
        super("UpdateService");
        // If the process dies before onHandleIntent returns, the system redelivers the intent and
        // the whole refresh runs again from the start.
        setIntentRedelivery(true);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        context = getApplicationContext();
        prefs = new Preferences(context);
        updateDatabase();
    }

    private void updateDatabase() {
        updateConfiguration();
    }

    private void updateConfiguration() {
        GetConfigurationRequest getConfigurationRequest = new GetConfigurationRequest();
        getConfigurationRequest.uid = prefs.getString("user_uid");
        SoapManager soapManager = new SoapManager(context);
        // The result may be null; saveConfiguration then keeps the defaults and still continues
        // with the alarm and dictionaries.
        CfgResult cfgResult = soapManager.invokeSoapMethod(getConfigurationRequest, null);
        saveConfiguration(cfgResult);
    }

    private void saveConfiguration(CfgResult cfgResult) {
        // Reset to defaults first, then apply the values sent by the server
        prefs.set("cfg_user_position_frequency", CFG_USER_POSITION_FREQUENCY_DEFAULT);
        prefs.set("cfg_photo_max_width", CFG_PHOTO_MAX_WIDTH_DEFAULT);
        prefs.set("cfg_save_user_position", CFG_SAVE_USER_POSITION_DEFAULT);
        prefs.set("cp_ auto_login", CFG_CP_AUTO_LOGIN_DEFAULT);
        prefs.set("changes_blocked", CFG_BLOCKED_DEFAULT);
        prefs.set("translation_version", CFG_TRANSLATION_VERSION_DEFAULT);
        prefs.set("notes_blocked", CFG_NOTES_BLOCKED_DEFAULT);
        // Server values are applied only when status is 1; any other status or a null result
        // leaves every key at its default.
        if (cfgResult != null && cfgResult.status == 1) {
            if (cfgResult.user_position_frequency != null) {
                // Zero or negative values are ignored, so a server frequency of 0 keeps 60 and the
                // alarm interval stays 60000 ms instead of 0.
                if (cfgResult.user_position_frequency > 0) {
                    prefs.set("cfg_user_position_frequency", cfgResult.user_position_frequency);
                }
            }
            if (cfgResult.photo_max_width != null) {
                if (cfgResult.photo_max_width > 0) {
                    prefs.set("cfg_photo_max_width", cfgResult.photo_max_width);
                }
            }
            // Boolean flags are applied whenever present, including false; only a missing value
            // keeps the default.
            if (cfgResult.save_user_position != null) {
                prefs.set("cfg_save_user_position", cfgResult.save_user_position);
            }
            if (cfgResult.cp_auto_login != null) {
                prefs.set("cp_ auto_login", cfgResult.cp_auto_login);
            }
            if (cfgResult.changes_blocked != null) {
                prefs.set("changes_blocked", cfgResult.changes_blocked);
            }
            // As with frequency and width, only a positive version replaces the default of 0.
            if (cfgResult.translation_version != null) {
                if (cfgResult.translation_version > 0) {
                    prefs.set("translation_version", cfgResult.translation_version);
                }
            }
            if (cfgResult.notes_blocked != null) {
                prefs.set("notes_blocked", cfgResult.notes_blocked);
            }
        }
        // Posted after every key is written, so subscribers read current values; it is posted even
        // when the request failed.
        EventBus.getDefault().post(new EventUpdateCfg());
        startGpsServiceAlarm();
        // The config is passed on so its frequency_dic_id can choose which periodicity dictionary
        // to fetch.
        updateDictionaries(cfgResult);
    }

    private void startGpsServiceAlarm() {
        Intent intentGpsService = new Intent(context, GpsService.class);
        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is passed
        // there and no flags before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The same request code and intent give the same PendingIntent, so setRepeating
            // replaces the previous alarm instead of adding another.
            pendingIntent = PendingIntent.getService(this, 0, intentGpsService, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(this, 0, intentGpsService, 0);
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // A trigger time of 0 elapsed time is already past, so the first run happens at once, then
        // every frequency seconds, waking the device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, prefs.getInteger("cfg_user_position_frequency") * 1000, pendingIntent);
        MyTaskService.scheduleRepeat(context);
    }

    private void updateDictionaries(CfgResult result) {
        // Everything is deleted before any download, so a failed download leaves that type empty
        // with its flag cleared until the next run.
        deleteDictionaries();
        GetDictionaryRequest getDictionaryRequest = new GetDictionaryRequest();
        getDictionaryRequest.dictionary_id = Dictionary.Type.CONTAINERS;
        getDictionaryRequest.uid = prefs.getString("user_uid");
        SoapManager soapManager = new SoapManager(context);
        DictionaryResult dictionaryResult = soapManager.invokeSoapMethod(getDictionaryRequest, null);
        insertDictionaries(dictionaryResult, getDictionaryRequest.dictionary_id);

        // The request object is reused with only the id changed, keeping the uid; each call gets
        // its own SoapManager.
        getDictionaryRequest.dictionary_id = Dictionary.Type.GROUPS;
        soapManager = new SoapManager(context);
        dictionaryResult = soapManager.invokeSoapMethod(getDictionaryRequest, null);
        insertDictionaries(dictionaryResult, getDictionaryRequest.dictionary_id);

        getDictionaryRequest.dictionary_id = Dictionary.Type.WASTES;
        soapManager = new SoapManager(context);
        dictionaryResult = soapManager.invokeSoapMethod(getDictionaryRequest, null);
        insertDictionaries(dictionaryResult, getDictionaryRequest.dictionary_id);

        getDictionaryRequest.dictionary_id = Dictionary.Type.NOTES;
        soapManager = new SoapManager(context);
        dictionaryResult = soapManager.invokeSoapMethod(getDictionaryRequest, null);
        insertDictionaries(dictionaryResult, getDictionaryRequest.dictionary_id);

        getDictionaryRequest.dictionary_id = Dictionary.Type.PGO_TYPE;
        soapManager = new SoapManager(context);
        dictionaryResult = soapManager.invokeSoapMethod(getDictionaryRequest, null);
        insertDictionaries(dictionaryResult, getDictionaryRequest.dictionary_id);

        getDictionaryRequest.dictionary_id = Dictionary.Type.FREQUENCY;
        soapManager = new SoapManager(context);
        dictionaryResult = soapManager.invokeSoapMethod(getDictionaryRequest, null);
        insertDictionaries(dictionaryResult, getDictionaryRequest.dictionary_id);

        getDictionaryRequest.dictionary_id = Dictionary.Type.CLIENTS;
        soapManager = new SoapManager(context);
        dictionaryResult = soapManager.invokeSoapMethod(getDictionaryRequest, null);
        insertDictionaries(dictionaryResult, getDictionaryRequest.dictionary_id);

        getDictionaryRequest.dictionary_id = Dictionary.Type.PERIODICITY;
        // Id 10 is fetched when the server sends no frequency_dic_id. When an id is sent, it is
        // stored and fetched instead.
        if (result != null && result.frequency_dic_id != null) {
            // The stored id also becomes the type tag on the inserted rows and the switch key in
            // insertDictionaries, so an id outside its cases sets no flag.
            getDictionaryRequest.dictionary_id = result.frequency_dic_id;
            getDictionaryRequest.uid = prefs.getString("user_uid");
            prefs.set("frequency_dic_id", getDictionaryRequest.dictionary_id);
        }
        soapManager = new SoapManager(context);
        dictionaryResult = soapManager.invokeSoapMethod(getDictionaryRequest, null);
        insertDictionaries(dictionaryResult, getDictionaryRequest.dictionary_id);
    }

    private void deleteDictionaries() {
        // Clears rows of every dictionary type at once, not just the ones about to be fetched.
        new DatabaseManager(getApplicationContext()).clear("Dictionary");
        // frequency_dic_id is cleared here and written back only when the config carries one.
        prefs.clear("dictionary_containers_downloaded", "dictionary_groups_downloaded", "dictionary_notes_downloaded",
                "dictionary_wastes_downloaded", "dictionary_wastes_downloaded", "dictionary_wastes_downloaded",
                "dictionary_periodicity", "dictionary_clients", "frequency_dic_id");
    }

    private void insertDictionaries(DictionaryResult result, Integer dictionary_type) {
        // A null result or list inserts nothing and sets no flag; an empty list still sets the
        // flag.
        if (result != null && result.dictionary_list != null) {
            DatabaseManager databaseManager = new DatabaseManager(getApplicationContext());
            for (Dictionary dictionary : result.dictionary_list) {
                // Each row gets a fresh Misc holding the requested type, replacing any misc the
                // server sent.
                dictionary.misc = new Misc();
                dictionary.misc.dictionary_type = dictionary_type;
                databaseManager.insert(dictionary);
            }
            // WASTES, PGO_TYPE and FREQUENCY share one flag, so it turns true once any of those
            // three has arrived.
            switch (dictionary_type) {
                case Dictionary.Type.PERIODICITY:
                    prefs.set("dictionary_periodicity", true);
                    break;
                case Dictionary.Type.CLIENTS:
                    prefs.set("dictionary_clients", true);
                    break;
                case Dictionary.Type.GROUPS:
                    prefs.set("dictionary_groups_downloaded", true);
                    break;
                case Dictionary.Type.CONTAINERS:
                    prefs.set("dictionary_containers_downloaded", true);
                    break;
                case Dictionary.Type.WASTES:
                case Dictionary.Type.PGO_TYPE:
                case Dictionary.Type.FREQUENCY:
                    prefs.set("dictionary_wastes_downloaded", true);
                    break;
                case Dictionary.Type.NOTES:
                    prefs.set("dictionary_notes_downloaded", true);
                    break;
            }
        }
    }
}
