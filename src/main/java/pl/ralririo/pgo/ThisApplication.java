/*
 * Application-wide setup that runs once per process. onCreate starts TerytService if it is not
 * already running, patches missing columns in an existing new_app_db11.db, opens that file through
 * SmartDatabase, binds UploadService and then refreshes the asset database through
 * DatabaseManager. The static instance and userDatabase are set in onCreate and read elsewhere
 * through getInstance and getDatabase, so both are null until it has run. Schema changes test for
 * a column with existsColumnInTable and run ALTER statements through execSql, which only logs
 * failures.
 */
package pl.ralririo.pgo;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.jb.smartkit.smartdatabase.database.SmartDatabase;

import java.io.File;
import java.io.IOException;

import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.database.newdatabase.DatabaseUpdater;
import pl.ralririo.pgo.models.databasemodels.Estate;
import pl.ralririo.pgo.models.databasemodels.Info;
import pl.ralririo.pgo.models.databasemodels.Load;
import pl.ralririo.pgo.models.databasemodels.PGO;
import pl.ralririo.pgo.models.databasemodels.PGOTask;
import pl.ralririo.pgo.models.databasemodels.Task;
import pl.ralririo.pgo.services.TerytService;
import pl.ralririo.pgo.services.UploadService;
import pl.ralririo.pgo.utils.Preferences;

public class ThisApplication extends Application {

    private static ThisApplication instance;
    private static SmartDatabase userDatabase;
    /**
     * Set and cleared by the ServiceConnection, so it is null until the bind completes and after a
     * disconnect.
     */
    private UploadService service;

    public static ThisApplication getInstance() {
        return instance;
    }

    public static SmartDatabase getDatabase() {
        return userDatabase;
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only an UploadBinder provides the service; any other binder is ignored and the field
            // keeps its value.
            if (service instanceof UploadService.UploadBinder) {
                setService(((UploadService.UploadBinder) service).getService());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            setService(null);
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, before onCreate loads further
        // classes.
        MultiDex.install(this);
    }

    private boolean databaseExists() {
        // Checks for the same file name that onCreate later opens with SmartDatabase.
        File cFile = getDatabasePath("new_app_db11.db");
        return cFile.exists();
    }

    /**
     * Returns true only if the table can be queried and has the column; any failure, such as a
     * missing table, is logged and gives false.
     */
    public static boolean existsColumnInTable(SQLiteDatabase mDatabase, String tableName, String columnToCheck) {
        Cursor cursor = null;
        try {
            // Query no rows, only the column layout
            cursor = mDatabase.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            return cursor.getColumnIndex(columnToCheck) != -1;
        } catch (Exception Exp) {
            // Something went wrong. Missing the database? The table?
            Log.e("Error", Exp.getMessage());
            return false;
        } finally {
            // The cursor is closed on both the success path and the failure path.
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Checks by class name among running services and starts TerytService only when it is
        // absent, as a foreground service on Android O and later.
        if (!isMyServiceRunning(TerytService.class)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, TerytService.class));
            } else {
                startService(new Intent(getApplicationContext(), TerytService.class));
            }
        }
        // Skipped on first install, when the file does not exist yet.
        if (databaseExists()) {
            String DB_PATH = getDatabasePath("new_app_db11.db").getPath();
            SQLiteDatabase database = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            // Both columns are added before SmartDatabase opens the same file below.
            if (!existsColumnInTable(database, "Estate", "number")) {
                execSql(database, "ALTER TABLE Estate ADD COLUMN number VARCHAR");
            }
            if (!existsColumnInTable(database, "Load", "container_number")) {
                execSql(database, "ALTER TABLE Load ADD COLUMN container_number VARCHAR");
            }
            Log.e("a", "a");
            // Closed so that SmartDatabase can open the file on its own.
            database.close();
        }

        if (userDatabase != null) {
            // Any database already held in the static field is closed before it is reopened.
            userDatabase.close();
        }
        try {
            // Opens at schema version 8 with the six listed model classes; any exception is
            // discarded, and userDatabase then keeps its earlier value.
            userDatabase = SmartDatabase.open(this, "new_app_db11.db", DatabaseUpdater.class, 8, "", PGO.class, Load.class, Task.class, PGOTask.class, Estate.class, Info.class);
        } catch (Exception e) {
        }
        // BIND_AUTO_CREATE creates UploadService if needed; the binder arrives later through the
        // connection, not during this call.
        bindService(new Intent(this, UploadService.class), connection, Context.BIND_AUTO_CREATE);

