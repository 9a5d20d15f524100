/*
 * Wraps an Android Cursor with typed getters tied to a Table, so model rows and their foreign-key
 * references can be read by column name or by index. Name-based getters find the index with
 * getColumnIndexOrThrow and pass it to the index-based ones, so an unknown name throws
 * IllegalArgumentException before anything is read. Getters ending in O, and the String, blob and
 * Date getters, return null for SQL NULL, while the primitive getters do not check for it.
 * getObject picks one of these getters from a Java type, and the reference builders use it to read
 * foreign-key columns and turn them into SmartModel instances. Moving, counting, closing and
 * observer methods pass straight to the wrapped cursor, whose row position every getter reads
 * from.
 */
package com.jb.smartkit.smartdatabase.database;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class SmartCursor {

    /**
     * The wrapped cursor; every getter reads from its current row, so callers must move it onto a
     * row first.
     */
    private Cursor data;
    /**
     * Table describing the queried model; only its foreignKeysMap is read, to find reference
     * columns by field name.
     */
    private Table table;

    public SmartCursor(Cursor c, Table table) {
        this.data = c;
        this.table = table;
    }

    public short getShort(String columnName) {
        return getShort(data.getColumnIndexOrThrow(columnName));
    }

    public int getInt(String columnName) {
        return getInt(data.getColumnIndexOrThrow(columnName));
    }

    public long getLong(String columnName) {
        return getLong(data.getColumnIndexOrThrow(columnName));
    }

    public float getFloat(String columnName) {
        return getFloat(data.getColumnIndexOrThrow(columnName));
    }

    public double getDouble(String columnName) {
        return getDouble(data.getColumnIndexOrThrow(columnName));
    }

    public boolean getBoolean(String columnName) {
        return getBoolean(data.getColumnIndexOrThrow(columnName));
    }

    public short getShort(int columnIndex) {
        return data.getShort(columnIndex);
    }

    public int getInt(int columnIndex) {
        return data.getInt(columnIndex);
    }

    public long getLong(int columnIndex) {
        return data.getLong(columnIndex);
    }

    public float getFloat(int columnIndex) {
        return data.getFloat(columnIndex);
    }

    public double getDouble(int columnIndex) {
        return data.getDouble(columnIndex);
    }

    /**
     * Booleans are stored as integers: NULL and any value other than 1 give false, so 1 gives true
     * while 0 or 2 give false.
     */
    public boolean getBoolean(int columnIndex) {
        if (data.isNull(columnIndex))
            return false;
        return data.getInt(columnIndex) == 1;
    }

    public Short getShortO(String columnName) {
        return getShortO(data.getColumnIndexOrThrow(columnName));
    }

    public Integer getIntO(String columnName) {
        return getIntO(data.getColumnIndexOrThrow(columnName));
    }

    public Long getLongO(String columnName) {
        return getLongO(data.getColumnIndexOrThrow(columnName));
    }

    public Float getFloatO(String columnName) {
        return getFloatO(data.getColumnIndexOrThrow(columnName));
    }

    public Double getDoubleO(String columnName) {
        return getDoubleO(data.getColumnIndexOrThrow(columnName));
    }

    public Boolean getBooleanO(String columnName) {
        return getBooleanO(data.getColumnIndexOrThrow(columnName));
    }

    public byte[] getBlob(String columnName) {
        return getBlob(data.getColumnIndexOrThrow(columnName));
    }

    public String getString(String columnName) {
        return getString(data.getColumnIndexOrThrow(columnName));
    }

    public Date getDate(String columnName) {
        return getDate(data.getColumnIndexOrThrow(columnName));
    }

    public Short getShortO(int columnIndex) {
        if (data.isNull(columnIndex))
            return null;
        return data.getShort(columnIndex);
    }

    public Integer getIntO(int columnIndex) {
        if (data.isNull(columnIndex))
            return null;
        return data.getInt(columnIndex);
    }

    public Long getLongO(int columnIndex) {
        if (data.isNull(columnIndex))
            return null;
        return data.getLong(columnIndex);
    }

    public Float getFloatO(int columnIndex) {
        if (data.isNull(columnIndex))
            return null;
        return data.getFloat(columnIndex);
    }

    public Double getDoubleO(int columnIndex) {
        if (data.isNull(columnIndex))
            return null;
        return data.getDouble(columnIndex);
    }

    public Boolean getBooleanO(int columnIndex) {
        if (data.isNull(columnIndex))
            return null;
        // Same integer mapping as getBoolean, but NULL stays null so an unset value differs from
        // false.
        return data.getInt(columnIndex) == 1;
    }

    public byte[] getBlob(int columnIndex) {
        if (data.isNull(columnIndex))
            return null;
        return data.getBlob(columnIndex);
    }

    public String getString(int columnIndex) {
        if (data.isNull(columnIndex))
            return null;
        return data.getString(columnIndex);
    }

    /**
     * Dates are stored as a long of milliseconds since the epoch, the value Date(long) takes; for
     * example 0 gives the epoch itself.
     */
    public Date getDate(int columnIndex) {
        if (data.isNull(columnIndex))
            return null;
        long utcMillis = data.getLong(columnIndex);
        return new Date(utcMillis);
    }

    /**
     * Looks up the foreign-key column for a model field name and returns null when that field has
     * no foreign key in this table.
     */
    public <T extends SmartModel> T getReferenceWithoutData(String field, int columnIndex) {
        AColumn column = table.foreignKeysMap.get(field);
        if (column == null)
            return null;
        return getReferenceWithoutData(column, columnIndex);
    }

    /**
     * Builds a reference that holds only its primary key values, read from the current row,
     * without querying the referenced table.
     */
    protected <T extends SmartModel> T getReferenceWithoutData(AColumn column, int columnIndex) {
        // The referenced model's Table, found by the field's declared type, supplies the primary
        // key fields to fill.
        Table ref = Table.DATABASE_TABLES_CACHE.get(column.field.getType());

        List<AColumn> columns = column.getForeignColumns();
        Object[] foreignData = new Object[columns.size()];
        int count = 0;
        for (AColumn col : columns) {
            // Reads each foreign column at an offset from columnIndex; for example columnIndex 2,
            // a column index of 3 and a foreign column index of 1 read cursor column 6.
            Object data = getObject(columnIndex + column.getIndex() + col.getIndex(), col.field.getType());
            // A single NULL key part means there is no reference, so the whole result is null
            // rather than a half-filled key.
            if (data == null) return null;
            foreignData[count++] = data;
        }

        int index = 0;
        SmartModel object = (SmartModel) LibUtils.createInstanceOf(column.field.getType());
        // Values are assigned in list order, so the foreign columns must come in the same order
        // and number as ref.primaryKeys.
        for (AColumn c : ref.primaryKeys) {
            // setAccessible lets private key fields be written by reflection.
            c.field.setAccessible(true);
            try {
                c.field.set(object, foreignData[index]);
                ++index;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
        }
        // Marks the instance as already stored, so it is treated as an existing row even though
        // only its keys are set.
        object.setInDatabase(true);
        return (T) object;
    }

    private <T extends SmartModel> T getReferenceWithContent(String name) throws SmartException {
        return getReference(name, true);
    }

    private <T extends SmartModel> T getReferenceWithoutContent(String name) throws SmartException {
        return getReference(name, false);
    }


    /**
     * Reads every foreign column of the named reference by column name, then asks the column to
     * fetch the referenced model, with or without its content as withContent says.
     */
    private <T extends SmartModel> T getReference(String name, boolean withContent) throws SmartException {
        AColumn column = table.foreignKeysMap.get(name);
        if (column == null)
            return null;

        Table ref = Table.DATABASE_TABLES_CACHE.get(column.field.getType());
        // Types and names are parallel lists: the i-th type decides how the i-th named column is
        // read.
        List types = column.getForeignColumnsTypes(ref);
        List<String> columns = column.getForeignColumnsNames();

        Object[] foreignData = new Object[columns.size()];
        int count = 0;
        for (String col : columns) {
            // count is advanced inside this call, so the value belongs at count - 1 below.
            Object data = getObject(col, (Class<?>) types.get(count++));
            if (data == null) return null;
            foreignData[count - 1] = data;
        }
        try {
            // Any failure while fetching is wrapped in SmartException, so callers handle one
            // checked type.
            return column.fetchReference(foreignData, withContent);
        } catch (Exception e) {
            throw new SmartException(e);
        }
    }

    /**
     * Maps a Java type, primitive or boxed, to the nullable getter for it; byte[] and Byte[] both
     * read a blob as byte[], and any other type throws RuntimeException.
     */
    public Object getObject(String columnName, Class<?> clazz) {
        if (clazz == int.class || clazz == Integer.class)
            return getIntO(columnName);
        else if (clazz == short.class || clazz == Short.class)
            return getShortO(columnName);
        else if (clazz == long.class || clazz == Long.class)
            return getLongO(columnName);
        else if (clazz == float.class || clazz == Float.class)
            return getFloatO(columnName);
        else if (clazz == double.class || clazz == Double.class)
            return getDoubleO(columnName);
        else if (clazz == String.class)
            return getString(columnName);
        else if (clazz == Byte[].class || clazz == byte[].class)
            return getBlob(columnName);
        else if (clazz == boolean.class || clazz == Boolean.class)
            return getBooleanO(columnName);
        else if (clazz == Date.class)
            return getDate(columnName);
        else
            throw new RuntimeException("Not supported column type");
    }

    /**
     * Index-based twin of the name-based getObject, with the same type mapping and the same
     * exception for unsupported types.
     */
    public Object getObject(int columnIndex, Class<?> clazz) {
        if (clazz == int.class || clazz == Integer.class)
            return getIntO(columnIndex);
        else if (clazz == short.class || clazz == Short.class)
            return getShortO(columnIndex);
        else if (clazz == long.class || clazz == Long.class)
            return getLongO(columnIndex);
        else if (clazz == float.class || clazz == Float.class)
            return getFloatO(columnIndex);
        else if (clazz == double.class || clazz == Double.class)
            return getDoubleO(columnIndex);
        else if (clazz == String.class)
            return getString(columnIndex);
        else if (clazz == Byte[].class || clazz == byte[].class)
            return getBlob(columnIndex);
        else if (clazz == boolean.class || clazz == Boolean.class)
            return getBooleanO(columnIndex);
        else if (clazz == Date.class)
            return getDate(columnIndex);
        else
            throw new RuntimeException("Not supported column type");
    }


    public boolean moveToNext() {
        return data.moveToNext();
    }

    public boolean isAfterLast() {
        return data.isAfterLast();
    }

    public boolean moveToFirst() {
        return data.moveToFirst();
    }

    public boolean moveToLast() {
        return data.moveToLast();
    }

    public boolean move(int offset) {
        return data.move(offset);
    }

    public boolean moveToPosition(int position) {
        return data.moveToPosition(position);
    }

    public boolean moveToPrevious() {
        return data.moveToPrevious();
    }

    public boolean isFirst() {
        return data.isFirst();
    }

    public boolean isLast() {
        return data.isLast();
    }

    public boolean isBeforeFirst() {
        return data.isBeforeFirst();
    }

    public int getColumnCount() {
        return data.getColumnCount();
    }

    /**
     * Closes the wrapped cursor; no getter may be called afterwards.
     */
    public void close() {
        data.close();
    }

    public boolean isClosed() {
        return data.isClosed();
    }

    public int getCount() {
        return data.getCount();
    }

    public void registerContentObserver(ContentObserver observer) {
        data.registerContentObserver(observer);
    }

    public void unregisterContentObserver(ContentObserver observer) {
        data.unregisterContentObserver(observer);
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        data.registerDataSetObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        data.unregisterDataSetObserver(observer);
    }
}
