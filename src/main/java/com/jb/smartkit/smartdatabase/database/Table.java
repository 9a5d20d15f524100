/*
 * Maps one model class to its SQLite table. The constructor collects the @Column fields of the
 * class and its superclasses and registers the table. create builds the schema, and prepareUtils
 * flattens every column into the select list, a reference expanding to its key columns. The
 * prepare methods then build the SQL for insert, update, delete and count against an open
 * database. Row operations read field values in the same flattened order and bind them by
 * position, so prepareUtils, openDatabase and the prepare calls must run before any row is
 * written.
 */
package com.jb.smartkit.smartdatabase.database;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.annotations.datasmart.Column;
import com.jb.smartkit.smartdatabase.annotations.datasmart.TableName;
import com.jb.smartkit.smartdatabase.utils.SmartUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The table of one model class, read from its @TableName and @Column annotations. Columns are
 * selected in this order: primary keys, other columns, then each foreign key's columns. A foreign
 * key that is also a primary key (a link table) stays among the foreign keys.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Table<T extends SmartModel> {

    /**
     * Every constructed table, by model class; used to find the table of a model or reference.
     */
    public static Map<Class<?>, Table> DATABASE_TABLES_CACHE = new HashMap<>();

    String tableName;
    SQLiteDatabase databaseInstance;
    // Flattened column names in select order, filled by prepareUtils; also the column list of the
    // insert and the member names of toJSON.
    String[] columnsForSelect;
    Class<T> modelClass;
    // Plain key fields only; a reference marked primaryKey is in foreignKeys and keys instead.
    AColumn[] primaryKeys;
    AColumn[] columns;
    AColumn[] foreignKeys;
    ColumnMap foreignKeysMap = new ColumnMap();
    /** All columns in select order, the primary key ones and the others. */
    List<AColumn> all = new ArrayList<>();
    // Every column marked primaryKey, references included, in select order; these give the WHERE
    // of update, delete and fetch, while others holds the rest.
    List<AColumn> keys = new ArrayList<>();
    private List<AColumn> others = new ArrayList<>();

    // Only the SQL is kept; insert compiles and closes its own statement on each call, so no lock
    // is needed for it.
    private String insertSql;
    // Compiled once and reused across calls and threads, so each use synchronizes on the
    // statement.
    private SQLiteStatement updateStatement;
    private SQLiteStatement deleteStatement;
    private SQLiteStatement countStatement;

    public Table(Class<T> modelClass, SharedPreferences prefs) {
        this.modelClass = modelClass;
        TableName name = modelClass.getAnnotation(TableName.class);
        tableName = name == null ? modelClass.getSimpleName() : name.value();
        List<AColumn> pks = new ArrayList<>(), cols = new ArrayList<>(), fks = new ArrayList<>();
        // Fields are read from the model class up through its superclasses, stopping before
        // SmartModel so its own flags never become columns; within each group, subclass fields
        // come before inherited ones.
        for (Class<?> c = modelClass; c != SmartModel.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null)
                    continue;
                AColumn acol = new AColumn(field, column.value(), column.primaryKey());
                if (acol.isForeignKey()) {
                    fks.add(acol);
                    foreignKeysMap.put(column.value(), acol);
                } else {
                    (column.primaryKey() ? pks : cols).add(acol);
                }
            }
        }
        primaryKeys = pks.toArray(new AColumn[0]);
        columns = cols.toArray(new AColumn[0]);
        foreignKeys = fks.toArray(new AColumn[0]);
        all.addAll(pks);
        all.addAll(cols);
        all.addAll(fks);
        // For @Column(value = "id", primaryKey = true) Long id, @Column("name") String name and
        // @Column("id_pgo") PGO pgo, all is [id, name, pgo], keys is [id] and others is [name,
        // pgo].
        for (AColumn column : all)
            (column.isPrimaryKey() ? keys : others).add(column);
        // Registering here is what lets checkTable find this table; a later table of the same
        // class replaces it.
        DATABASE_TABLES_CACHE.put(modelClass, this);
    }

    /**
     * The CREATE TABLE statement. It needs only the tables of the referenced models to be
     * constructed, so the updater can call it before prepareUtils.
     */
    public String create() {
        List<String> definitions = new LinkedList<>();
        for (AColumn column : all) {
            // A reference gives one definition per referenced key column, typed from the
            // referenced table's plain primary keys, so that table must already be constructed.
            List<String> names = names(column);
            List<Class<?>> types = column.isForeignKey()
                    ? column.getForeignColumnsTypes(SmartQuery.checkTable((Class) column.field.getType()))
                    : Collections.<Class<?>>singletonList(column.field.getType());
            for (int i = 0; i < names.size(); i++)
                definitions.add(names.get(i) + " " + SmartUtils.getColumnType(types.get(i)));
        }
        // Without key columns no PRIMARY KEY clause is added.
        if (!keys.isEmpty())
            definitions.add("PRIMARY KEY (" + TextUtils.join(", ", names(keys)) + ")");
        return String.format("CREATE TABLE IF NOT EXISTS %s (%s)", tableName, TextUtils.join(", ", definitions));
    }

    void prepareUtils() {
        int index = 0;
        // Indexes advance by the number of SQL columns each field takes: with the example above
        // and PGO keyed on a and b, id is 0, name 1 and pgo 2, and columnsForSelect is [id, name,
        // id_pgo_a, id_pgo_b].
        for (AColumn column : all) {
            column.setIndex(index);
            index += names(column).size();
        }
        columnsForSelect = names(all).toArray(new String[0]);
    }

    void openDatabase(SQLiteDatabase database) {
        databaseInstance = database;
    }

    void closeDatabase() {
        for (SQLiteStatement statement : new SQLiteStatement[]{updateStatement, deleteStatement, countStatement})
            if (statement != null)
                statement.close();
        // Drops this table's reference on the database after its statements are closed.
        databaseInstance.releaseReference();
    }

    void prepareInsert(SQLiteDatabase database) {
        // One placeholder per flattened column, in the order values(model, all) yields them;
        // INSERT OR REPLACE overwrites a row with the same primary key. Needs prepareUtils to have
        // run.
        insertSql = String.format("INSERT OR REPLACE INTO %s (%s) VALUES (%s)",
                tableName, TextUtils.join(", ", columnsForSelect), placeholders(columnsForSelect.length));
    }

    void prepareUpdate(SQLiteDatabase database) {
        // Without key columns there is no row to address, and without other columns nothing to
        // set; updateStatement then stays null and update returns false.
        if (!keys.isEmpty() && !others.isEmpty())
            updateStatement = database.compileStatement(String.format("UPDATE %s SET %s WHERE %s", tableName,
                    assignments(names(others), ", "), assignments(names(keys), " AND ")));
    }

    void prepareDelete(SQLiteDatabase database) {
        // Without key columns deleteStatement stays null and delete returns false.
        if (!keys.isEmpty())
            deleteStatement = database.compileStatement(String.format("DELETE FROM %s WHERE %s", tableName,
                    assignments(names(keys), " AND ")));
    }

    void prepareCount(SQLiteDatabase database) {
        countStatement = database.compileStatement("SELECT COUNT(*) FROM " + tableName);
    }

    /**
     * exists takes a WHERE written by the caller, so nothing can be compiled ahead for it.
     */
    void prepareExists(SQLiteDatabase database) {
    }

    boolean insert(T model) {
        List<Object> values = values(model, all);
        long rowId;
        SQLiteStatement statement = databaseInstance.compileStatement(insertSql);
        try {
            bind(statement, values);
            rowId = statement.executeInsert();
        } finally {
            statement.close();
        }
        // executeInsert returns -1 when the row was not written.
        if (rowId == -1)
            return false;
        // A single integer key left empty takes the number SQLite gave the row.
        if (keys.size() == 1 && !keys.get(0).isForeignKey() && keys.get(0).value(model) == null) {
            // Only a Long or Integer field is filled: rowId 7 becomes 7L or 7.
            Class<?> type = keys.get(0).field.getType();
            if (type == Long.class || type == Integer.class)
                setValue(keys.get(0), model, type == Long.class ? (Object) rowId : (Object) (int) rowId);
        }
        return true;
    }

    boolean update(T model) {
        if (updateStatement == null)
            return false;
        // Bind order matches the statement: the SET columns first, then the key columns of the
        // WHERE.
        List<Object> values = values(model, others);
        values.addAll(values(model, keys));
        synchronized (updateStatement) {
            bind(updateStatement, values);
            // True only when a row with this key existed.
            return updateStatement.executeUpdateDelete() > 0;
        }
    }

    boolean delete(T model) {
        if (deleteStatement == null)
            return false;
        synchronized (deleteStatement) {
            bind(deleteStatement, values(model, keys));
            return deleteStatement.executeUpdateDelete() > 0;
        }
    }

    long deleteByWhere(String where) {
        // The where text is used as written, with no arguments; a null where deletes every row,
        // and the number of rows deleted is returned.
        return databaseInstance.delete(tableName, where, null);
    }

    boolean deleteByWhereB(String where) {
        return deleteByWhere(where) > 0;
    }

    // Needs prepareCount to have run.
    long countAll() {
        synchronized (countStatement) {
            return countStatement.simpleQueryForLong();
        }
    }

    long countWhere(String where) {
        // A null where counts all rows.
        return DatabaseUtils.queryNumEntries(databaseInstance, tableName, where);
    }

    boolean exists(String where) {
        return countWhere(where) > 0;
    }

    int getNumberOfColumns() {
        return columnsForSelect.length;
    }

    /**
     * The ON condition when self's table references other's, e.g. "ptr1.id_pgo = ptr.id"; ""
     * when it does not.
     */
    String getJoinCondition(Query self, Query other) {
        // Only the first reference whose type is the other query's model is used; its i-th column
        // is matched to that table's i-th plain key, the order getForeignColumns was built from.
        for (AColumn fk : foreignKeys) {
            if (fk.field.getType() != other.table.modelClass)
                continue;
            List<String> pairs = new LinkedList<>();
            List<AColumn> fcols = fk.getForeignColumns();
            for (int i = 0; i < fcols.size(); i++)
                pairs.add(self.alias + "." + fcols.get(i).getName() + " = " + other.alias + "." + other.table.primaryKeys[i].getName());
            return TextUtils.join(" AND ", pairs);
        }
        // A table with no reference to the other model yields an empty condition.
        return "";
    }

    static List<Object> primaryKeyValues(SmartModel model) {
        List<Object> res = new ArrayList<>();
        // Only plain key fields are read, each giving its single value.
        for (AColumn column : SmartQuery.checkTable(model.getClass()).primaryKeys)
            res.addAll(getValues(column, model));
        return res;
    }

    List<Object> values(Object model, List<AColumn> columns) {
        List<Object> res = new ArrayList<>();
        for (AColumn column : columns)
            res.addAll(getValues(column, model));
        return res;
    }

    private static List<Object> getValues(AColumn column, Object model) {
        try {
            return column.get(model);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void setValue(AColumn column, Object model, Object value) {
        try {
            column.field.set(model, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static List<String> names(AColumn column) {
        return column.isForeignKey() ? column.getForeignColumnsNames() : Collections.singletonList(column.getName());
    }

    private static List<String> names(List<AColumn> columns) {
        List<String> res = new ArrayList<>();
        for (AColumn column : columns)
            res.addAll(names(column));
        return res;
    }

    private static String placeholders(int count) {
        return TextUtils.join(", ", Collections.nCopies(count, "?"));
    }

    private static String assignments(List<String> names, String separator) {
        List<String> res = new ArrayList<>();
        for (String name : names)
            res.add(name + " = ?");
        return TextUtils.join(separator, res);
    }

    private static void bind(SQLiteStatement statement, List<Object> values) {
        // Clears the values a shared statement kept from its previous use before binding new ones.
        statement.clearBindings();
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            // SQLite parameters are numbered from 1.
            int index = i + 1;
            // Float and Double are tested before the general Number case, so 2.5f binds as 2.5
            // rather than 2; booleans bind as 1 or 0, dates as epoch milliseconds, byte arrays as
            // blobs and anything else as its string.
            if (value == null)
                statement.bindNull(index);
            else if (value instanceof Boolean)
                statement.bindLong(index, (Boolean) value ? 1 : 0);
            else if (value instanceof Date)
                statement.bindLong(index, ((Date) value).getTime());
            else if (value instanceof Float || value instanceof Double)
                statement.bindDouble(index, ((Number) value).doubleValue());
            else if (value instanceof Number)
                statement.bindLong(index, ((Number) value).longValue());
            else if (value instanceof byte[])
                statement.bindBlob(index, (byte[]) value);
            else
                statement.bindString(index, value.toString());
        }
    }

    // Maps a reference column's name to its AColumn, so a query can expand that name into its key
    // columns.
    static final class ColumnMap extends HashMap<String, AColumn> {
    }
}
