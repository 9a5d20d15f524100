/*
 * Opens a named SQLite database for a set of model classes and offers insert, update, delete,
 * count and exists calls on them, with background versions that return a Thread. Opening can first
 * copy a prebuilt file from assets; the constructor then builds one Table per model class and
 * hands itself to SmartDatabaseBuilder, which creates or migrates the schema, prepares each
 * table's statements and stores the shared SQLiteDatabase in the database field. The batch and
 * query methods delegate to SmartQuery, which picks the target table by model class. close
 * releases every table before the SQLiteDatabase itself, and dump and drop work on the database
 * file by name.
 */
package com.jb.smartkit.smartdatabase.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public final class SmartDatabase {

    /**
     * One Table per registered model class, filled once in the constructor; SmartDatabaseBuilder
     * iterates it to create tables and prepare statements.
     */
    private Map<Class<? extends SmartModel>, Table> MODEL_DESCRIBE_CACHE = new HashMap<>();
    private Class<?> updater;
    private String name;
    private int version;

    private Context context;
    /**
     * Set by SmartDatabaseBuilder while it prepares statements, not here; it stays null when no
     * models were registered.
     */
    protected SQLiteDatabase database;

    private SmartDatabase(Context context, String name, Class<?> updater, int version, Class<? extends SmartModel>... models) {
        this.name = name;
        this.updater = updater;
        this.version = version;
        this.context = context;
        // Models must be registered before the builder runs, since its onCreate and statement
        // preparation iterate this map.
        registerModel(PreferenceManager.getDefaultSharedPreferences(context), models);
        // The builder is not kept: its constructor opens the database, runs create or migration,
        // and fills the database field as a side effect.
        new SmartDatabaseBuilder(context, this);
    }

    private void registerModel(SharedPreferences prefs, Class<? extends SmartModel>... models) {
        // A null models array registers nothing, and a class listed twice keeps the Table built
        // the first time.
        if (models == null) return;
        for (Class<? extends SmartModel> clazz : models)
            if (!MODEL_DESCRIBE_CACHE.containsKey(clazz))
                MODEL_DESCRIBE_CACHE.put(clazz, new Table(clazz, prefs));
    }

    /**
     * Tables are closed before the SQLiteDatabase they were opened on.
     */
    public void close() {
        for (Table t : MODEL_DESCRIBE_CACHE.values())
            t.closeDatabase();
        database.close();
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    /**
     * The whole batch runs through SmartQuery.queryAll with the given operation, and its boolean
     * result is returned unchanged.
     */
    public boolean insertAll(Collection<? extends SmartModel> toInsert) {
        return SmartQuery.queryAll(toInsert, SmartQuery.Query.INSERT);
    }

    public boolean updateAll(Collection<? extends SmartModel> toUpdate) {
        return SmartQuery.queryAll(toUpdate, SmartQuery.Query.UPDATE);
    }

    public boolean deleteAll(Collection<? extends SmartModel> toDelete) {
        return SmartQuery.queryAll(toDelete, SmartQuery.Query.DELETE);
    }

    /**
     * Returns a count from deleteByWhere, whereas deleteWhereB returns a boolean from
     * deleteByWhereB; where is passed on as written.
     */
    public long deleteWhere(final Class<? extends SmartModel> table, final String where) {
        return SmartQuery.checkTable(table).deleteByWhere(where);
    }

    public boolean deleteWhereB(final Class<? extends SmartModel> table, final String where) {
        return SmartQuery.checkTable(table).deleteByWhereB(where);
    }

    public long countTable(final Class<? extends SmartModel> table) {
        return SmartQuery.checkTable(table).countAll();
    }

    public long countWhere(final Class<? extends SmartModel> table, final String where) {
        return SmartQuery.checkTable(table).countWhere(where);
    }

    public boolean exists(final Class<? extends SmartModel> table, final String where) {
        return SmartQuery.checkTable(table).exists(where);
    }

    /**
     * Overloads without a callback pass null for it.
     */
    public Thread deleteWhereInBackground(final Class<? extends SmartModel> table, final String where) {
        return deleteWhereInBackground(table, where, null);
    }

    public Thread deleteWhereInBackground(final Class<? extends SmartModel> table, final String where, SmartQuery.CallbackResultCount callback) {
        // The job runs the same delete as deleteWhere; the runner hands the resulting count to
        // callback.
        return SmartQuery.runInBackgroundCount(new SmartQuery.BackgroundJobCount() {
            public long backgroundJob() {
                return SmartQuery.checkTable(table).deleteByWhere(where);
            }
        }, callback);
    }

    public Thread deleteWhereBInBackground(final Class<? extends SmartModel> table, final String where) {
        return deleteWhereBInBackground(table, where, null);
    }

    public Thread deleteWhereBInBackground(final Class<? extends SmartModel> table, final String where, SmartQuery.CallbackResult callback) {
        return SmartQuery.runInBackground(new SmartQuery.BackgroundJob() {
            public boolean backgroundJob() {
                return SmartQuery.checkTable(table).deleteByWhereB(where);
            }
        }, callback);
    }

    public Thread countTableInBackground(final Class<? extends SmartModel> table, SmartQuery.CallbackResultCount callback) {
        return SmartQuery.runInBackgroundCount(new SmartQuery.BackgroundJobCount() {
            public long backgroundJob() {
                return SmartQuery.checkTable(table).countAll();
            }
        }, callback);
    }

    public Thread countWhereInBackground(final Class<? extends SmartModel> table, final String where, SmartQuery.CallbackResultCount callback) {
        return SmartQuery.runInBackgroundCount(new SmartQuery.BackgroundJobCount() {
            public long backgroundJob() {
                return SmartQuery.checkTable(table).countWhere(where);
            }
        }, callback);
    }

    public Thread existsInBackground(final Class<? extends SmartModel> table, final String where, SmartQuery.CallbackResult callback) {
        return SmartQuery.runInBackground(new SmartQuery.BackgroundJob() {
            public boolean backgroundJob() {
                return SmartQuery.checkTable(table).exists(where);
            }
        }, callback);
    }

    public Thread insertAllInBackground(final Collection<? extends SmartModel> toInsert) {
        return insertAllInBackground(toInsert, null);
    }

    public Thread insertAllInBackground(final Collection<? extends SmartModel> toInsert, SmartQuery.CallbackResult callback) {
        return queryAllInBAckground(toInsert, callback, SmartQuery.Query.INSERT);
    }

    public Thread updateAllInBackground(final Collection<? extends SmartModel> toUpdate) {
        return updateAllInBackground(toUpdate, null);
    }

    public Thread updateAllInBackground(final Collection<? extends SmartModel> toUpdate, SmartQuery.CallbackResult callback) {
        return queryAllInBAckground(toUpdate, callback, SmartQuery.Query.UPDATE);
    }

    public Thread deleteAllInBackground(final Collection<? extends SmartModel> toDelete) {
        return deleteAllInBackground(toDelete, null);
    }

    public Thread deleteAllInBackground(final Collection<? extends SmartModel> toDelete, SmartQuery.CallbackResult callback) {
        return queryAllInBAckground(toDelete, callback, SmartQuery.Query.DELETE);
    }

    /**
     * Shared by the three batch background methods; models and query are captured so the job can
     * run the batch later on the returned thread.
     */
    protected Thread queryAllInBAckground(final Collection<? extends SmartModel> models, SmartQuery.CallbackResult callback,
                                          final SmartQuery.Query query) {
        return SmartQuery.runInBackground(new SmartQuery.BackgroundJob() {
            public boolean backgroundJob() {
                return SmartQuery.queryAll(models, query);
            }
        }, callback);
    }

    /**
     * Wraps url in a SmartApiConfig and hands the elements and callback to SmartApi, without
     * touching the local database.
     */
    public void sendInBackground(String url, SmartQuery.CallbackResult callbackResult, SmartModel... elements) {
        SmartApiConfig apiConfig = new SmartApiConfig(url);
        SmartApi.sendToServer(apiConfig, callbackResult, elements);
    }

    protected Collection<Table> getTables() {
        return MODEL_DESCRIBE_CACHE.values();
    }

    protected Class<?> getUpdater() {
        return updater;
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public void dump() {
        dump(this);
    }

    /**
     * Deletes the database file by name through Context.deleteDatabase.
     */
    public void drop() {
        context.deleteDatabase(name);
    }

    /*
     * Static methods
     */

    public static SmartDatabase open(Context context, String name, Class<?> updater, int version, String assetsPath, Class<? extends SmartModel>... models) {
        // Copies only when an assets path is given and no database file exists yet, so an existing
        // database is never overwritten by the asset.
        if (!TextUtils.isEmpty(assetsPath) && !context.getDatabasePath(name).exists())
            copyDatabase(context, assetsPath, name);
        return new SmartDatabase(context, name, updater, version, models);
    }

    public static void dump(SmartDatabase smartDatabase) {
        try {
            // Copies the database file to the external storage root as name + ".db", only when
            // that root is writable and the source file exists.
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            String packageName = smartDatabase.context.getApplicationContext().getPackageName();

            if (sd.canWrite()) {
                // Doubled slashes resolve like single ones, giving data/<package>/databases/<name>
                // under the data directory.
                String currentDBPath = "//data//" + packageName + "//databases//" + smartDatabase.getName();
                String backupDBPath = smartDatabase.getName() + ".db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();

                    // Transfers the whole file, src.size() bytes starting at position 0, in one
                    // call.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void copyDatabase(Context context, String assetsPath, String name) {
        // A throwaway helper at version 1 creates an empty database file first, so the databases
        // directory exists before the asset is written over it.
        SQLiteOpenHelper openHelper = new SQLiteOpenHelper(context, name, null, 1) {
            public void onCreate(SQLiteDatabase db) {
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        SQLiteDatabase writableDatabase = openHelper.getWritableDatabase();
        // Drops the reference taken by getWritableDatabase; only the created file is needed.
        writableDatabase.releaseReference();

        String packageName = new ContextWrapper(context.getApplicationContext()).getPackageName();
        File data = Environment.getDataDirectory();
        // The same location Context uses for the database called name, built from the data
        // directory and the package name.
        String databaseName = "//data//" + packageName + "//databases//" + name;
        byte[] buff = new byte[1024];
        int read = 0;
        try {
            File outFile = new File(data, databaseName);
            InputStream inputStream = context.getAssets().open(assetsPath);
            OutputStream outputStream = new FileOutputStream(outFile);
            // Copies in 1024-byte chunks until read reports no more bytes; afterwards
            // SmartDatabaseBuilder compares the version stored in the copied file with the
            // requested one to choose between create, upgrade and downgrade.
            while ((read = inputStream.read(buff)) > 0) {
                outputStream.write(buff, 0, read);
            }
            outputStream.close();
            outputStream.flush();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
