/*
 * Keeps one SQLCipher-encrypted database with a single table, commissions, whose rows pair an id
 * with a task_id and a time. Callers get the shared helper through getInstance, then insert rows,
 * list the ids stored for a task, or delete every row of given tasks. closeDatabase closes the
 * helper and clears the instance, so the next getInstance builds a new one. Each data method is
 * synchronized on the helper and opens the database with DB_KEY. The constructor loads the native
 * SQLCipher libraries before any open can happen.
 */
package pl.ralririo.pgo.database;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ManagerDB extends net.sqlcipher.database.SQLiteOpenHelper  {

    /**
     * Passphrase passed to every getWritableDatabase call; the encrypted file can only be opened
     * again with the key it was created with.
     */
    private static final String DB_KEY = "<DATABASE_KEY>";

    private static ManagerDB instance;
    public ManagerDB(Context context, String name) {
        super(context, name, null, 1);
        net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
    }
    /**
     * Builds the shared helper on first call only; later calls return it and ignore their
     * arguments. The file name is name plus "a", e.g. "x" opens "xa".
     */
    public static synchronized ManagerDB getInstance(Context context, String name) {
        if (instance == null) {
            instance = new ManagerDB(context, name + "a");
        }
        return instance;
    }

    public static synchronized void closeDatabase() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    @Override
    public void onCreate(net.sqlcipher.database.SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE commissions (id integer primary key, task_id integer, time integer);");
    }

    @Override
    public void onUpgrade(net.sqlcipher.database.SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }

    public synchronized void insertCommission(long id,long task_id, long time) {
        net.sqlcipher.database.SQLiteDatabase db = this.getWritableDatabase(DB_KEY);
        // When the database is not open, the row is dropped without any error.
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("task_id", task_id);
            values.put("time", time);

            // id is the primary key, so with CONFLICT_REPLACE, inserting id 5 twice leaves one row
            // that holds the second task_id and time.
            db.insertWithOnConflict("commissions", null, values, net.sqlcipher.database.SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public synchronized void deleteOldRows(List<Long> lista) {
        net.sqlcipher.database.SQLiteDatabase db = this.getWritableDatabase(DB_KEY);
        // A null or empty list deletes nothing, though the database has still been opened above.
        if(lista!=null && lista.size()>0) {
            for (Long task_id : lista) {
                // Removes every row of that task; SQLite's type affinity converts the quoted
                // number so it matches the integer column.
                db.delete("commissions", "task_id='" + task_id + "'", null);
            }
        }
    }

    public synchronized List<Long> getCommissions(long task_id) {
        List<Long> lista = new ArrayList<>();
        net.sqlcipher.database.SQLiteDatabase db = this.getWritableDatabase(DB_KEY);
        String[] columns = {"id"};
        long id = 0;
        String cond = "task_id='" + task_id + "'";
        net.sqlcipher.Cursor kursor = null;
        try {
            // Collects the id of every row for the task in the order SQLite yields them; a task
            // with no rows gives an empty list.
            kursor = db.query("commissions", columns, cond, null, null, null, null);
            if (kursor != null) {
                if (kursor.moveToFirst()) {
                    do {
                        id = kursor.getLong(0);
                        lista.add(id);
                    } while (kursor.moveToNext());
                }
            }
        }
        finally {
            // Closing in finally releases the cursor even when the query or a read throws.
            if(kursor!=null)    kursor.close();
        }
        return lista;
    }
}
