/*
 * Static helpers for the app: re-login through the SOAP layer with credentials kept in
 * preferences, zero-padding and hex conversion of tag numbers, dialogs and toasts, small file jobs
 * (database copy, appending log text, reading or deleting photo files), and mapping setting values
 * to display strings. The temp-files folder path is the main shared state. It is stored under one
 * key in the default SharedPreferences by the set methods, then read back by every photo, space
 * and count helper through getActualTempFilesPath. Two static date formats are shared by
 * updateLoad and convertTime for parsing and re-formatting timestamps.
 */
package pl.ralririo.pgo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.models.LoadPut;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.requests.LoginRequest;
import pl.ralririo.pgo.results.LoginResult;
import pl.ralririo.pgo.results.Result;
import pl.ralririo.pgo.soap.CustomSoapEnvelope;
import pl.ralririo.pgo.soap.SoapManager;

/**
 * Util Class
 */
public class Tools
{
    public static final String DATABASE_KEY = "DATABASE_KEY_PLACEHOLDER";

    /**
     * Parses timestamps with a literal T between date and time; updateLoad and convertTime both
     * read through this one shared instance.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Target format for convertTime: the same fields as sdf, with a space in place of the T.
     */
    static SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Logs in again with the credentials stored in Preferences and returns true only when the
     * server accepts them and hands back a non-empty uid, which is then saved as "user_uid".
     */
    public static boolean relogUser(Context context) {

        Preferences preferences = new Preferences(context);

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.firm = preferences.getString("persistant_user_firm");
        loginRequest.login = preferences.getString("persistant_user_name");
        loginRequest.password = preferences.getString("persistant_user_password");
        loginRequest.device_id = preferences.getDeviceID();
        loginRequest.ver = preferences.getString("persistant_user_ver");
        loginRequest.lang = preferences.getString("persistant_user_lang");
        // The OS field is built from the running system's release string, not read from
        // preferences.
        loginRequest.os = "ANDROID " + Build.VERSION.RELEASE;

        // Version and language may be empty; only firm, login, password and device id are needed
        // before a network call is made.
        if(TextUtils.isEmpty(loginRequest.firm) ||
           TextUtils.isEmpty(loginRequest.login) ||
           TextUtils.isEmpty(loginRequest.password) ||
           TextUtils.isEmpty(loginRequest.device_id) ) {
            return false;
        }

        SoapManager soapManager = new SoapManager(context);
        Result result = soapManager.invokeSoapMethod(loginRequest, null);

        if(result != null) {

            // The result is assumed to be a LoginResult, because a LoginRequest was sent.
            LoginResult loginResult = (LoginResult)result;

            if(loginResult.status == 1 && !TextUtils.isEmpty(loginResult.uid)) {
                preferences.set("user_uid", loginResult.uid);
                return true;
            }
        }

        return false;
    }

    /**
     * Left-pads s with zeros to 13 characters and, on a KT50_B2 device, puts "004" before the
     * zeros. Input of 14 or more characters is returned unchanged. Null or empty input gives only
     * zeros. Example: "12345" has 5 characters, so x = 14 - 6 = 8 zeros are added, giving 13
     * characters, or 16 with the prefix.
     */
    public static String append4x0(String s){

        if (TextUtils.isEmpty(s)){
            s = "";
        }
        if (s.length() >= 14){
            return s;
        }
        int x = 14 - (s.length() + 1);
        StringBuilder sb = new StringBuilder();

        if (DeviceUtil.getInstance().getCurrentDevice() == DeviceUtil.Devices.KT50_B2) {
            sb.append("004");
        }

        for (int c = 0; c < x; c++){
            sb.append(0);
        }

        sb.append(s);

        return sb.toString();
    }

    /**
     * Left-pads s with zeros to 16 characters; strings of 17 or more come back unchanged. Example:
     * a 10-character input gets 17 - 11 = 6 zeros. Null input throws, because length() is called
     * without a check.
     */
    public static String add0(String s){
        if (s.length() >= 17)
            return s;
        int x = 17 - (s.length() + 1);
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < x; c++){
            sb.append(0);
        }

        sb.append(s);

