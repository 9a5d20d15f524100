/*
 * Builds and runs an SQL UPDATE statement for the table of a model class. Each set call stores a
 * column and value pair, and the value is only turned into SQL text when toString renders the
 * statement. The pairs become a comma-separated SET clause after the table name, and the where
 * text inherited from Query is appended. update compiles that text on the table's database and
 * returns the changed-row count; updateInBackground runs the same call through SmartQuery's count
 * helper and passes the result to the callback.
 */
package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Update<T extends SmartModel> extends Query<T, Update<T>> {

    /**
     * Kept in call order, so the SET clause lists columns in the order set was called; a column
     * set twice appears twice.
     */
    private List<SetValue> setValues = new LinkedList<>();

    protected Update(Class<T> table) {
        super(table);
    }

    /**
     * Returns this so calls chain, e.g. set("a", 1).set("b", null) renders "a = '1', b = null".
     */
    public Update<T> set(String column, Object object) {
        setValues.add(new SetValue(column, object, this));
        return this;
    }

    private String getSet() {
        // TextUtils.join calls toString on each SetValue, and each call renders one assignment.
        return TextUtils.join(", ", setValues);
    }

    @Override
    public String toString() {
        // The where text from getWhere is appended directly after the SET list with no separator
        // added here.
        return String.format("UPDATE %s SET %s%s", table.tableName, getSet(), getWhere());
    }


    public int update() {
        // The statement text is rebuilt from toString on every call; executeUpdateDelete returns
        // the number of rows it changed.
        return table.databaseInstance.compileStatement(toString()).executeUpdateDelete();
    }

    public void updateInBackground(SmartQuery.CallbackResultCount callbackResultCount) {
        SmartQuery.runInBackgroundCount(new SmartQuery.BackgroundJobCount() {
            @Override
            public long backgroundJob() {
                // The int row count is widened to the long that the background job returns.
                return update();
            }
        }, callbackResultCount);
    }

    /**
     * Renders one column assignment; keeps the owning Update so that a model value can reach that
     * update's table.
     */
    private static final class SetValue {
        private String column;
        private Object object;
        private Update update;

        private SetValue(String column, Object object, Update update) {
            this.column = column;
            this.object = object;
            this.update = update;
        }

        @Override
        public String toString() {
            // SET value is null
            if (object == null) {
                return column + " = null";
            }
            // SET value is Model, assign its primary key values
            if (object instanceof SmartModel) {
                // The column name is expanded into the list of columns that reference another
                // model; the referenced model's primary key values, read through its class's
                // cached table description, are paired with these columns in order.
                List<String> primaryKeys = Query.getColumnsGroupOrder(update.table, column);
                List<Object> primaryKeysValues = new LinkedList<>();
                for (AColumn aColumn : Table.DATABASE_TABLES_CACHE.get(object.getClass()).primaryKeys) {
                    try {
                        primaryKeysValues.addAll(aColumn.get(object));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Get values from reference error");
                    }
                }
                // e.g. columns [a_id, a_kind] and values [5, x] give "a_id = 5, a_kind = x"; these
                // values are not quoted.
                return concat(primaryKeys, primaryKeysValues, " = ", ", ");
            }
            // SET value type is boolean (SQLite does not support boolean values)
            if (object.getClass() == boolean.class || object.getClass() == Boolean.class) {
                // true renders as '1' and false as '0'.
                return column + " = " + ((boolean) object == true ? "'1'" : "'0'");
            }
            // SET value is date
            if (object.getClass() == Date.class) {
                // Stored as the epoch-millisecond count in quotes, e.g. '1000' for one second
                // after the epoch.
                return column + " = '" + ((Date) object).getTime() + "'";
            }
            // SET value is normal SQL type, single quotes escaped for the SQL literal
            return column + " = '" + object.toString().replace("'", "''") + "'";
        }

        /**
         * Pairs tokens with associations position by position and stops at the shorter sequence;
         * if either is empty the result is an empty string.
         */
        private static String concat(Iterable<?> tokens, Iterable<?> associations, String associationSeparation, String objectSeparation) {
            StringBuilder sb = new StringBuilder();
            Iterator<?> iTokens = tokens.iterator();
            Iterator<?> iAssociations = associations.iterator();
            if (iTokens.hasNext() && iAssociations.hasNext()) {
                sb.append(iTokens.next() + associationSeparation + iAssociations.next());
                while (iTokens.hasNext() && iAssociations.hasNext()) {
                    sb.append(objectSeparation);
                    sb.append(iTokens.next() + associationSeparation + iAssociations.next());
                }
            }
            return sb.toString();
        }
    }

}
