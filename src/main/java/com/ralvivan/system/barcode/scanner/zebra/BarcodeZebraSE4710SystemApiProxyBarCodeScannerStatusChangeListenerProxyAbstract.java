package com.ralvivan.system.barcode.scanner.zebra;

import android.hardware.scanner.ScannerManager;

/**
 * The framework scanner's status listener, as ZebraScanner's listeners implement it.
 */
public abstract class BarcodeZebraSE4710SystemApiProxyBarCodeScannerStatusChangeListenerProxyAbstract implements ScannerManager.StatusChangeListener {
    /**
     * Redeclared abstract so that every concrete subclass must supply the listener.
     */
    @Override
    public abstract void onStatusChangeListener(int status, byte[] message);
}
