package pl.ralririo.pgo.utils;

import android.app.Activity;

/**
 * The device's barcode scanner as the screens use it: start and stop a scan, and receive the
 * decoded barcode through a listener while the receiver is registered.
 */
public interface ScanInterface {

    interface OnScanListener {
        void getBarcode(String barcode);
    }

    /** "true" opens the scan service, anything else closes it. */
    void initService(String open);

    void getBarCode(OnScanListener listener);

    void starScan();

    void stopScan();

    void registerReceiver();

    void unregisterReceiver();

    void onDestroy(Activity activity);
}
