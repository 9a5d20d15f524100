package com.ralvivan.iot.support.device.sdm636;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.ReaderBase;
import com.ralvivan.iot.support.device.SystemControl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Ties each hardware handle to one product interface. Several getters return a handle whose type
 * does not match their name, for example getBarcodeModule returns the UHF handle, so check the
 * declared return type and not the method name before rewiring.
 */
public class Sdm636SystemCtl extends SystemControl {
    private static final String TAG = "SystemCtlSdm636QingdaoS917Os81_HaixinDevice";

    /**
     * The handle objects are created once per control instance, and every getter returns the same
     * instance.
     */
    private final BarcodeScannerHandle powerControl = new BarcodeScannerHandle();
    private final PrinterDriverHandle printerDriver = new PrinterDriverHandle();
    private final UhfHandle uhfHandle = new UhfHandle();
    private final LfReaderHandle lfReader = new LfReaderHandle();
    private final GunModuleHandle gunModule = new GunModuleHandle();
    private final Rs485PortHandle rs485Port = new Rs485PortHandle();
    private final LaserIrMeterHandle laserIrMeter = new LaserIrMeterHandle();
    private final IrSensorHandle irSensor = new IrSensorHandle();
    private final UhfReaderHandle uhfReader = new UhfReaderHandle();
    private final BarcodeReaderHandle barcodeReader = new BarcodeReaderHandle();
    private final RfidReaderHandle rfidReader = new RfidReaderHandle();
    private final FingerprintReaderHandle fingerprintReader = new FingerprintReaderHandle();


    @Override
    public ReaderBase getBarcodeScannerHandle() {
        return powerControl;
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
        public Components.PrinterDriver getRfModule() {
            return printerDriver;
        }

        @Override
        public Components.UhfReader getGunModule() {
            return uhfReader;
        }


        @Override
        public Components.BarcodeReader getPrinterDriver() {
            return barcodeReader;
        }

        @Override
        public Components.LfReader getLfReader() {
            return lfReader;
        }


        @Override
        public Components.RfidReader getFingerprintReader() {
            return rfidReader;
        }

        @Override
        public Components.FingerprintReader getUhfReader() {
            return fingerprintReader;
        }

    };


    @Override
    public Set<DeviceType> checkCurrentFunctionsCollisionWith(DeviceType want) {
        Set<DeviceType> unModifiableSet;
        Set<DeviceType> set = new HashSet<>();
        for (FunctionState bind : FunctionState.conflictsOf(want)) {
            set.add(bind.getFunction());
        }

        unModifiableSet = Collections.unmodifiableSet(set);
        return unModifiableSet;
    }
}
