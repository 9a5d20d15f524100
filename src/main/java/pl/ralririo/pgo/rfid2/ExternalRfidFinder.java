/*
 * Finds which attached USB device is the RFID scanner. startLookingForDevice lists the devices and
 * asks for permission to each through UsbDevicePermissionBroadcastReceiver, tracking each one's
 * state in usbDevices. Once none is pending, it builds an ExternalRfid for every permitted device
 * and pings them one at a time, trying first the device last found, whose ids are saved in
 * SharedPreferences. The first device whose scanning starts is saved and handed to Callback on the
 * UI thread. A device that fails is dropped and the next one is tried. When none are left, or the
 * search was stopped, the callback gets null. The state lives in volatile fields because it is
 * changed from broadcast and scanner callbacks.
 */
package pl.ralririo.pgo.rfid2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.ralririo.pgo.R;

public class ExternalRfidFinder {

    public interface Callback {
        void callback(UsbDevice controllerInfo, boolean cancelled);
    }

    private final Activity activity;
    private final UsbManager usbManager;
    private final ConcurrentHashMap<UsbDevice, Integer> usbDevices; // int: 0 not resolved, 1 resolved and granted permission, -1 resolved and NOT granted permission
    /**
     * Holds one ExternalRfid per permitted device still waiting to be pinged. Each entry is
     * removed when its ping fails.
     */
    private final ConcurrentHashMap<UsbDevice, ExternalRfid> externalRfids;

    private ProgressDialog progressDialog;
    /**
     * True from startLookingForDevice until callback() runs. While it is true, a second start only
     * requests a stop.
     */
    private volatile boolean isLookingForDevice;
    /**
     * Set by stopLookingForDevice and by dismissing the search dialog. It is checked before each
     * permission request and each ping, reported to Callback as cancelled, and reset by every new
     * search.
     */
    private volatile boolean stoppedLookingForDevice;
    /**
     * True while a system permission request is outstanding. During that time close() does
     * nothing; it becomes false again once every device is resolved.
     */
    private volatile boolean ignoreCloseCommand;
    private volatile Callback callback;
    /**
     * The two counters give the progress text. For example, with three permitted devices and one
     * failed ping the dialog reads the search message followed by " 1/3".
     */
    private volatile int pingableDevices;
    private volatile int pingedDevices;
    private Toast toast;

    // last usb device information
    private final String PREFS_NAME = "external_rfid_finder_prefs";
    private final String PREF_PRODUCT_ID = "external_rfid_finder_pref_product_id";
    private final String PREF_VENDOR_ID = "external_rfid_finder_pref_vendor_id";
    private final String PREF_DEVICE_ID = "external_rfid_finder_pref_device_id";

    public ExternalRfidFinder(Activity activity) {
        this.activity = activity;
        this.usbManager = (UsbManager)activity.getSystemService(Context.USB_SERVICE);
        this.usbDevices = new ConcurrentHashMap<>();
        this.externalRfids = new ConcurrentHashMap<>();
    }

