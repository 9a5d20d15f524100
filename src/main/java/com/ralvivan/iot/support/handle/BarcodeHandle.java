/*
 * Drives a barcode scanner through two control pins: refresh powers the scan input and trigger
 * lines, and close drops them. Between those calls, start and stop switch only the trigger. The
 * serial device it reports is the barcode tty port. Every state-changing method is synchronized on
 * the handle, so a start cannot interleave with a close.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.support.device.ProductManager;

import java.util.Set;

final class BarcodeHandle extends ProductManager.ReaderBase {
    private final static String TAG = "HandleOfBarcodeScanner";

    @Override
    public String getName() {
        // Returns the already resolved device path, so any prefix added by
        // SystemProperties.devicePath is included.
        return TtyPort.ttyHSL3_Barcode.getPath();
    }

    @Override
    public synchronized void refresh() {
        // The trigger pin is enabled before scan_in_en; close disables them in the reverse order.
        OuterPin.scan_trig.enableOutput();
        OuterPin.scan_in_en.enableOutput();
    }

    @Override
    public synchronized boolean isAvailable() {
        return false;
    }

    @Override
    public synchronized void close() {
        OuterPin.scan_in_en.disableOutput();
        OuterPin.scan_trig.disableOutput();
    }

    @Override
    public synchronized void start() {
        // Raises only the trigger; stop below lowers it again.
        OuterPin.scan_trig.enableOutput();

    }

    @Override
    public synchronized void stop() {
        OuterPin.scan_trig.disableOutput();
    }

    @Override
    public synchronized Set<ProductManager.DeviceType> getSupportedTypes() {
        return null;
    }

    @Override
    public synchronized boolean isReady() {
        return false;
    }

    @Override
    public synchronized void release() {

    }

    @Override
    public int getId() {
        return 9600;
    }

    @Override
    public ProductManager.ReaderBase.ReaderSettings getSettings() {
        return null;
    }
}
