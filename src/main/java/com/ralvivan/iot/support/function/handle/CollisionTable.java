package com.ralvivan.iot.support.function.handle;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Which functions exclude each other (false): each function its own use by another process, and
 * all those that route ttyHSL1 through the uart_a/uart_b select pins (the entries of FunctionLock
 * that drive those pins) each other. Pairs not listed are compatible.
 */
final class CollisionTable {
    /**
     * Any member excludes every member, itself included, so changing this set changes all of their
     * rows at once.
     */
    private static final Set<FunctionLock> ON_UART = EnumSet.of(FunctionLock.Barcode, FunctionLock.FingerPrint,
            FunctionLock.Printer, FunctionLock.UhfOuter, FunctionLock.UhfInner, FunctionLock.Lf, FunctionLock.FarIr);
    private static final Map<FunctionLock, Map<FunctionLock, Boolean>> TABLE = new EnumMap<>(FunctionLock.class);

    static {
        for (FunctionLock function : FunctionLock.values()) {
            Map<FunctionLock, Boolean> row = new EnumMap<>(FunctionLock.class);
            // Every function excludes itself, whether or not it uses the UART.
            row.put(function, false);
            if (ON_UART.contains(function)) {
                for (FunctionLock other : ON_UART) row.put(other, false);
            }
            TABLE.put(function, row);
        }
    }

    private CollisionTable() {
    }

    static Map<FunctionLock, Map<FunctionLock, Boolean>> getTable() {
        // The table is built once at class load, so every call sees the same rows.
        return Collections.unmodifiableMap(TABLE);
    }
}
