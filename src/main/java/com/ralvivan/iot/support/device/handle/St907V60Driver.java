/*
 * Creates one instance of each handle per driver and serves them through the Components view and
 * getBarcodeScannerHandle, so repeated calls return the same objects and their synchronized claim
 * state. Collision checks go straight to FunctionModule's conflict lookup for the wanted type.
 */
package com.ralvivan.iot.support.device.handle;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.ReaderBase;
import com.ralvivan.iot.support.device.SystemControl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Driver of the ST907 V60: this package's handles (barcode, far IR and ID card on the jacket port;
 * fingerprint and IR sensor with no hardware here); collisions come from FunctionModule.
 */
public class St907V60Driver extends SystemControl {
    private final BarcodeHandle barcodeHandle = new BarcodeHandle();
    private final FarIrHandle farIrHandle = new FarIrHandle();
    private final FingerPrintHandle fingerPrintHandle = new FingerPrintHandle();
    private final NullHandle nullHandle = new NullHandle();
    private final IdcardHandle idcardHandle = new IdcardHandle();

    /**
     * Anonymous Components that overrides only the four getters below; each returns one of the
     * fields above rather than a new handle.
     */
    private final Components components = new Components() {
        @Override
        public Rs485Port getRs485Port() {
            return farIrHandle;
        }

        @Override
        public LaserIrMeter getLaserIrMeter() {
            return fingerPrintHandle;
        }

        @Override
        public IrSensor getIrSensor() {
            return nullHandle;
        }

        @Override
        public BarcodeReader getBarcodeReader() {
            return idcardHandle;
        }
    };

    @Override
    public ReaderBase getBarcodeScannerHandle() {
        return barcodeHandle;
    }

    @Override
    public Components getIotHandle() {
        return components;
    }

    @Override
    public Set<DeviceType> checkCurrentFunctionsCollisionWith(DeviceType want) {
        // Each conflicting module adds its DeviceType, and the HashSet collapses modules that
        // report the same type; an empty conflict list gives an empty set.
        Set<DeviceType> set = new HashSet<>();
        for (FunctionModule module : FunctionModule.getConflicts(want)) {
            set.add(module.getFunction());
        }
        // Wrapped read-only, and a fresh set is built on each call.
        return Collections.unmodifiableSet(set);
    }
}
