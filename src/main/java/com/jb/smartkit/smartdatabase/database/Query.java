package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Common part of Select and Update: the model's table, the WHERE conditions, the joined queries
 * and the static entry points select(Class) and update(Class). Q is the concrete query type, so
 * the where methods chain.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class Query<T extends SmartModel, Q extends Query<T, Q>> {

    // Looked up through checkTable, so constructing a query for an unregistered model throws.
    Table<T> table;
    String alias;
    // Joined queries; their aliases and WHERE parts follow the order of this list.
    List<Query> connections = new LinkedList<>();
    /**
     * Foreign key columns whose referenced object is shared by all rows loaded by one Select.
     */
    Set<String> sharedDependencies = new HashSet<>();
    // This query is the owner, so the conditions render with this query's alias at the time they
    // are rendered.
    private Condition whereConditions = new Condition(this);

    protected Query(Class<T> model) {
        table = SmartQuery.checkTable(model);
    }

    public static <T extends SmartModel> Select<T> select(Class<T> model) {
        return new Select<>(model);
    }

    public static <T extends SmartModel> Update<T> update(Class<T> model) {
        return new Update<>(model);
    }

    /**
     * Raw condition; the alias is put before it, so its first column is written bare.
     */
    public Q where(String condition) {
        whereConditions.condition(condition);
        // This cast holds only if each subclass passes itself as Q.
        return (Q) this;
    }

    public Q whereEqual(String name, Object value) {
        whereConditions.condition(name, value, Condition.Type.EQUAL, false);
        return (Q) this;
    }

    public Q whereGrater(String name, Object value) {
        whereConditions.condition(name, value, Condition.Type.GRATER, false);
        return (Q) this;
    }

    public Q whereGraterOrEqual(String name, Object value) {
        whereConditions.condition(name, value, Condition.Type.GRATER_OR_EQUAL, false);
        return (Q) this;
    }

    public Q whereLessOrEqual(String name, Object value) {
        whereConditions.condition(name, value, Condition.Type.LESS_OR_EQUAL, false);
        return (Q) this;
    }

    public Q whereLike(String name, Object value) {
        // Wraps the value for a substring match, e.g. "ab" becomes '%ab%'. Any % or _ inside the
        // value still acts as a wildcard.
        whereConditions.condition(name, "%" + value + "%", Condition.Type.LIKE, false);
        return (Q) this;
    }

    /**
     * Joined queries get the aliases alias1, alias2, ... in join order, nested ones alias11, ...
     */
    void setAlias(String alias) {
        this.alias = alias;
        int i = 1;
        for (Query sel : connections)
            sel.setAlias(alias + i++);
    }

    String getWhere() {
        // Each query's conditions are bracketed, e.g. " WHERE (t.a = 1) AND (t1.b = 2)".
        return getCond("WHERE", " AND ", new ConditionFunc<Query>() {
            @Override
            public String conditionFunc(Query que) {
                return que.whereConditions.toString();
            }

            @Override
            public boolean conditionCheck(Query que) {
                return que.whereConditions.getConditionSize() > 0;
            }
        }, true);
    }

    /**
     * Gathers one part from this query and each joined query, in join order, as
     * " keyword part1 separator part2"; with parenthesis each part is put in brackets. "" when no
     * query has a part.
     */
    String getCond(String keyword, String separator, ConditionFunc func, boolean parenthesis) {
        List<String> parts = new LinkedList<>();
        gather(this, func, parenthesis, parts);
        return parts.isEmpty() ? "" : " " + keyword + " " + TextUtils.join(separator, parts);
    }

    private static void gather(Query que, ConditionFunc func, boolean parenthesis, List<String> parts) {
        // Depth first: a query's own part comes before the parts of its joined queries.
        if (func.conditionCheck(que)) {
            String part = func.conditionFunc(que);
            parts.add(parenthesis ? "(" + part + ")" : part);
        }
        for (Query sub : (List<Query>) que.connections)
            gather(sub, func, parenthesis, parts);
    }

    static String join(String separator, Object[] items, String prefix) {
        return join(separator, Arrays.asList(items), prefix);
    }

    // The prefix goes before each item, e.g. join(", ", [a, b], "t.") gives "t.a, t.b".
    static String join(String separator, Iterable<?> items, String prefix) {
        List<String> res = new LinkedList<>();
        for (Object item : items)
            res.add(prefix + item);
        return TextUtils.join(separator, res);
    }

    /**
     * A foreign key name stands for all of its columns; other names are kept as given.
     */
    static List<String> getColumnsGroupOrder(Table table, String... columns) {
        List<String> res = new LinkedList<>();
        for (String name : columns) {
            // foreignKeysMap is keyed by the @Column value, not by the field name.
            AColumn column = table.foreignKeysMap.get(name);
            if (column != null)
                res.addAll(column.getForeignColumnsNames());
            else
                res.add(name);
        }
        return res;
    }
}
