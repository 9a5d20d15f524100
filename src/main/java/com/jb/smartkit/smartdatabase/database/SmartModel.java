package com.jb.smartkit.smartdatabase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

/**
 * Base of the stored models. Fields marked with @Column are the columns of the model's table; a
 * subclass needs a no-argument constructor to be loaded from a query.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class SmartModel {

    // Transient, and not a @Column field, so it is never stored in a row or in Java serialization.
    private transient boolean inDatabase;
    private transient boolean empty = true;

    /**
     * Insert or replace by primary key. Referenced models not marked as stored are inserted first.
     */
    public boolean insert() {
        Table table = SmartQuery.checkTable(getClass());
        // References go in first, recursively; if one fails, the owner is not written.
        for (AColumn column : table.foreignKeys) {
            SmartModel reference = (SmartModel) column.value(this);
            if (reference != null && !reference.isInDatabase() && !reference.insert())
                return false;
        }
        // The table uses INSERT OR REPLACE, so an existing row with the same key is replaced, and
        // this still counts as stored.
        inDatabase = table.insert(this);
        return inDatabase;
    }

    /**
     * Updates the row with this model's primary key; false when there is none.
     */
    public boolean update() {
        return SmartQuery.checkTable(getClass()).update(this);
    }

    public boolean delete() {
        boolean deleted = SmartQuery.checkTable(getClass()).delete(this);
        // inDatabase is left unchanged when no row matched.
        if (deleted)
            inDatabase = false;
        return deleted;
    }

    /**
     * Loads the stored row with this model's primary key into it; false when there is none.
     */
    public boolean fetch() {
        Table<?> table = SmartQuery.checkTable(getClass());
        Select select = new Select(getClass());
        // A key that is a reference passes the model itself; Condition expands it into the
        // referenced key's columns.
        for (AColumn key : table.keys)
            select.whereEqual(key.getName(), key.value(this));
        return select.fetch(this);
    }

    public boolean isInDatabase() {
        return inDatabase;
    }

    public void setInDatabase(boolean inDatabase) {
        this.inDatabase = inDatabase;
    }

    public boolean isEmpty() {
        return empty;
    }

    void setEmpty(boolean empty) {
        this.empty = empty;
    }

    /**
     * The row as JSON: one member per column, a reference as its primary key columns and a date
     * as epoch milliseconds.
     */
    public JSONObject toJSON() {
        Table<?> table = SmartQuery.checkTable(getClass());
        // Values come in columnsForSelect order, so index i matches each value to its column name.
        // prepareUtils must have run.
        List<Object> values = table.values(this, table.all);
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                json.put(table.columnsForSelect[i], value == null ? JSONObject.NULL
                        : value instanceof Date ? ((Date) value).getTime() : value);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    /**
     * The class name with the primary key values, e.g. "PGO[5]".
     */
    @Override
    public String toString() {
        Table<?> table = SmartQuery.checkTable(getClass());
        // The list prints in brackets, e.g. a key of 5 gives "[5]".
        return getClass().getSimpleName() + table.values(this, table.keys);
    }
}
