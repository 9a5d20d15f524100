package com.ralvivan.iot.support.peripheral;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Which functions exclude each other (false) on this board: each function its own use by another
 * process, and Lf and Uhf_Inner each other, since both talk over ttyHSL0. Pairs not listed are
 * compatible.
 */
final class ConflictTable {
    private static final Map<FunctionStatement, Map<FunctionStatement, Boolean>> TABLE = new EnumMap<>(FunctionStatement.class);

    static {
        for (FunctionStatement function : FunctionStatement.values()) {
            TABLE.put(function, new EnumMap<FunctionStatement, Boolean>(FunctionStatement.class));
            // Every function excludes itself; beyond that only the Lf and Uhf_Inner pair is added.
            TABLE.get(function).put(function, false);
        }
        // Set in both rows, so a lookup from either side gives the same answer.
        TABLE.get(FunctionStatement.Lf).put(FunctionStatement.Uhf_Inner, false);
        TABLE.get(FunctionStatement.Uhf_Inner).put(FunctionStatement.Lf, false);
    }

    private ConflictTable() {
    }

    static Map<FunctionStatement, Map<FunctionStatement, Boolean>> table() {
        return Collections.unmodifiableMap(TABLE);
    }
}
