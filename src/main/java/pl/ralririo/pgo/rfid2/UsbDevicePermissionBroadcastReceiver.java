/*
 * Uses one static receiver instance to turn USB permission-result broadcasts into
 * OnPermissionResolvedListener calls. registerReceiver stores the listener and registers for the
 * private action. getReceiverIntent builds the PendingIntent handed to
 * UsbManager.requestPermission. onReceive reads the device and grant result and calls the
 * listener. Because the instance is static, only the most recently registered listener receives
 * results.
 */
package pl.ralririo.pgo.rfid2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

public class UsbDevicePermissionBroadcastReceiver extends BroadcastReceiver {

    private static final String FILTER_USB_PERMISSION = "FILTER_USB_PERMISSION";
    private static final UsbDevicePermissionBroadcastReceiver instance = new UsbDevicePermissionBroadcastReceiver();

    private OnPermissionResolvedListener listener;

    public interface OnPermissionResolvedListener {
        void onPermissionResolved(UsbDevice usbDevice, boolean permissionGranted);
    }

    /**
     * Clears the listener before unregistering, so a late broadcast is ignored.
     */
    public static void unregisterReceiver(Context context) {
        instance.listener = null;
        context.unregisterReceiver(instance);
    }

    public static void registerReceiver(Context context, OnPermissionResolvedListener listener) {
        instance.listener = listener;
        IntentFilter filter = new IntentFilter(FILTER_USB_PERMISSION);
        // On API 33 and later a runtime receiver needs an export flag. Not exported means other
        // apps cannot send this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(instance, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(instance, filter);
        }
    }

    public static PendingIntent getReceiverIntent(Context context) {
        return getReceiverIntent(context, 0);
    }

    /**
     * The request code keeps PendingIntents apart. Two requests with the same code and an equal
     * intent would share one PendingIntent.
     */
    public static PendingIntent getReceiverIntent(Context context, int requestCode) {
        Intent intent = new Intent(FILTER_USB_PERMISSION);
        // The intent is limited to this package so only this app receives the result. It stays
        // mutable (which API 31 and later require be said) so the system can add the device and
        // the grant.
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    public void onReceive(Context context, Intent intent) {
        if (intent != null && FILTER_USB_PERMISSION.equals(intent.getAction())) {
            synchronized (this) {
                if (listener != null) {
                    UsbDevice usbDevice = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    // A reported grant is checked again against UsbManager.hasPermission. A
                    // denial, or a missing device, is passed on unchanged.
                    if (granted && usbDevice != null) {
                        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
                        granted = usbManager != null && usbManager.hasPermission(usbDevice);
                    }
                    listener.onPermissionResolved(usbDevice, granted);
                }
            }
        }
    }
}