        return sb.toString();
    }

    /**
     * Dodaj zera na początku
     */
    public static String append0x0(String text)
    {
        if(TextUtils.isEmpty(text)) {
            text = "";
        }

        if(text.length() >= 14) {
            return text;
        }

        int diff = 14 - (text.length() + 1);
        StringBuilder sb = new StringBuilder();

        if ( DeviceUtil.getInstance().getCurrentDevice() == DeviceUtil.Devices.KT50_B2) {
            sb.append("000");
        }

        for (int i = 0; i < diff; i++){
            sb.append(0);
        }

        sb.append(text);

        return sb.toString();
    }

    /**
     * Prefers the app's external Pictures folder and falls back to the internal files folder when
     * external storage is not available. Returns null when the context is null or both lookups
     * fail.
     */
    public static String getDefaultTempFilesPath(Context context){
        String result = null;
        if (context != null){
            File defaultPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (defaultPath != null){
                result = defaultPath.getPath();
            }else{
                defaultPath = context.getFilesDir();
                if (defaultPath != null)
                    result = defaultPath.getPath();
            }
        }
        return result;
    }

    /**
     * A path stored under the temp-files key wins; without one, the computed default is returned,
     * but it is not saved.
     */
    public static String getActualTempFilesPath(Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_key_temporary_files_path);
        String defaultPath = Tools.getDefaultTempFilesPath(context);
        String actPath =  sharedPreferences.getString(key, null);
        if (actPath == null)
            actPath = defaultPath;
        return actPath;
    }

    /**
     * Saves the default path unless a path is already stored and forced is false. In that case the
     * stored path is returned and nothing is written.
     */
    public static String setDefaultTempFilesPath(Context context, boolean forced){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_key_temporary_files_path);
        String defaultPath = Tools.getDefaultTempFilesPath(context);
        String actPath =  sharedPreferences.getString(key, null);

        if (actPath != null && !forced){
            return actPath;
        }

        sharedPreferences.edit().putString(key, defaultPath).apply();

        return defaultPath;
    }

    /**
     * The new path is stored only if it names an existing directory. Otherwise the setting stays
     * as it was and the current path is returned.
     */
    public static String setTempFilesPath(Context context, String path){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_key_temporary_files_path);
        File f = new File(path);

        if (f.isDirectory()){
            sharedPreferences.edit().putString(key, path).apply();
            return path;
        }

        return getActualTempFilesPath(context);
    }

    /**
     * Returns true only when str parses as a decimal long. A null or empty string gives false.
     */
    public static boolean isHEX(String str){
        try	{
            Long.parseLong(str);
            return true;
        }
        catch(NumberFormatException nfe){
        }
        return false;
    }

    public static String toHex(long number){
        return Long.toHexString(number);
    }

    /**
     * A 15-character input is treated as a split tag and goes through repairTags; any other length
     * is parsed as one decimal number of any size, so a tag id above Long.MAX_VALUE is written
     * whole. Throws NumberFormatException on non-digits and
     * NullPointerException on null.
     */
    public static String toHEX(String str) throws NumberFormatException {
        String tmp;
        if (str.length() == 15) {
            long tmplng = repairTags(str);
            tmp = toHex(tmplng);
        }else{
            tmp = new BigInteger(str).toString(16);
        }
        // Upper-casing gives uniform digits A–F, whichever branch produced the hex text.
        return tmp.toUpperCase();
    }

    public static void showYesNoDialog(Context context, DialogInterface.OnClickListener onClickYes)
    {
        showYesNoDialog(context, onClickYes, null);
    }

    /**
     * Joins the first three digits, shifted left 38 bits, with the eleven digits at index 4 to 14.
     * The character at index 3 is skipped. Example: "001012345678901" gives 1 << 38 = 274877906944
     * plus 12345678901, so 287223585845. Input shorter than 15 characters throws
     * StringIndexOutOfBoundsException.
     */
    public static Long repairTags(String rfid) {

        Long year = Long.parseLong(rfid.substring(4,15));
        Long comm = Long.parseLong(rfid.substring(0, 3));
        return ((comm << 38) + year);
    }

    public static void showYesNoDialog(Context context, DialogInterface.OnClickListener onClickYes, DialogInterface.OnClickListener onClickNo)
    {
        showYesNoDialog(context, 0, 0, onClickYes, onClickNo);
    }

    /**
     * A string id of 0 selects the default confirmation title or the default question. The dialog
     * cannot be dismissed with back or by touching outside it. Without a "no" listener, the
     * negative button just cancels the dialog.
     */
    public static void showYesNoDialog(Context context, int titleStringId, int messageStringId,
                                       DialogInterface.OnClickListener onClickYes, DialogInterface.OnClickListener onClickNo)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(titleStringId == 0 ? R.string.confirmation : titleStringId))
                .setMessage(context.getString(messageStringId == 0 ? R.string.areYouSure : messageStringId))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.yes), onClickYes)
                .setNegativeButton(context.getString(R.string.no), onClickNo == null ? (dialog, id) -> {
                    dialog.cancel();
                } : onClickNo);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows a message with a single acknowledge button, placed in the negative slot, that closes
     * the dialog. The dialog cannot be dismissed in any other way.
     */
    public static void showOkDialog(Context context, int titleStringId, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(titleStringId))
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.iUnderstand, (dialog, id) -> dialog.cancel());

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sprawdza czy urządzenie jest podłączone do wifi lub sieci komórkowej
     */
    public static boolean isConnected(Context context)
    {
        // Asks about the Wi-Fi and mobile network types separately. A connection of any other
        // type, such as Ethernet, is reported as not connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean wifiConnected = false;
        boolean mobileConnected = false;
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetwork != null && activeNetwork.isConnected()) {
            wifiConnected = true;
        }
        activeNetwork =cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (activeNetwork != null && activeNetwork.isConnected()) {
            mobileConnected = true;
        }

        return wifiConnected || mobileConnected;
    }

    /**
     * Switches NFC by calling the adapter's non-public enable or disable method through
     * reflection. It runs on a background thread, so the outcome is only logged. Returns false
     * straight away when the device has no NFC adapter.
     */
    public static boolean changeNfcEnabled(final Context context, final boolean enabled, final NfcAdapter nfcAdapter) {

        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);

        if (adapter == null) {

            //Device does not support NFC.
            return false;
        }

        // The reflective call goes off the caller's thread, so this method returns without waiting
        // for it.
        Thread th = new Thread("toggleNFC") {
            @Override
            public void run() {
                Log.d(CustomSoapEnvelope.TAG, "Setting NFC enabled state to: " + enabled);
                boolean success = false;
                try {
                    if (enabled) {
                        Method enableNfc = Class.forName(adapter.getClass().getName()).getDeclaredMethod("enable");
                        enableNfc.setAccessible(true);
                        // The hidden method returns a boxed Boolean that tells whether the switch
                        // succeeded.
                        success = (Boolean) enableNfc.invoke(adapter);
                    } else {
                        Method disableNfc = Class.forName(adapter.getClass().getName()).getDeclaredMethod("disable");
                        disableNfc.setAccessible(true);
                        success = (Boolean) disableNfc.invoke(adapter);
                    }
                } catch (ClassNotFoundException
                        | NoSuchMethodException
                        | IllegalArgumentException
                        | IllegalAccessException
                        | InvocationTargetException e) {
                }

                // If any reflection exception was caught above, success is still false, so a
                // failure is logged as a warning.
                if (success) {
                    Log.d(CustomSoapEnvelope.TAG, "Successfully changed NFC enabled state to "+ enabled);
                } else {
                    Log.w(CustomSoapEnvelope.TAG, "Error setting NFC enabled state to " + enabled);
                }
            }
        };
        th.start();

        return false;
    }

    /**
     * Only the MEDIA_MOUNTED state counts as writable; a read-only mount gives false.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static void logMemTest(Context context, final String appendCommentToFileName) {
        logMemTest(context, appendCommentToFileName, false);
    }

    public static void logMemTest(Context context, final String appendCommentToFileName, final boolean computeBeforeFreeSpace) {
    }

    /**
     * Deletes only files named iPGO_NP_*.jpg in the temp-files folder. All errors are swallowed,
     * including a missing folder where listFiles returns null.
     */
    public static void clearNotePhotos(Context context) {

        try
        {
            String photoBasePath = Tools.getActualTempFilesPath(context);
            File photoBaseFolder = new File(photoBasePath);

            // Wrapping in Arrays.asList throws NullPointerException when the folder cannot be
            // listed; the catch below absorbs it.
            ArrayList<File> file_arr = new ArrayList<>(Arrays.asList(photoBaseFolder.listFiles()));

            for (File f : file_arr) {

                // Tylko odpowiednie nazwy plików
                if (f.getName().startsWith("iPGO_NP_") && f.getName().endsWith(".jpg")) {
                    f.delete();
                }

            }
        }
        catch (Exception ignored) {

        }

    }
    /**
     * Wczytywanie zdjęć do nadpisu z pliku
     *
     * @return Kolekcja byte[] zawierająca zdjęcia
     * @throws OutOfMemoryError Wczytanie istniejących zdjęć się nie powiodło. Prawdopodobny brak pamięci. Wyczyszczono listę zdjęć.
     * @throws IOException Operacja wejścia/wyjścia zakończona niepowodzeniem. Wyczyszczono listę zdjęć.
     */
    public static ArrayList<byte[]> getNotePhotos(Context context) throws OutOfMemoryError, IOException
    {
        boolean memoryError = false;
        boolean ioError = false;
        // Wczytywanie zdjęć do nadpisu z pliku
        String photoBasePath = Tools.getActualTempFilesPath(context);
        File photoBaseFolder = new File(photoBasePath);
        ArrayList<byte[]> arrNotePhotos = new ArrayList<>();

        try
        {
            // Every file in the folder is read, whatever its name; empty files are left out.
            ArrayList<File> file_arr = new ArrayList<>(Arrays.asList(photoBaseFolder.listFiles()));

            for (File f : file_arr) {

                byte[] photoBytes = FileUtils.readFileToByteArray(f);

                if (photoBytes != null && photoBytes.length > 0) {

                    arrNotePhotos.add(photoBytes);

                }

            }
        }
        catch (OutOfMemoryError e)
        {
            // Flags are set inside the catch blocks and the errors are thrown after them, so the
            // list is cleared and dropped first. The rethrown errors carry no message or cause.
            memoryError = true;
            arrNotePhotos.clear();
            arrNotePhotos = null;
        }
        catch (IOException e)
        {
            ioError = true;
            arrNotePhotos.clear();
            arrNotePhotos = null;
        }
        catch (Exception e)
        {
            // Any other failure, such as a folder that cannot be listed, does not throw; it makes
            // the method return null.
            arrNotePhotos.clear();
            arrNotePhotos = null;
        }

        if(memoryError) {
            throw new OutOfMemoryError();
        }

        if(ioError){
            throw new IOException();
        }

        return arrNotePhotos;

    }

    /**
     * Reads only the image bounds first, without decoding the pixels. It then scales the longer
     * side down to maxDimension, keeping the aspect ratio. Example: 4000×3000 with maxDimension
     * 1000 gives ratio 4, so 1000×750. When the image already fits (ratio below 1), nothing is
     * loaded and the handler is not registered.
     */
    public static void minimizeImageWithPicasso(Context context, File srcFile, int maxDimension, Handler notifyHandler) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(srcFile.getPath(), bitmapOptions);

        int srcWidth = bitmapOptions.outWidth;
        int srcHeight = bitmapOptions.outHeight;

        float maxRes = maxDimension * 1.0f;
        float ratio = Math.max(srcWidth, srcHeight) / maxRes;

        if (ratio < 1) return;

        int width = (int) (srcWidth / ratio);
        int height = (int) (srcHeight / ratio);

        PicassoTargetFactory factory = PicassoTargetFactory.getInstance();
        // The handler is registered with the factory under srcFile before loading, so the Picasso
        // target fetched with the same file can reach it.
        factory.putTarget(srcFile, notifyHandler);

        Picasso.with(context).load(srcFile).error(R.drawable.ic_delete).resize(width, height).into(factory.getTarget(srcFile));
    }

    public static int getNotePhotosCount(Context context) {
        int result = 0;
        try
        {
            String photoBasePath = Tools.getActualTempFilesPath(context);
            File photoBaseFolder = new File(photoBasePath);
            // Counts every entry in the folder, not only photo files. Gives 0 when the folder is
            // missing, because list() returns null and the exception is swallowed.
            result = photoBaseFolder.list().length;
        }
        catch (Exception ignored) {

        }
        return result;
    }

    public static void makeToast(Context context, String message) {
        makeToast(context, message, true);
    }

    /**
     * Does nothing when the context or message is null. A true flag picks the short duration;
     * false picks the long one.
     */
    public static void makeToast(Context context, String message, Boolean shortDuration) {
        if(context == null || message == null) return;
        Toast.makeText(context, message, (shortDuration == true ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG)).show();
    }

    /**
     * Passes the exception text, its stack trace, its message and any extra logs to CrashActivity
     * as intent extras, then finishes the failing activity.
     */
    public static void handleCrash(Activity activity, Exception e, StringBuilder logs)
    {
        Intent intent = new Intent(activity, CrashActivity.class);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stackTrace = sw.toString();

        intent.putExtra("map_activity_exception", e.toString());
        intent.putExtra("map_activity_stack_trace", stackTrace);
        intent.putExtra("map_activity_message", e.getMessage());
        intent.putExtra("map_activity_logs", logs != null ? logs.toString() : "No additional logs.");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Copies pgodb.sqlite from the database folder to PGOManager_dbBackup in the app's external
     * files folder, replacing any earlier copy. It does nothing if the folder is not writable or
     * the database is missing, and any error is swallowed.
     */
    public static void copyDbToSdcard(Context context)
    {
        try
        {
            File backUpDir = context.getExternalFilesDir(null);
            if (backUpDir != null && backUpDir.canWrite())
            {
                String currentDBPath = DatabaseManager.DB_PATH;

                File currentDB = new File(currentDBPath, "pgodb.sqlite");
                File backupDB = new File(backUpDir, "PGOManager_dbBackup");

                if (currentDB.exists())
                {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the MD5 of text as 32 lower-case hex digits, or null if MD5 is not available. The
     * bytes use the platform's default charset.
     */
    public static String getMD5(String text) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        digest.update(text.getBytes());
        byte messageDigest[] = digest.digest();

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < messageDigest.length; i++) {
            // Adding 0x100 and dropping the first digit keeps a leading zero. Example: byte 0x0A
            // becomes "10a", then "0a".
            hexString.append(Integer.toString((messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    /**
     * Appends a timestamped, trimmed entry followed by a blank line to the named file in the
     * external files folder. Failures are swallowed.
     */
    public static void writeToFile(Context context, String fileName, String text)
    {
        try
        {
            File backUpDir = context.getExternalFilesDir(null);
            if (backUpDir != null && backUpDir.canWrite())
            {
                File backupDB = new File(backUpDir, fileName);

                if(backupDB.exists())
                {
                    // Integer division drops the remainder, so the file is deleted only from 11
                    // MiB upwards; a 10.9 MiB file gives 10 and is kept.
                    if(backupDB.length() / 1024 / 1024 > 10)
                    {
                        backupDB.delete();
                    }
                }

                if(!backupDB.exists())
                {
                    backupDB.createNewFile();
                }

                FileWriter writer = new FileWriter(backupDB,true);
                writer.write(new Date().toString() + "\n" + text.trim() + "\n\n");
                writer.flush();
                writer.close();
            }
        }
        catch (Exception e) { }
    }

    /**
     * Copies the put data into load and stores it with insert(). The final edit flag is the
     * argument's value.
     */
    public static void updateLoad(Load load, LoadPut loadPut, boolean edit){

        // Coordinates are copied only when both are present, so a partial location keeps the old
        // values.
        if(loadPut.location != null && loadPut.location.lat != null && loadPut.location.lon != null) {
            load.setLatitude(loadPut.location.lat);
            load.setLongitude(loadPut.location.lon);
        }
        load.setRfid_1(loadPut.rfid_1);
        load.setRfid_2(loadPut.rfid_2);
        load.setCode(loadPut.code);
        load.setEdit(true);
        load.setFreq_id(loadPut.freq_id);
        load.setFrequency(loadPut.frequency_id);
        load.setWaste(loadPut.waste_id);
        load.setContainerType(loadPut.container_type_id);
        if (!StringUtils.isEmpty(loadPut.inventory_date)){
            Date d;
            try {
                // An unparsable date is printed and skipped, so the earlier inventory date stays
                // in place.
                d = Tools.sdf.parse(loadPut.inventory_date);
                load.setInventoryDate(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        load.setEdit(edit);

        load.insert();
    }

    /**
     * Sprawdza czy jest miejsce w katalogu podanym w ustawieniach
     *
     * @param dataSize Wielkość danych w bajtach
     *
     * @return true jeśli miejsca jest wystarczająco lub false
     */
    public static boolean isSpaceAvailable(Context context, long dataSize)
    {
        File directory;
        boolean spaceAva = false;

        if(dataSize <= 0) { return true; }

        try
        {
            directory = new File(Tools.getActualTempFilesPath(context));

            if(directory.canWrite())
            {
                spaceAva = (directory.getFreeSpace() > dataSize);
            }
        }
        catch (Exception e){ }

        return spaceAva;
    }

    public static void updateTheme(Activity context)
    {
        Preferences preferences = new Preferences(context);
        // Any stored theme value other than 1 selects the dark theme, including unset or unknown
        // values.
        if(preferences.getSettingAsInt(Preferences.SettingsKey.APP_THEME) != 1)
        {
            context.setTheme(R.style.app_theme_holo_dark);
        }
        else
        {
            context.setTheme(R.style.app_theme_holo_light);
        }
    }

    /**
     * This and the label methods below map a stored setting value to its display string. A value
     * with no case returns null.
     */
    public static String getThemeName(Context context, int themeValue){
        String result = null;
        switch(themeValue){
            case 0:
                result = context.getString(R.string.pref_value_dark);
                break;
            case 1:
                result = context.getString(R.string.pref_value_light);
                break;
        }
        return result;
    }

    public static String getResultDeisplay(Context context, int displayValue){
        String result = null;
        switch(displayValue){
            case 0:
                result = context.getString(R.string.pref_display_value_pgo);
                break;
            case 1:
                result = context.getString(R.string.pref_display_value_bin);
                break;
        }
        return result;
    }

    public static String getScanModeName(Context context, int modeValue){
        String result = null;
        switch(modeValue){
            case 0:
                result = context.getString(R.string.pref_value_choice);
                break;
            case 1:
                result = context.getString(R.string.pref_value_always_qr);
                break;
            case 2:
                result = context.getString(R.string.pref_value_always_rfid);
                break;
        }
        return result;
    }

    /**
     * Only 1, 2 and 7 have labels; other day counts give null.
     */
    public static String getDayHide(Context context, int dayValue){
        String result = null;
        switch(dayValue){
            case 1:
                result = context.getString(R.string.pref_display_rm_one_day);
                break;
            case 2:
                result = context.getString(R.string.pref_display_rm_two_days);
                break;
            case 7:
                result = context.getString(R.string.pref_display_rm_one_week);
                break;
        }
        return result;
    }

    public static String checkCode(Context context, int value){
        String result = null;
        switch(value){
            case 0:
                result = context.getString(R.string.no);
                break;
            case 1:
                result = context.getString(R.string.yes);
                break;
        }
        return result;
    }

    public static String checkTurn(Context context, int value){
        String result = null;
        switch (value){
            case 0:
                result = context.getString(R.string.turn_off);
                break;
            case 1:
                result = context.getString(R.string.turn_on);
                break;
        }
        return result;
    }

    public static String getPgoDisplayName(Context context, int nameValue){
        String result = null;
        switch(nameValue){
            case 0:
                result = context.getString(R.string.pref_value_display_as_column);
                break;
            case 1:
                result = context.getString(R.string.pref_value_display_as_part_of_the_address);
                break;
        }
        return result;
    }

    /**
     * Re-formats a timestamp from sdf's pattern to output's pattern. Returns null and prints the
     * stack trace when parsing fails.
     */
    public static String convertTime(String string) {
        Date date = null;
        String process = null;
        try {
            date = sdf.parse(string);
            process = output.format(date);
        } catch (ParseException e){
            e.printStackTrace();
        }
        return process;
    }
}
