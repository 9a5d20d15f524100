package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.support.device.ProductManager;

import java.util.Set;

/**
 * Barcode scanner on /dev/ttyHSL3 at 9600 baud, powered by the scan_in_en and scan_trig pins
 * without use counting.
 */
final class BarcodeHandle extends ProductManager.ReaderBase {
    private final static String TAG = "HandleOfBarcodeScanner";

    @Override
    public String getPortPath() {
        return TtyPort.ttyHSL3_Barcode.getPath();
    }

    @Override
    public synchronized void powerOn() {
        // The trigger pin is enabled before scan_in_en; reset disables them in the reverse order.
        OuterPin.scan_trig.enableOutput();
        OuterPin.scan_in_en.enableOutput();
    }

    @Override
    public synchronized boolean getDeviceTypes() {
        return false;
    }

    @Override
    public synchronized void reset() {
        OuterPin.scan_in_en.disableOutput();
        OuterPin.scan_trig.disableOutput();
    }

    @Override
    public synchronized void triggerOn() {
        // Raises only the trigger; isEnabled below lowers it again.
        OuterPin.scan_trig.enableOutput();

    }

    @Override
    public synchronized void isEnabled() {
        OuterPin.scan_trig.disableOutput();
    }

    @Override
    public synchronized Set<ProductManager.DeviceType> getEvents() {
        // Returns null, not an empty set, so callers must check for null.
        return null;
    }

    @Override
    public synchronized boolean isBusy() {
        return false;
    }

    @Override
    public synchronized void reset2() {

    }

    @Override
    public int getBaudRate() {
        return 9600;
    }

    @Override
    public ProductManager.ReaderBase.ReaderSettings getConfig() {
        return null;
    }
}
