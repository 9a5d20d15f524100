package com.ralvivan.iot.support.device.handle;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.Components.RfModule.RfBuildMode;
import com.ralvivan.iot.support.device.handles.HandleSettings;

import java.util.EnumMap;
import java.util.Map;

import static com.ralvivan.iot.support.device.handle.FunctionModule.*;

/**
 * Which functions exclude each other on this product: each its own use by another process, and
 * those whose handles share a serial port (and the select lines in front of it) each other. A row
 * maps each excluded function to false; every function has a row.
 */
final class ConflictTable {
    private ConflictTable() {
    }

    /**
     * Built afresh on each call, so the S917 V6 row follows the current rfBuildMode setting. Every
     * other product's rows are fixed by the product alone.
     */
    static Map<FunctionModule, Map<FunctionModule, Boolean>> getTable() {
        Map<FunctionModule, Map<FunctionModule, Boolean>> table = new EnumMap<>(FunctionModule.class);
        for (FunctionModule module : FunctionModule.values()) {
            table.put(module, new EnumMap<FunctionModule, Boolean>(FunctionModule.class));
            // Every function excludes itself, so its use by another process collides even on
            // products with no shared port.
            table.get(module).put(module, false);
        }
        switch (ProductManager.getInstance().getProduct()) {
            case ST907V60:
                exclude(table, Barcode, BarcodeOf2100, FarIr, Idcard);
                break;
            case S917Os81Qingdao:
            case S917Os81Qingdao_HaixinDevice:
                exclude(table, Barcode, BarcodeOf2100, FarIr, Uhf);
                break;
            case S917V6Update:
                // built in, the UHF module is on the far-IR port; fitted outside, on the LF gun's
                exclude(table, Uhf, HandleSettings.rfBuildMode.get() == RfBuildMode.BuildIn ? FarIr : Lf);
                break;
            default:
                break;
        }
        return table;
    }

    /**
     * Marks every ordered pair of distinct modules, both directions. Four modules give twelve
     * entries; a single module adds nothing beyond its own row.
     */
    private static void exclude(Map<FunctionModule, Map<FunctionModule, Boolean>> table, FunctionModule... sharing) {
        for (FunctionModule one : sharing) {
            for (FunctionModule other : sharing) {
                if (one != other) table.get(one).put(other, false);
            }
        }
    }
}