    /**
     * Created lazily. Any dismissal sets the stop flag. That includes the one in callback(), which
     * is harmless because each new search resets the flag.
     */
    private ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(activity.getString(R.string.searching_for_scanner));
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    stopLookingForDevice();
                }
            });
        }
        return progressDialog;
    }

    /**
     * Posted to the UI thread because it is called from pinging, which can run on scanner callback
     * threads.
     */
    private void updateProgressDialogMessage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getProgressDialog().setMessage(activity.getString(R.string.searching_for_scanner) + " " + pingedDevices + "/" + pingableDevices);
            }
        });
    }

    /**
     * Resets all state, records every attached device as unresolved (0) and registers the
     * permission receiver before sending any request, so no result is missed. With no devices
     * attached, the callback gets null, not cancelled, right away.
     */
    public void startLookingForDevice(Callback callback) {
        log("startLookingForDevice()");
        if (isLookingForDevice()) {
            stopLookingForDevice();
            toast(activity.getString(R.string.wait_a_moment));
            return;
        }
        isLookingForDevice = true;
        stoppedLookingForDevice = false;
        this.callback = callback;
        pingableDevices = 0;
        pingedDevices = 0;
        usbDevices.clear();
        externalRfids.clear();
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        if (devices.size() == 0) {
            callback(null);
            return;
        }
        for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
            UsbDevice usbDevice = entry.getValue();
            log("USB_DEVICE: \"" + entry.getKey() + "\" " + usbDevice);
            usbDevices.put(usbDevice, 0);
        }
        UsbDevicePermissionBroadcastReceiver.registerReceiver(activity, onPermissionResolvedListener);
        for (UsbDevice usbDevice : usbDevices.keySet()) {
            askForPermissionTo(usbDevice);
        }
    }

    public boolean isLookingForDevice() {
        return isLookingForDevice;
    }

    public void stopLookingForDevice() {
        stoppedLookingForDevice = true;
    }

    /**
     * Reads the cancelled flag before posting, so a dismissal in the posted code cannot change
     * what is reported. A found device is saved as the preferred one for the next search.
     */
    private void callback(final UsbDevice usbDevice) {
        final boolean finalCancelled = stoppedLookingForDevice;
        log("callback(cancelled = " + finalCancelled + ") " + usbDevice);
        isLookingForDevice = false;
        if (usbDevice != null) {
            setLastDeviceFound(usbDevice);
        }
        activity.runOnUiThread(() -> {
            getProgressDialog().dismiss();
            if (callback != null) {
                callback.callback(usbDevice, finalCancelled);
            }
        });
    }

    public void close() {
        if (!ignoreCloseCommand) {
            stopLookingForDevice();
            getProgressDialog().dismiss();
        }
    }

    /**
     * A device already permitted resolves at once. After a stop, remaining devices are marked
     * denied without asking. Otherwise the system prompt is sent with the device's hashCode as the
     * request code, so each device gets its own PendingIntent.
     */
    private void askForPermissionTo(UsbDevice usbDevice) {
        log("askForPermissionTo(" + usbDevice.hashCode() + ") " + usbDevice);
        if (!usbManager.hasPermission(usbDevice)) {
            if (stoppedLookingForDevice) {
                permissionGrantedFor(usbDevice, false);
                return;
            }
            ignoreCloseCommand = true;
            usbManager.requestPermission(usbDevice, UsbDevicePermissionBroadcastReceiver.getReceiverIntent(activity, usbDevice.hashCode()));
        } else {
            permissionGrantedFor(usbDevice, true);
        }
    }

    /**
     * Stores 1 or -1 for the device. Only when no device is left at 0 does it unregister the
     * receiver and begin pinging. For example, with two devices, one already permitted and one
     * prompted, pinging waits for the prompted one's broadcast. If every device is denied, no
     * ExternalRfid is built and pingNextDevice reports null.
     */
    private void permissionGrantedFor(UsbDevice usbDevice, boolean granted) {
        log("permissionGrantedFor(granted = " + granted + ") " + usbDevice);
        usbDevices.put(usbDevice, granted ? 1 : -1);
        if (areAllDevicesResolved()) {
            ignoreCloseCommand = false;
            UsbDevicePermissionBroadcastReceiver.unregisterReceiver(activity);
            startPingingDevices();
        }
    }

    private boolean areAllDevicesResolved() {
        int resolvedDevices = 0;
        for (int status : usbDevices.values()) {
            if (status != 0) {
                ++resolvedDevices;
            }
        }
        boolean result = resolvedDevices == usbDevices.size();
        log("areAllDevicesResolved() " + result);
        return result;
    }

    /**
     * Builds a scanner for each device with value 1. It configures each one to report
     * ScanningStopped even after a failure, so its ExternalRfidCallback always reaches finish().
     * It also picks the device whose product, vendor and device ids all match the saved ones.
     */
    private void startPingingDevices() {
        log("startPingingDevices()");
        UsbDevice preferredUsbDevice = null;
        int[] lastDeviceFound = getLastDeviceFoundIds();
        for (Map.Entry<UsbDevice, Integer> entry : usbDevices.entrySet()) {
            if (entry.getValue() > 0) {
                externalRfids.put(
                        entry.getKey(),
                        new ExternalRfid(activity, entry.getKey(), new ExternalRfidCallback(entry.getKey()))
                                .configure(new ExternalRfid.Configuration().setNotifyScanningStoppedEvenIfFailureOccurred(true))
                );
                ++pingableDevices;
                if (preferredUsbDevice == null && lastDeviceFound != null) {
                    if (entry.getKey().getProductId() == lastDeviceFound[0]
                            && entry.getKey().getVendorId() == lastDeviceFound[1]
                            && entry.getKey().getDeviceId() == lastDeviceFound[2]) {
                        preferredUsbDevice = entry.getKey();
                    }
                }
            }
        }
        getProgressDialog().show();
        pingNextDevice(preferredUsbDevice);
    }

    /**
     * Runs the preferred device first. Otherwise it takes whichever entry the map iterator yields
     * first. A stop request or an empty map ends the search with null.
     */
    private void pingNextDevice(UsbDevice preferredUsbDevice) {
        log("pingNextDevice()");
        if (stoppedLookingForDevice) {
            callback(null);
            return;
        }
        if (externalRfids.size() > 0) {
            updateProgressDialogMessage();
            ExternalRfid nextExternalRfid = null;
            if (preferredUsbDevice != null) {
                nextExternalRfid = externalRfids.get(preferredUsbDevice);
            } else {
                nextExternalRfid = externalRfids.entrySet().iterator().next().getValue();
            }
            nextExternalRfid.run();
        } else {
            callback(null);
        }
    }

    /**
     * A successful ping ends the search with that device. A failed one drops the device, counts it
     * and moves on with no preference.
     */
    private void pinged(UsbDevice usbDevice, boolean sent) {
        log("pinged(successful = " + sent + ") " + usbDevice);
        if (sent) {
            callback(usbDevice);
        } else {
            externalRfids.remove(usbDevice);
            ++pingedDevices;
            pingNextDevice(null);
        }
    }

    private void log(Object msg) {
        if (msg != null) {
            Log.d(getClass().getSimpleName(), msg.toString());
        }
    }

    private void toast(String msg) {
        if (msg == null) {
            return;
        }
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns null if any of the three ids was never saved (-1), meaning no preferred device.
     */
    private int[] getLastDeviceFoundIds() {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);

        int[] lastDeviceFoundIds = new int[] {
                settings.getInt(PREF_PRODUCT_ID, -1),
                settings.getInt(PREF_VENDOR_ID, -1),
                settings.getInt(PREF_DEVICE_ID, -1)
        };

        if (lastDeviceFoundIds[0] == -1 || lastDeviceFoundIds[1] == -1 || lastDeviceFoundIds[2] == -1) {
            return null;
        }

        return lastDeviceFoundIds;
    }

    /**
     * commit() writes synchronously. A null device would store -1 for all three ids, which
     * getLastDeviceFoundIds reads as nothing saved.
     */
    private void setLastDeviceFound(UsbDevice usbDevice) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(PREF_PRODUCT_ID, (usbDevice != null) ? usbDevice.getProductId() : -1);
        editor.putInt(PREF_VENDOR_ID, (usbDevice != null) ? usbDevice.getVendorId() : -1);
        editor.putInt(PREF_DEVICE_ID, (usbDevice != null) ? usbDevice.getDeviceId() : -1);

        // Commit the edits!
        editor.commit();
    }

    /**
     * Turns one device's scanner events into one ping result. ScanningStarted means success and
     * ScanningFailure means failure. Either one schedules the scanner to stop, and the
     * ScanningStopped that follows calls finish(). A startup error calls finish() directly. After
     * finish, suppressCallback blocks further events so pinged() is called once per device.
     */
    private class ExternalRfidCallback implements ExternalRfid.CallbackListener {
        private boolean wasPingResolved;
        private boolean wasPingSuccessful;
        private boolean suppressCallback;
        private UsbDevice usbDevice;

        private ExternalRfidCallback(UsbDevice usbDevice) {
            this.usbDevice = usbDevice;
        }

        @Override
        public void onStatusChanged(ExternalRfid.Status newStatus) {
            log("onStatusChanged(newStatus = " + newStatus + ") " + usbDevice);
            if (suppressCallback) {
                return;
            }
            switch (newStatus) {
                case NoContextOrUsbDeviceSpecified:
                case NoEndpointsFoundOnUsbDevice:
                case CouldntOpenUsbDeviceConnection:
                case CouldntClaimUsbDeviceInterface:
                    finish();
                    break;

                case ScanningStarted:
                    if (wasPingResolved) {
                        return;
                    }
                    resolve(true);
                    break;

                case ScanningFailure:
                    if (wasPingResolved) {
                        return;
                    }
                    resolve(false);
                    break;

                case ScanningStopped:
                    finish();
                    break;
            }
        }

        @Override
        public void onScanCompleted(String barcode) {
            // do nothing
        }

        /**
         * The first resolution wins, because the status cases return early once wasPingResolved is
         * set.
         */
        synchronized private void resolve(boolean wasPingSuccessful) {
            wasPingResolved = true;
            this.wasPingSuccessful = wasPingSuccessful;
            externalRfids.get(usbDevice).scheduleStop(false);
        }

        /**
         * A startup error before any ScanningStarted is recorded as a failed ping.
         */
        private void finish() {
            suppressCallback = true;
            if (!wasPingResolved) {
                resolve(false);
            }
            pinged(usbDevice, wasPingSuccessful);
        }
    }

    /**
     * Forwards each permission broadcast result to permissionGrantedFor.
     */
    private UsbDevicePermissionBroadcastReceiver.OnPermissionResolvedListener onPermissionResolvedListener = new UsbDevicePermissionBroadcastReceiver.OnPermissionResolvedListener() {
        @Override
        public void onPermissionResolved(UsbDevice usbDevice, boolean granted) {
            log("onPermissionResolved(permissionGranted = " + granted + ") " + usbDevice);
            if (granted) {
                permissionGrantedFor(usbDevice, true);
            } else {
                permissionGrantedFor(usbDevice, false);
            }
        }
    };
}
