package com.jb.smartkit.smartdatabase.database;

/**
 * One clause part of a query (and of each joined query), used by Query.getCond.
 */
public interface ConditionFunc<Q> {
    String conditionFunc(Q que);

    /**
     * Checked first; conditionFunc runs only when this returns true.
     */
    boolean conditionCheck(Q que);
}
