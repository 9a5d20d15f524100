/*
 * Builds one instance of each device handle and serves them through the product's handle getters.
 * The barcode scanner is returned directly, and the other handles through one anonymous Components
 * object. Collision checks turn FunctionModule conflicts into DeviceType values. Each handle is
 * created once per control object, so every caller of a getter gets the same instance and shares
 * its synchronized state and settings bridges.
 */
package com.ralvivan.iot.support.device.sdm636;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.ReaderBase;
import com.ralvivan.iot.support.device.AbsentHandles.*;
import com.ralvivan.iot.support.device.SystemControl;
import com.ralvivan.iot.support.device.handle.FunctionModule;
import com.ralvivan.iot.support.device.handle.NullHandle;
import com.ralvivan.iot.support.device.handles.BarcodeHandle;
import com.ralvivan.iot.support.device.handles.FarIrHandle;
import com.ralvivan.iot.support.device.handles.FingerPrintHandle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Ties each hardware handle to one product interface, for both SDM636 products: its tag names the
 * Haixin device, and ProductManager also gives it the plain S917Os81Qingdao. The barcode, far-IR
 * and fingerprint handles are the device/handles package's.
 */
public class Sdm636SystemCtl extends SystemControl {
    private static final String TAG = "SystemCtlSdm636QingdaoS917Os81_HaixinDevice";

    /**
     * Each handle field is final and created with the control object; the getters never build new
     * ones.
     */
    private final BarcodeHandle barcodeHandle = new BarcodeHandle();
    private final PrinterDriverHandle printerDriver = new PrinterDriverHandle();
    private final UhfHandle uhfHandle = new UhfHandle();
    private final LfReaderHandle lfReader = new LfReaderHandle();
    private final GunModuleHandle gunModule = new GunModuleHandle();
    /**
     * The field names follow the Components slots they fill: the far-IR handle serves as the RS485
     * port and the fingerprint handle as the laser IR meter.
     */
    private final FarIrHandle rs485Port = new FarIrHandle();
    private final FingerPrintHandle laserIrMeter = new FingerPrintHandle();
    /**
     * NullHandle fills the IR sensor slot.
     */
    private final NullHandle irSensor = new NullHandle();
    private final UhfReaderHandle uhfReader = new UhfReaderHandle();
    private final BarcodeReaderHandle barcodeReader = new BarcodeReaderHandle();
    private final RfidReaderHandle rfidReader = new RfidReaderHandle();
    private final FingerprintReaderHandle fingerprintReader = new FingerprintReaderHandle();


    @Override
    public ReaderBase getBarcodeScannerHandle() {
        return barcodeHandle;
    }

    @Override
    public Components getIotHandle() {
        return components;
    }

    private final Components components = new Components() {
        @Override
        public Components.RfModule getBarcodeModule() {
            return uhfHandle;
        }

        @Override
        public Components.GunModule getRfidModule() {
            return gunModule;
        }

        @Override
        public Components.Rs485Port getRs485Port() {
            return rs485Port;
        }

        @Override
        public Components.LaserIrMeter getLaserIrMeter() {
            return laserIrMeter;
        }


        @Override
        public Components.IrSensor getIrSensor() {
            return irSensor;
        }

        @Override
        public Components.PrinterDriver getPrinterDriver() {
            return printerDriver;
        }

        @Override
        public Components.UhfReader getUhfReader() {
            return uhfReader;
        }


        @Override
        public Components.BarcodeReader getBarcodeReader() {
            return barcodeReader;
        }

        @Override
        public Components.LfReader getLfReader() {
            return lfReader;
        }


        @Override
        public Components.RfidReader getRfidReader() {
            return rfidReader;
        }

        @Override
        public Components.FingerprintReader getFingerprintReader() {
            return fingerprintReader;
        }

    };


    @Override
    public Set<DeviceType> checkCurrentFunctionsCollisionWith(DeviceType want) {
        Set<DeviceType> unModifiableSet;
        Set<DeviceType> set = new HashSet<>();
        // Each conflicting FunctionModule adds its function; a want with no conflicts gives an
        // empty set.
        for (FunctionModule bind : FunctionModule.getConflicts(want)) {
            set.add(bind.getFunction());
        }

        // Wrapped so callers cannot change the returned set.
        unModifiableSet = Collections.unmodifiableSet(set);
        return unModifiableSet;
    }
}
