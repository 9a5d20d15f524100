package pl.ralririo.pgo.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * ScanInterface over the device's scan service, which is driven by broadcasts: ACTION_START and
 * ACTION_STOP switch its decoder on and off, and it answers each decoded barcode with
 * ACTION_DECODE carrying the text in EXTRA_BARCODE. Barcodes arrive only while the service is
 * open, a scan runs and the receiver is registered.
 */
public class ScanDecode implements ScanInterface {
    public static final String ACTION_START = "pl.ralririo.pgo.scan.START";
    public static final String ACTION_STOP = "pl.ralririo.pgo.scan.STOP";
    public static final String ACTION_DECODE = "pl.ralririo.pgo.scan.DECODE";
    public static final String EXTRA_BARCODE = "barcode";

    private final Activity activity;
    private OnScanListener listener;
    private boolean open = false;
    private boolean scanning = false;
    private boolean started = false;
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String barcode = intent.getStringExtra(EXTRA_BARCODE);
            if (open && scanning && listener != null && barcode != null) {
                scanning = false;
                listener.getBarcode(barcode);
            }
        }
    };

    public ScanDecode(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void initService(String open) {
        this.open = Boolean.parseBoolean(open);
        if (this.open) registerReceiver(); else unregisterReceiver();
    }

    @Override
    public void getBarCode(OnScanListener listener) {
        this.listener = listener;
    }

    @Override
    public void starScan() {
        if (!open) return;
        scanning = true;
        started = true;
        activity.sendBroadcast(new Intent(ACTION_START));
    }

    @Override
    public void stopScan() {
        if (!started) return;
        started = false;
        scanning = false;
        activity.sendBroadcast(new Intent(ACTION_STOP));
    }

    @Override
    public void registerReceiver() {
        if (registered) return;
        IntentFilter filter = new IntentFilter(ACTION_DECODE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
        registered = true;
    }

    @Override
    public void unregisterReceiver() {
        if (!registered) return;
        activity.unregisterReceiver(receiver);
        registered = false;
    }

    @Override
    public void onDestroy(Activity activity) {
        stopScan();
        unregisterReceiver();
        open = false;
    }
}
