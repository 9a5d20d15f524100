/*
 * Wraps the platform ScannerManager as a process-wide singleton for a barcode scanner, keeping a
 * local flag that records whether this process currently holds the scanner lock. Every public
 * method lazily fetches the shared ScannerManager before forwarding to it, so no setup call is
 * needed first. lock and unlock compare against the flag and skip the platform call when the state
 * already matches. Status events reach callers through a StatusListener, which adapts the platform
 * callback to an abstract method.
 */
package com.ralvivan.system.barcode.scanner.zebra;

import android.hardware.scanner.ScannerManager;

public final class ZebraScanner {
    /**
     * Created eagerly when the class loads, so getInstance only returns this object and never
     * constructs one.
     */
    private static final ZebraScanner instance = new ZebraScanner();

    private ZebraScanner() {
    }

    public final static synchronized ZebraScanner getInstance() {
        return instance;
    }

    /**
     * Static and filled on first use by initScannerManager, so every caller in the process shares
     * the same manager.
     */
    private static ScannerManager scannerManager;
    /**
     * Tracks only the result of this wrapper's own lock and release calls; it does not query the
     * device.
     */
    private boolean locked = false;

    public final synchronized boolean lock() {
        if (scannerManager == null)
            initScannerManager();
        // If the flag is already set, true is returned without calling the platform lock again.
        if (locked)
            return true;
        // The flag takes the platform result, so a failed lock leaves it false and returns false.
        locked = scannerManager.lock();
        return locked;
    }

    public synchronized boolean isLocked() {
        return locked;

    }

    public final synchronized boolean unlock() {
        if (scannerManager == null)
            initScannerManager();
        // Unlocking while not holding the lock counts as success and makes no platform call.
        if (!locked)
            return true;
        // The flag is cleared only when release succeeds; on failure it stays true, so a later
        // unlock tries again.
        if (scannerManager.release()) {
            locked = false;
            return true;
        } else {
            return false;
        }
    }

    public final synchronized boolean setParam(int paramID, int paramValue) {
        if (scannerManager == null)
            initScannerManager();
        // The id and value pass straight through; their meaning is defined by ScannerManager.
        return scannerManager.setParam(paramID, paramValue);

    }

    public final synchronized void setStatusListener(StatusListener listener) {
        // Null is rejected here, before the manager is touched.
        if (listener == null)
            throw new IllegalArgumentException();
        if (scannerManager == null)
            initScannerManager();
        // Registers the listener's inner adapter, not the StatusListener itself.
        scannerManager.setStatusChangeListener(listener.listener);
    }


    /**
     * Subclass and implement onStatusChange; the private adapter below forwards each platform
     * status event to it with the same status code and message bytes.
     */
    public abstract static class StatusListener {
        private BarcodeZebraSE4710SystemApiProxyBarCodeScannerStatusChangeListenerProxyAbstract listener = new BarcodeZebraSE4710SystemApiProxyBarCodeScannerStatusChangeListenerProxyAbstract() {
            @Override
            public void onStatusChangeListener(int status, byte[] message) {
                StatusListener.this.onStatusChange(status, message);
            }
        };

        protected abstract void onStatusChange(int status, byte[] message);
    }

    public final synchronized boolean startScan(int MODE) {
        // Only mode 0 is accepted; any other value throws before the scanner is touched.
        if (MODE != 0) throw new IllegalArgumentException();
        if (scannerManager == null)
            initScannerManager();
        return scannerManager.startScan(MODE);
    }


    public final synchronized boolean stopScan() {
        if (scannerManager == null)
            initScannerManager();
        return scannerManager.stopScan();
    }


    /**
     * Static synchronized, so it locks on the class; the null check inside keeps it from replacing
     * a manager that was already fetched.
     */
    private final static synchronized void initScannerManager() {
        if (scannerManager == null) {
            scannerManager = ScannerManager.getInstance();
        }
    }
}
