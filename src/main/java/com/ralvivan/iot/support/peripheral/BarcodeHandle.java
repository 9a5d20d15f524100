/*
 * Barcode reader handle that drives two uncounted power pins and records whether they are raised.
 * refresh powers scan_trig and then scan_in_en and sets a started flag that isAvailable reports;
 * close lowers both pins and clears the flag. start and stop pulse only the trigger. Ownership of
 * the Barcode function goes through FunctionStatement: getSupportedTypes tries to claim it,
 * isReady asks whether this process holds it, and release gives it back.
 */
package com.ralvivan.iot.support.peripheral;

import com.ralvivan.iot.support.device.ProductManager;

import java.util.Set;

final class BarcodeHandle extends ProductManager.ReaderBase {
    private final static String TAG = "HandleOfBarcodeScanner";
    /**
     * Set only by refresh and cleared only by close, so isAvailable reflects that pair and not the
     * trigger state that start and stop change.
     */
    private boolean started = false;

    BarcodeHandle() {
    }

    @Override
    public String getName() {

        return TtyDevice.ttyHSL3_Barcode.getPath();
    }

    @Override
    public synchronized void refresh() {
        // The trigger pin is raised before the input enable, and close lowers them in reverse
        // order.
        PowerPin.scan_trig.powerOn();
        PowerPin.scan_in_en.powerOn();
        started = true;
    }


    @Override
    public synchronized boolean isAvailable() {
        return started;
    }

    @Override
    public synchronized void close() {
        PowerPin.scan_in_en.powerOff();
        PowerPin.scan_trig.powerOff();
        started = false;
    }

    /**
     * start and stop toggle only scan_trig and leave the started flag unchanged.
     */
    @Override
    public synchronized void start() {
        PowerPin.scan_trig.powerOn();
    }

    @Override
    public synchronized void stop() {
        PowerPin.scan_trig.powerOff();
    }


    @Override
    public synchronized Set<ProductManager.DeviceType> getSupportedTypes() {
        // An empty set means the claim succeeded or was already held here; a non-empty set lists
        // the device types that block it, and nothing was claimed.
        return FunctionStatement.Barcode.obtain();
    }


    @Override
    public synchronized boolean isReady() {
        return FunctionStatement.Barcode.isLocallyHeld();
    }

    @Override
    public synchronized void release() {
        FunctionStatement.Barcode.release();
    }

    @Override
    public int getId() {
        return 9600;
    }

    @Override
    public ReaderSettings getSettings() {
        return null;
    }
}
