package com.ralvivan.iot.support.peripheral;

import com.ralvivan.iot.support.device.ProductManager;

import java.util.Set;

final class BarcodeHandle extends ProductManager.ReaderBase {
    private final static String TAG = "HandleOfBarcodeScanner";
    private boolean started = false;

    BarcodeHandle() {
    }

    @Override
    public String getPath() {

        return TtyDevice.ttyHSL3_Barcode.getPath();
    }

    @Override
    public synchronized void startScan() {
        // The trigger pin is raised before the input enable, and stopScan lowers them in reverse
        // order.
        PowerPin.scan_trig.powerOn();
        PowerPin.scan_in_en.powerOn();
        started = true;
    }


    @Override
    public synchronized boolean isStarted() {
        return started;
    }

    @Override
    public synchronized void stopScan() {
        PowerPin.scan_in_en.powerOff();
        PowerPin.scan_trig.powerOff();
        started = false;
    }

    /**
     * startTrigger and stopTrigger toggle only scan_trig and leave the started flag unchanged.
     */
    @Override
    public synchronized void startTrigger() {
        PowerPin.scan_trig.powerOn();
    }

    @Override
    public synchronized void stopTrigger() {
        PowerPin.scan_trig.powerOff();
    }


    /**
     * Obtains the barcode function; an empty set means success, otherwise it lists the conflicting
     * device types.
     */
    @Override
    public synchronized Set<ProductManager.DeviceType> getDeviceTypes() {
        return FunctionStatement.Barcode.obtain();
    }


    @Override
    public synchronized boolean isLocallyHeld() {
        return FunctionStatement.Barcode.isLocallyHeld();
    }

    @Override
    public synchronized void release() {
        FunctionStatement.Barcode.release();
    }

    @Override
    public int getBaudRate() {
        return 9600;
    }

    @Override
    public ReaderSettings getReaderSettings() {
        return null;
    }
}
