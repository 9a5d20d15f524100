package com.jb.smartkit.smartdatabase.database;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One @Column field of a model. A field of a SmartModel type is a foreign key: it is stored as
 * the referenced model's primary key columns, named after this column (with "_" and the key's
 * name added when the referenced key has several columns).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AColumn {

    Field field;
    private final String name;
    private final boolean primaryKey;
    /**
     * Position in the table's select list (of the first column for a foreign key); for a column
     * of a foreign key, its position within the key.
     */
    private int index;
    private List<AColumn> foreignColumns;

    AColumn(Field field, String name, boolean primaryKey) {
        this.field = field;
        this.name = name;
        this.primaryKey = primaryKey;
        // Lets private model fields be read and written through reflection without
        // IllegalAccessException.
        field.setAccessible(true);
    }

    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    boolean isPrimaryKey() {
        return primaryKey;
    }

    boolean isForeignKey() {
        // This depends on the declared field type, not the value, so a null reference is still a
        // foreign key.
        return SmartModel.class.isAssignableFrom(field.getType());
    }

    Object value(Object model) {
        try {
            return field.get(model);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The stored values: the field's value, or for a foreign key the referenced primary key
     * values (nulls when there is no reference).
     */
    public List<Object> get(Object model) throws IllegalAccessException {
        Object value = field.get(model);
        if (!isForeignKey())
            return Collections.singletonList(value);
        if (value == null)
            return Collections.nCopies(getForeignColumns().size(), null);
        return Table.primaryKeyValues((SmartModel) value);
    }

    public List<AColumn> getForeignColumns() {
        if (foreignColumns == null) {
            // Built on first use and cached, so the referenced table must already be constructed.
            // With column "owner", a key (id) gives "owner", and a key (a, b) gives "owner_a" and
            // "owner_b".
            AColumn[] keys = SmartQuery.checkTable((Class) field.getType()).primaryKeys;
            List<AColumn> res = new ArrayList<>();
            for (int i = 0; i < keys.length; i++) {
                // Reuses the referenced key's field, so reading this column reads that field of
                // the referenced model.
                AColumn column = new AColumn(keys[i].field, keys.length == 1 ? name : name + "_" + keys[i].getName(), primaryKey);
                column.index = i;
                res.add(column);
            }
            foreignColumns = res;
        }
        return foreignColumns;
    }

    public List<String> getForeignColumnsNames() {
        List<String> res = new ArrayList<>();
        for (AColumn column : getForeignColumns())
            res.add(column.getName());
        return res;
    }

    // Goes through ref.primaryKeys in the same order as getForeignColumns, so names and types line
    // up by position.
    public List<Class<?>> getForeignColumnsTypes(Table ref) {
        List<Class<?>> res = new ArrayList<>();
        for (AColumn column : ref.primaryKeys)
            res.add(column.field.getType());
        return res;
    }

    /**
     * A referenced model with the given primary key, loaded from its table when withContent.
     */
    public <T extends SmartModel> T fetchReference(Object[] pk, boolean withContent) throws Exception {
        // pk needs one value per referenced key column, in key order. The referenced class needs a
        // no-argument constructor.
        T reference = (T) LibUtils.createInstanceOf(field.getType());
        AColumn[] keys = SmartQuery.checkTable(reference.getClass()).primaryKeys;
        for (int i = 0; i < keys.length; i++)
            keys[i].field.set(reference, pk[i]);
        if (withContent)
            reference.fetch();
        // Marked as stored even without fetching, so inserting the owner later does not insert
        // this reference again.
        reference.setInDatabase(true);
        return reference;
    }
}
