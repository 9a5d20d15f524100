/*
 * Gathers conditions as raw parts and turns them into SQL text only in toString. Values are
 * written inline as SQL literals, not bound as arguments. A model value expands to one comparison
 * for each referenced primary key column.
 */
package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The conditions of a WHERE or HAVING clause, joined with AND. Columns are prefixed with the
 * owner's alias at the time the clause is rendered (none when the alias is null, as in UPDATE); a
 * raw condition gets the prefix before its first column only.
 */
public class Condition {

    public enum Type {
        EQUAL("="), NOT_EQUAL("!="), GRATER(">"), LESS("<"), GRATER_OR_EQUAL(">="), LESS_OR_EQUAL("<="),
        LIKE("LIKE"), IN("IN"), IS_NOT("IS NOT"), IS("IS");

        private final String operator;

        Type(String operator) {
            this.operator = operator;
        }
    }

    private final Query owner;
    /**
     * Each entry is either a one-element raw condition or {name, value, type, valueAsColumn};
     * toString tells them apart by length.
     */
    private final List<Object[]> parts = new LinkedList<>();

    public Condition(Query owner) {
        this.owner = owner;
    }

    public void condition(String name, Object value, Type type, boolean valueAsColumn) {
        parts.add(new Object[]{name, value, type, valueAsColumn});
    }

    public void condition(String raw) {
        parts.add(new Object[]{raw});
    }

    public int getConditionSize() {
        return parts.size();
    }

    @Override
    public String toString() {
        String prefix = owner.alias == null ? "" : owner.alias + ".";
        List<String> res = new LinkedList<>();
        for (Object[] part : parts) {
            // A raw condition is wrapped in brackets, so an OR inside it cannot leak into the
            // surrounding AND chain.
            if (part.length == 1) {
                res.add("(" + prefix + part[0] + ")");
                continue;
            }
            String name = (String) part[0];
            Object value = part[1];
            Type type = (Type) part[2];
            // Pairs stop at the shorter list, and a name that is not a foreign key yields a single
            // column, so then only the first key value is compared. With alias ptr, foreign key
            // id_pgo and a referenced model whose key is 5, EQUAL gives ptr.id_pgo = 5.
            if (value instanceof SmartModel) {
                // A reference compares each of its columns with the referenced primary key.
                List<String> cols = Query.getColumnsGroupOrder(owner.table, name);
                List<Object> keys = Table.primaryKeyValues((SmartModel) value);
                List<String> pairs = new LinkedList<>();
                for (int i = 0; i < cols.size() && i < keys.size(); i++)
                    pairs.add(prefix + cols.get(i) + " " + type.operator + " " + literal(keys.get(i)));
                res.add(TextUtils.join(" AND ", pairs));
            } else {
                // With valueAsColumn the value is written as it is, for example another column's
                // name; IN wraps the rendered list in brackets.
                String val = (Boolean) part[3] ? String.valueOf(value)
                        : type == Type.IN ? "(" + list(value) + ")" : literal(value);
                // A NULL literal needs IS or IS NOT, since = NULL is never true in SQL:
                // whereEqual("name", null) renders as name IS NULL. Other operators are kept as
                // given.
                if (value == null && !(Boolean) part[3])
                    type = type == Type.EQUAL ? Type.IS : type == Type.NOT_EQUAL ? Type.IS_NOT : type;
                res.add(prefix + name + " " + type.operator + " " + val);
            }
        }
        return TextUtils.join(" AND ", res);
    }

    /**
     * A collection is turned into an array first; each item is rendered as a literal and the items
     * are comma-joined, e.g. [1, "a'b"] gives 1, 'a''b'.
     */
    private static String list(Object value) {
        if (value instanceof Collection)
            value = ((Collection<?>) value).toArray();
        if (value == null || !value.getClass().isArray())
            return String.valueOf(value);
        List<String> items = new LinkedList<>();
        for (int i = 0; i < Array.getLength(value); i++)
            items.add(literal(Array.get(value, i)));
        return TextUtils.join(", ", items);
    }

    /**
     * Booleans become 1 or 0 and dates epoch milliseconds, matching how bind stores them.
     */
    private static String literal(Object value) {
        if (value == null)
            return "NULL";
        if (value instanceof Boolean)
            return (Boolean) value ? "1" : "0";
        if (value instanceof Date)
            return String.valueOf(((Date) value).getTime());
        if (value instanceof Number)
            return value.toString();
        // Single quotes are doubled so the text stays one SQL string.
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
