/*
 * Opens the database through SQLiteOpenHelper, creating or migrating the schema, then prepares
 * every table's statements on the writable handle. getWritableDatabase in the constructor triggers
 * onCreate for a new file, or onUpgrade or onDowngrade when the stored version differs. Migration
 * SQL comes from the @Version methods of the updater class, sorted one way for upgrades and the
 * reverse way for downgrades. prepareStatements runs last, so tables only get statements once the
 * schema matches the version.
 */
package com.jb.smartkit.smartdatabase.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Version;
import com.jb.smartkit.smartdatabase.utils.LibUtils;
import com.jb.smartkit.smartdatabase.utils.SmartUtils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class SmartDatabaseBuilder extends SQLiteOpenHelper {

    private SmartDatabase smartDatabase;

    protected SmartDatabaseBuilder(Context context, SmartDatabase db) {
        super(context, db.getName(), null, db.getVersion());
        this.smartDatabase = db;
        // Opening here is what runs onCreate, onUpgrade or onDowngrade; the reference is released
        // at once because prepareStatements opens the database again for each table.
        SQLiteDatabase database = getWritableDatabase();
        database.releaseReference();
        prepareStatements();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs each table's create SQL in the order getTables returns them.
        for (String s : prepareCreate(smartDatabase))
            db.execSQL(s);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (smartDatabase.getUpdater() != null)
            execSteps(db, prepareUpdateSQL(oldVersion, newVersion));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (smartDatabase.getUpdater() != null)
            execSteps(db, prepareDowngradeSQL(oldVersion, newVersion));
    }

    // execSQL runs one statement only, so each step runs on its own; a step with no SQL is skipped
    private static void execSteps(SQLiteDatabase db, List<String> steps) {
        for (String sql : steps)
            if (!TextUtils.isEmpty(sql))
                db.execSQL(sql);
    }

    private List<String> prepareUpdateSQL(int oldVersion, int newVersion) {
        return prepareVersionControlSQL(true, oldVersion, newVersion);
    }

    private List<String> prepareDowngradeSQL(int oldVersion, int newVersion) {
        return prepareVersionControlSQL(false, oldVersion, newVersion);
    }

    private List<String> prepareVersionControlSQL(boolean isUpdate, int oldVersion, int newVersion) {
        LinkedList<SmartUtils.SortMethod> linkedList = new LinkedList<SmartUtils.SortMethod>();
        List<String> steps = new LinkedList<String>();
        Class<?> clazz = smartDatabase.getUpdater();
        Object instance = LibUtils.createInstanceOf(clazz);

        for (Method m : clazz.getDeclaredMethods()) {
            Version version = m.getAnnotation(Version.class);
            if (SmartUtils.checkVersion(version, isUpdate, oldVersion, newVersion)) {
                SmartUtils.checkMethod(m);
                linkedList.add(new SmartUtils.SortMethod(version.value(), m));
            }
        }
        Collections.sort(linkedList, isUpdate ? SmartUtils.SortMethod.comparator : SmartUtils.SortMethod.comparatorReverse);
        for (SmartUtils.SortMethod s : linkedList)
            steps.add(s.fetchSQLCommand(instance));

        return steps;
    }

    private List<String> prepareCreate(SmartDatabase db) {
        List<String> list = new LinkedList<String>();
        for (Table table : db.getTables()) {
            list.add(table.create());
        }
        return list;
    }

    private void prepareStatements() {
        SQLiteDatabase database;
        // Each table takes its own reference on the writable database, and the database field ends
        // up with the handle from the last table.
        for (Table table : smartDatabase.getTables()) {
            table.prepareUtils();
            database = getWritableDatabase();
            table.openDatabase(database);
            database.acquireReference();
            table.prepareDelete(database);
            table.prepareInsert(database);
            table.prepareUpdate(database);
            table.prepareCount(database);
            table.prepareExists(database);
            smartDatabase.database = database;
        }
    }
}