        // instance is assigned only after the database and the service bind have been set up.
        instance = this;
        initializeDatabase();
    }

    private void initializeDatabase() {
        int currentAssetDbVersion = 7;

        DatabaseManager manager = new DatabaseManager(this);
        Preferences preferences = new Preferences(this);

        // Copies again whenever the stored asset version differs from 7, including when the
        // preference has never been set.
        if (preferences.getInteger("DATABASE_ASSET_VERSION") != currentAssetDbVersion) {
            try {
                manager.copyDatabase();
                // The version is saved only after the copy succeeds, so a failed copy is retried on
                // the next start.
                preferences.set("DATABASE_ASSET_VERSION", currentAssetDbVersion);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        SQLiteDatabase db = manager.getWritableDatabase();

        // Runs on every start, whether or not a copy happened.
        upgradeDatabase(db);

        db.close();

        manager.close();
    }

    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; the match is by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds missing columns to the tables of the database.
     *
     * @param database to upgrade
     */
    private void upgradeDatabase(SQLiteDatabase database) {
        // Each guarded ALTER runs only when the column is missing, so repeating the upgrade on
        // every start leaves an already upgraded table unchanged.
        if (!existsColumnInTable(database, "PGOPut", "name")) {
            execSql(database, "ALTER TABLE PGOPut ADD COLUMN name VARCHAR");
        }
        if (!existsColumnInTable(database, "PGOPut", "login")) {
            execSql(database, "ALTER TABLE PGOPut ADD COLUMN login VARCHAR");
        }
        if (!existsColumnInTable(database, "PGOPut", "firm")) {
            execSql(database, "ALTER TABLE PGOPut ADD COLUMN firm VARCHAR");
        }
        if (!existsColumnInTable(database, "PGOPut", "description")) {
            execSql(database, "ALTER TABLE PGOPut ADD COLUMN description VARCHAR");
        }

        if (!existsColumnInTable(database, "LoadPut", "login")) {
            execSql(database, "ALTER TABLE LoadPut ADD COLUMN login VARCHAR");
        }
        if (!existsColumnInTable(database, "LoadPut", "firm")) {
            execSql(database, "ALTER TABLE LoadPut ADD COLUMN firm VARCHAR");
        }
        if (!existsColumnInTable(database, "LoadPut", "address")) {
            execSql(database, "ALTER TABLE LoadPut ADD COLUMN address VARCHAR");
        }

        if (!existsColumnInTable(database, "NotePut", "login")) {
            execSql(database, "ALTER TABLE NotePut ADD COLUMN login VARCHAR");
        }
        if (!existsColumnInTable(database, "NotePut", "firm")) {
            execSql(database, "ALTER TABLE NotePut ADD COLUMN firm VARCHAR");
        }

        if (!existsColumnInTable(database, "PGOPut", "pgo_identifier")) {
            execSql(database, "ALTER TABLE PGOPut ADD COLUMN pgo_identifier VARCHAR");
        }
        // Runs without a column check; if the column already exists, the error is caught and
        // logged by execSql.
        execSql(database, "ALTER TABLE PGOPut ADD COLUMN client_identifier VARCHAR");

        // Also unchecked; a duplicate column is likewise caught and logged.
        execSql(database, "ALTER TABLE PGO ADD COLUMN pgo_identifier VARCHAR");
        if (!existsColumnInTable(database, "PGO", "client_identifier")) {
            execSql(database, "ALTER TABLE PGO ADD COLUMN client_identifier VARCHAR");
        }

        if (!existsColumnInTable(database, "LoadPut", "type")) {
            // Unlike the text columns added above, type is INTEGER.
            execSql(database, "ALTER TABLE LoadPut ADD COLUMN type INTEGER");
        }

        // The check looks at PGOPut, the same table the ALTER targets.
        if (!existsColumnInTable(database, "PGOPut", "client_id")) {
            execSql(database, "ALTER TABLE PGOPut ADD COLUMN client_id INTEGER");
        }

        if (!existsColumnInTable(database, "LoadPut", "container_id")) {
            execSql(database, "ALTER TABLE LoadPut ADD COLUMN container_id VARCHAR");
        }
    }

    private void execSql(SQLiteDatabase database, String sql) {
        try {
            // Every exception is caught and logged, so one failed statement does not stop the ones
            // after it.
            database.execSQL(sql);
        } catch (Exception e) {
            Log.d("DatabaseUpgrade", "Exception: " + e.toString());
        }
    }

    public UploadService getService() {
        return service;
    }

    public void setService(UploadService service) {
        this.service = service;
    }
}
