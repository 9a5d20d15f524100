/*
 * Builds a SQLite SELECT statement for one model table and any joined Select queries, runs it on
 * the table's database, and turns each cursor row into model objects. The builder methods
 * (selectOnly, join, limit, groupBy, orderBy and the having family) only record state. toString
 * assembles the SQL, giving this query the alias ptr and joined queries ptr1, ptr2 and so on in
 * join order. findList, findListWithJoin and fetch all go through findCursor and
 * loadDataFromCursor, which fill fields by column index plus a per-table offset. Joined rows come
 * back as QueryPacket objects whose slots follow the order in which join was called.
 */
package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class Select<T extends SmartModel> extends Query<T, Select<T>> {
    /**
     * When true the statement starts with SELECT DISTINCT; it is set only through the constructor.
     */
    private boolean distinct;
    /**
     * Conditions rendered as the HAVING clause; they are bound to this query so getHaving can read
     * them for each query it visits.
     */
    private Condition havingConditions = new Condition(this);
    /**
     * Each call to groupBy replaces this list with the result of getColumnsGroupOrder rather than
     * appending to it; orderby below behaves the same way.
     */
    private List<String> groupby = new LinkedList<>();
    private List<String> orderby = new LinkedList<>();
    /**
     * Null means no LIMIT clause is emitted.
     */
    private Limit limit;
    /**
     * True only while findListWithJoin runs, so that getColumns also lists every joined table's
     * columns; otherwise only this table's columns are selected.
     */
    private boolean withJoin;
    /**
     * Maps a caller-chosen tag to its query's position in connections, which is also its slot in
     * QueryPacket; reusing a tag overwrites the earlier position.
     */
    private Map<String, Integer> tagConnections = new HashMap<>();
    /**
     * Holds one reference object per shared foreign-key column, created on the first row and
     * reused for every later row this query loads.
     */
    private Map<AColumn, Object> dependenciesMap = new HashMap<>();
    /**
     * Explicit column list when non-null; findList and findListWithJoin refuse to run while it is
     * set.
     */
    private String[] selectOnly;

    protected Select(Class<T> model, boolean distinct) {
        super(model);
        this.distinct = distinct;
    }

    protected Select(Class<T>model){
        this(model,false);
    }

    /**
     * A name found in foreignKeysMap is replaced by all the column names of that foreign key, so a
     * key spanning two columns adds both; any other name is kept as given.
     */
    protected Select<T> selectOnly(String... columns) {
        List<String> cols = new LinkedList<>();
        for (String colName : columns) {
            AColumn acol = table.foreignKeysMap.get(colName);
            if (acol != null) {
                cols.addAll(acol.getForeignColumnsNames());
            } else {
                cols.add(colName);
            }
        }
        selectOnly = cols.toArray(new String[0]);
        return this;
    }

    /**
     * The tag is recorded before the add, so it maps to the index the new query will take: the
     * first join gets 0 and the second gets 1.
     */
    public Select<T> join(Select<?> sel2,String tag) {

        this.tagConnections.put(tag,connections.size());
        this.connections.add(sel2);
        return this;
    }

    public Select<T> limit(Limit limit) {
        this.limit = limit;
        return this;
    }

    public Select<T> groupBy(String... columns) {
        groupby = getColumnsGroupOrder(table, columns);
        return this;
    }

    public Select<T> orderBy(String... columns) {
        orderby = getColumnsGroupOrder(table, columns);
        return this;
    }

    /**
     * Prefixes every column with the query alias, for example ptr.id. With withJoin set, each
     * joined query is re-aliased ptr1, ptr2 and so on, and its own getColumns result is appended,
     * recursing into its joins with aliases such as ptr11.
     */
    private String getColumns() {
        List<String> res = new LinkedList<>();
        res.add(join(", ", selectOnly == null ? table.columnsForSelect : selectOnly, alias + "."));
        if (withJoin) {
            // findListWithJoin steps over each joined table by its full column count, so joined
            // columns cannot be combined with a partial column list.
            if (selectOnly != null)
                throw new RuntimeException("can not query with select join objects when querying for only some columns");
            int i = 1;
            for (Query sel : connections) {
                sel.setAlias(alias + i++);
                res.add(((Select) sel).getColumns());
            }
        }
        return TextUtils.join(", ", res);
    }

    /**
     * Delegates to getCond with a callback that reports whether a query has HAVING conditions and
     * renders them; the parts are joined with AND.
     */
    private String getHaving() {

        return getCond("HAVING", " AND ", new ConditionFunc<Select>() {
            @Override
            public String conditionFunc(Select que) {
                return que.havingConditions.toString();
            }

            @Override
            public boolean conditionCheck(Select que) {
                return que.havingConditions.getConditionSize() > 0;
            }
        }, true);
    }

    /**
     * Renders each grouped column with its own query's alias, so columns from joined queries keep
     * their own prefix; the parts are separated by commas.
     */
    private String getGroupBy() {
        return getCond("GROUP BY", ", ", new ConditionFunc<Select>() {
            @Override
            public String conditionFunc(Select que) {
                return join(", ", que.groupby, que.alias + ".");
            }

            @Override
            public boolean conditionCheck(Select que) {
                return que.groupby.size() > 0;
            }
        }, false);
    }

    /**
     * Renders ordering columns the same way GROUP BY does, with each query's own alias prefix.
     */
    private String getOrderBy() {
        return getCond("ORDER BY", ", ", new ConditionFunc<Select>() {
            @Override
            public String conditionFunc(Select que) {
                return join(", ", que.orderby, que.alias + ".");
            }

            @Override
            public boolean conditionCheck(Select que) {
                return que.orderby.size() > 0;
            }
        }, false);
    }

    /**
     * Emits one JOIN ... ON clause per connection, assigning the same aliases that getColumns
     * uses. It then recurses, so joins declared on a joined query follow directly after that
     * query.
     */
    private String getJoin() {
        StringBuilder res = new StringBuilder();
        if (this.connections.size() > 0) {
            int i = 1;
            for (Query sel : connections) {
                sel.setAlias(this.alias + i++);

                // try the condition from this side first, then from the joined table
                String cond = this.table.getJoinCondition(this, sel);
                if(TextUtils.isEmpty(cond))
                    cond = sel.table.getJoinCondition(sel,this);
                res.append(String.format(" JOIN %s %s ON %s", sel.table.tableName, sel.alias, cond));

                res.append(((Select) sel).getJoin());
            }
        }
        return res.toString();
    }

    /**
     * An offset of -1 means no offset. A limit of 10 gives " LIMIT 10"; an offset of 20 with a
     * limit of 10 gives " LIMIT 20,10", where SQLite reads the offset first.
     */
    private String getLimitClause() {
        if (limit == null)
            return "";
        return " LIMIT " + (limit.getOffset() == -1 ? String.format("%d", limit.getLimit())
                : String.format("%d,%d", limit.getOffset(), limit.getLimit()));
    }

    /**
     * Runs the SQL from toString with no bind arguments; the caller must close the returned
     * cursor.
     */
    public SmartCursor findCursor() {
        return new SmartCursor(table.databaseInstance.rawQuery(toString(), null), table);
    }


    /**
     * Each row becomes a new model instance marked as not empty; an empty result gives an empty
     * list. The cursor is closed only after the loop finishes normally.
     */
    public List<T> findList() {
        if (selectOnly != null) {
            throw new RuntimeException("can not query list when only few columns are selected");
        }
        List<T> res = new LinkedList<T>();
        SmartCursor cur = findCursor();
        if (cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
                T item = loadDataFromCursor(null, cur, 0, table.modelClass);
                item.setEmpty(false);
                cur.moveToNext();
                res.add(item);
            }
        }
        cur.close();
        return res;
    }

    /**
     * Sets withJoin so that toString also selects the joined columns, and clears it at the end.
     * Each row is read as the main table's columns followed by each joined table's columns, in
     * join order.
     */
    public List<QueryPacket<T>> findListWithJoin(){
        if (selectOnly != null) {
            throw new RuntimeException("can not query list when only few columns are selected");
        }
        withJoin = true;
        List<QueryPacket<T>> res = new LinkedList<>();
        SmartCursor cur = findCursor();
        if (cur.moveToFirst()) {
            Map<String, SmartModel> cacheItems = new HashMap<>();
            while (!cur.isAfterLast()) {
                QueryPacket<T> pack = new QueryPacket<T>(connections.size());
                T mainItem = loadDataFromCursor(null, cur, 0, table.modelClass);
                mainItem.setEmpty(false);
                pack.mainObject = mainItem;
                // The offsets step by each table's column count. With 3 main columns and joins of
                // 4 and 2 columns, the joins are read from index 3 and index 7.
                int columnOffset = table.getNumberOfColumns();
                int i =0;
                for(Query que : connections){
                    SmartModel item =  loadDataFromCursor(null,cur,columnOffset,que.table.modelClass);
                    // Joined objects are de-duplicated across rows by their toString text, so rows
                    // whose joined object has the same text share one instance.
                    String pkstr = item.toString();
                    SmartModel itemCached = cacheItems.get(pkstr);
                    if(itemCached == null){
                        cacheItems.put(pkstr,item);
                    } else {
                        item = itemCached;
                    }
                    item.setEmpty(false);
                    pack.addJoinObject(item,i);
                    columnOffset += que.table.getNumberOfColumns();
                    i++;
                }
                res.add(pack);
                cur.moveToNext();
            }
        }
        cur.close();
        withJoin = false;
        return res;
    }

    /**
     * Runs findList through SmartQuery.findInBackground, which hands the resulting list to
     * callback.
     */
    public void findInBackground(final SmartQuery.CallbackFind<T> callback){
        SmartQuery.findInBackground(new SmartQuery.FindInBackgroundJob<T>() {
            @Override
            public List<T> backgroundJob() {
                return findList();
            }
        },callback);
    }

    public void findWithJoinInBackground(final SmartQuery.CallbackFind<QueryPacket<T>> callback){
        SmartQuery.findInBackground(new SmartQuery.FindInBackgroundJob<QueryPacket<T>>() {
            @Override
            public List<QueryPacket<T>> backgroundJob() {
                return findListWithJoin();
            }
        },callback);
    }

    /**
     * Fills the given object from the first row only and leaves its primary-key fields untouched.
     * Returns false, with the object unchanged, when no row matches.
     */
    boolean fetch(T mainObject) {

        SmartCursor cur = findCursor();
        if (cur.moveToFirst()) {
            loadDataFromCursor(mainObject, cur, 0, (Class<T>) mainObject.getClass());
            cur.close();
            return true;

        }
        cur.close();
        return false;
    }


    /**
     * Looks up the table description for classType in Table.DATABASE_TABLES_CACHE and copies
     * cursor values into fields by reflection, at each column's index plus startIndex. A null item
     * causes a new instance to be created and its primary keys to be read as well. An
     * IllegalAccessException is printed, and the partly filled item is still returned.
     */
    private <E extends SmartModel> E loadDataFromCursor(E item, SmartCursor cursor, int startIndex, Class<E> classType) {
        boolean entity = item != null;
        Table table = Table.DATABASE_TABLES_CACHE.get(classType);
        if (!entity)
            item = LibUtils.createInstanceOf(classType);
        try {
            if (!entity) {
                for (AColumn coll : table.primaryKeys) {
                    coll.field.setAccessible(true);
                    coll.field.set(item, cursor.getObject(coll.getIndex() + startIndex, coll.field.getType()));
                }
            }
            for (AColumn coll : table.columns) {
                coll.field.setAccessible(true);
                coll.field.set(item, cursor.getObject(coll.getIndex() + startIndex, coll.field.getType()));
            }
            for (AColumn coll : table.foreignKeys) {
                coll.field.setAccessible(true);
                // Foreign keys named in sharedDependencies get one reference object that every row
                // reuses; the other foreign keys get a fresh reference for each row.
                if (sharedDependencies.contains(coll.getName())) {
                    Object dep = dependenciesMap.get(coll);
                    if (dep == null) {
                        dep = cursor.getReferenceWithoutData(coll, startIndex);
                        dependenciesMap.put(coll, dep);
                    }
                    coll.field.set(item, dep);
                } else
                    coll.field.set(item, cursor.getReferenceWithoutData(coll, startIndex));
            }
            item.setInDatabase(true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Resets this query's alias to ptr on every call, then formats the parts in this order:
     * SELECT, optional DISTINCT, columns, FROM table ptr, joins, where, group by, having, order by
     * and limit. getJoin and getLimitClause return either nothing or text with a leading space.
     */
    @Override
    public String toString() {
        setAlias("ptr");
        String distinct = this.distinct ? "DISTINCT " : "";
        String columns = getColumns();
        String table_as = table.tableName + " ptr";
        String where = getWhere();
        String having = getHaving();
        String groupBy = getGroupBy();
        String orderBy = getOrderBy();
        String limitClause = getLimitClause();
        String join = getJoin();
        return String.format("SELECT %s%s FROM %s%s%s%s%s%s%s", distinct, columns, table_as, join, where, groupBy, having,
                orderBy, limitClause);
    }



    /**
     * Each two-argument having method delegates to its three-argument form with valueAsColum set
     * to false.
     */
    public Select<T> havingEqual(String name, Object value) {
        return havingEqual(name, value, false);
    }

    public Select<T> havingNotEqual(String name, Object value) {
        return havingNotEqual(name, value, false);
    }

    public Select<T> havingGrater(String name, Object value) {
        return havingGrater(name, value, false);
    }

    public Select<T> havingLess(String name, Object value) {
        return havingLess(name, value, false);
    }

    public Select<T> havingGraterOrEqual(String name, Object value) {
        return havingGraterOrEqual(name, value, false);
    }

    public Select<T> havingLessOrEqual(String name, Object value) {
        return havingLessOrEqual(name, value, false);
    }

    public Select<T> havingStartsLike(String name, Object value) {
        return havingStartsLike(name, value, false);
    }

    public Select<T> havingEndsLike(String name, Object value) {
        return havingEndsLike(name, value, false);
    }

    public Select<T> havingLike(String name, Object value) {
        return havingLike(name, value, false);
    }

    public Select<T> havingIn(String name, Object value) {
        return havingIn(name, value, false);
    }

    public Select<T> havingIsNot(String name, Object value) {
        return havingIsNot(name, value, false);
    }

    public Select<T> havingIs(String name, Object value) {
        return havingIs(name, value, false);
    }

    public Select<T> havingEqual(String name, Object value, boolean valueAsColum) {
        havingConditions.condition(name, value, Condition.Type.EQUAL, valueAsColum);
        return this;
    }

    public Select<T> havingNotEqual(String name, Object value, boolean valueAsColum) {
        havingConditions.condition(name, value, Condition.Type.NOT_EQUAL, valueAsColum);
        return this;
    }

    public Select<T> havingGrater(String name, Object value, boolean valueAsColum) {
        havingConditions.condition(name, value, Condition.Type.GRATER, valueAsColum);
        return this;
    }

    public Select<T> havingLess(String name, Object value, boolean valueAsColum) {
        havingConditions.condition(name, value, Condition.Type.LESS, valueAsColum);
        return this;
    }

    public Select<T> havingGraterOrEqual(String name, Object value, boolean valueAsColum) {
        havingConditions.condition(name, value, Condition.Type.GRATER_OR_EQUAL, valueAsColum);
        return this;
    }

    public Select<T> havingLessOrEqual(String name, Object value, boolean valueAsColum) {
        havingConditions.condition(name, value, Condition.Type.LESS_OR_EQUAL, valueAsColum);
        return this;
    }

    /**
     * Boolean and SmartModel values pass through unchanged; any other value gets a trailing %, so
     * "ab" becomes "ab%". value must not be null, because getClass is called on it.
     */
    public Select<T> havingStartsLike(String name, Object value, boolean valueAsColum) {
        havingConditions.condition(name, value.getClass() == Boolean.class || value instanceof SmartModel ? value : value + "%", Condition.Type.LIKE,
                valueAsColum);
        return this;
    }

    /**
     * Same rules as havingStartsLike, but the % is placed in front, so "ab" becomes "%ab".
     */
    public Select<T> havingEndsLike(String name, Object value, boolean valueAsColum) {
        havingConditions.condition(name, value.getClass() == Boolean.class || value instanceof SmartModel ? value : "%" + value, Condition.Type.LIKE,
                valueAsColum);
        return this;
    }

    /**
     * Wraps the value on both sides, so "ab" becomes "%ab%".
     */
    public Select<T> havingLike(String name, Object value, boolean valueAsColum) {
        havingConditions.condition(name, value.getClass() == Boolean.class || value instanceof SmartModel ? value : "%" + value + "%", Condition.Type.LIKE,
                valueAsColum);
        return this;
    }

    public Select<T> havingIn(String name, Object value, boolean valueAsColum) {
        havingConditions.condition(name, value, Condition.Type.IN, valueAsColum);
        return this;
    }

    public Select<T> havingIsNot(String name, Object value, boolean valueAsColum) {
        havingConditions.condition(name, value, Condition.Type.IS_NOT, valueAsColum);
        return this;
    }

    public Select<T> havingIs(String name, Object value, boolean valueAsColum) {
        havingConditions.condition(name, value, Condition.Type.IS, valueAsColum);
        return this;
    }

    /**
     * Adds a condition from the name alone, with no value or operator.
     */
    public Select<T> having(String name) {
        havingConditions.condition(name);
        return this;
    }

    /**
     * Returns the slot to pass to getJoinObject. For an unknown tag, get returns null and the
     * unboxing throws NullPointerException.
     */
    public int getJoinIndex(String tag){
        return tagConnections.get(tag).intValue();
    }

    /**
     * Holds one result row of findListWithJoin: the main object plus one joined object per
     * connection, indexed in join order.
     */
    public static class QueryPacket<T extends SmartModel> {

        private SmartModel[] joinObjects;
        private T mainObject;


        private QueryPacket(int connectionsSize){
            joinObjects = new SmartModel[connectionsSize];
        }

        private void addJoinObject(SmartModel object,int index){
            joinObjects[index] = object;
        }


        public T getMainObject() {
            return mainObject;
        }

        /**
         * The cast is unchecked, so a wrong expected type fails with ClassCastException where the
         * caller assigns the result.
         */
        public <E extends SmartModel> E getJoinObject(int index) {
            return (E)joinObjects[index];
        }
    }

}
