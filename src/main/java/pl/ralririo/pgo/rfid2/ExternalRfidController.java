/*
 * Runs the shared external RFID scanner from an activity and reflects its state in a progress
 * dialog, toasts and sounds. start() uses the USB device remembered in the static field. If there
 * is none, it asks ExternalRfidFinder to search, stores the device it finds and calls start()
 * again. Scanner events arrive on externalRfidCallbackListener and are posted to the UI thread.
 * There they update the dialog, play sounds, set or clear the remembered device and pass scan
 * results to CallbackListener. Closing the progress dialog, by the user or by the code, schedules
 * the scanner instance to stop through onDismiss.
 */
package pl.ralririo.pgo.rfid2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.widget.Toast;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.dialogs.OrderLoadOptionsDialog;

public class ExternalRfidController implements DialogInterface.OnDismissListener {

    /**
     * When no listener is set, the scanned message is shown as a toast and the progress dialog is
     * always dismissed.
     */
    public interface CallbackListener {
        // msg, return true to dismiss progress dialog
        boolean onScanCompleted(String msg);
    }

    /**
     * Static, so every controller shares it and it outlives any one controller. It is set by the
     * finder's result and by ScanningInitializing, and cleared on every failure status so the next
     * start() searches again.
     */
    private static UsbDevice usbDevice;

    public static void setUsbDevice(UsbDevice usbDevice) {
        ExternalRfidController.usbDevice = usbDevice;
    }

    private Activity activity;
    private ProgressDialog progressDialog;
    private ExternalRfidFinder finder;
    private CallbackListener callbackListener;
    private Toast toast;
    private boolean autoPickDevice;
    private SoundManager soundManager;

    /**
     * Throws IllegalArgumentException for a null activity, since the sounds, dialog, finder and
     * toasts all need it.
     */
    public ExternalRfidController(Activity activity, CallbackListener callbackListener, boolean autoPickDevice) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        }
        this.activity = activity;
        this.callbackListener = callbackListener;
        this.autoPickDevice = autoPickDevice;
        this.soundManager = new SoundManager(activity, R.raw.scan, R.raw.init, R.raw.fail);
        // Closing the scanning dialog stops the scanner (onDismiss).
        this.progressDialog = ExternalRfid.getSimpleScanningProgressDialog(activity, this);
        finder = new ExternalRfidFinder(activity);
    }

    /**
     * Shows the dialog if it is hidden. A null or empty msg keeps the current message.
     */
    private void showProgressDialog(String msg) {
        if (progressDialog == null) {
            return;
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        if (!TextUtils.isEmpty(msg)) {
            progressDialog.setMessage(msg);
        }
    }

    /**
     * Dismissing a visible dialog reaches onDismiss through the dismiss listener. With no dialog,
     * onDismiss is called directly so the stop is still scheduled.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            onDismiss(null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ExternalRfid.scheduleInstanceStop(true);
    }

    /**
     * Refuses to start while an instance is running. Otherwise it either restarts the scanner on
     * the remembered device or searches first.
     */
    public void start() {
        if (isRunning()) {
            toast(activity.getString(R.string.wait_for_Scanner_to_reset));
            return;
        }
        UsbDevice device = usbDevice;
        if (device == null) {
            finder.startLookingForDevice(new ExternalRfidFinder.Callback() {
                @Override
                public void callback(UsbDevice usbDevice, boolean cancelled) {
                    // A cancelled search (the search dialog was closed or stopped) ends silently.
                    if (cancelled) {
                        return;
                    }
                    if (usbDevice != null) {
                        setUsbDevice(usbDevice);
                        // The recursive start() now finds the stored device and takes the restart
                        // branch.
                        ExternalRfidController.this.start();
                    } else {
                        toast(activity.getString(R.string.usb_device_not_found));
                        // When nothing is found, the order-loading scanning dialog, if open, is
                        // closed as well.
                        if (OrderLoadOptionsDialog.scanningDialog != null) {
                            OrderLoadOptionsDialog.scanningDialog.dismiss();
                        }
                    }
                }
            });
        } else {
            ExternalRfid.restartInstance(activity, device, externalRfidCallbackListener);
        }
    }

    public boolean isRunning() {
        return ExternalRfid.isInstanceRunning();
    }

    /**
     * Schedules the scanner stop and cancels any search under way.
     */
    public void close() {
        ExternalRfid.scheduleInstanceStop(true);
        finder.close();
    }

    public void loadSoundManager() {
        soundManager.load();
    }

    public void unloadSoundManager() {
        soundManager.unload();
    }

    /**
     * Cancels the previous toast first, so fast messages replace each other instead of queuing.
     */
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
     * Scanner callbacks may arrive off the UI thread, so each one is posted with runOnUiThread
     * before it touches dialogs, toasts or sounds.
     */
    private ExternalRfid.CallbackListener externalRfidCallbackListener = new ExternalRfid.CallbackListener() {
        @Override
        public void onStatusChanged(final ExternalRfid.Status status) {
            activity.runOnUiThread(() -> {
                switch (status) {
                    case ScanningInitializing:
                        showProgressDialog(activity.getString(R.string.scanning_initializing));
                        // Remembers the device the running instance actually uses, for the next
                        // start().
                        ExternalRfidController.usbDevice = ExternalRfid.getInstanceDevice();
                        break;

                    case ScanningStarted:
                        showProgressDialog(activity.getString(R.string.scanning_in_progress));
                        soundManager.playSound(R.raw.init);
                        break;

                    case ScanningStopped:
                        dismissProgressDialog();
                        break;

                    case ScanningFailure:
                        dismissProgressDialog();
                        toast(activity.getString(R.string.try_reconnecting_rfid_scanner));
                        ExternalRfidController.usbDevice = null;
                        soundManager.playSound(R.raw.fail);
                        break;

                    // Startup errors only toast and forget the device. The progress dialog is left
                    // as it is.
                    case NoContextOrUsbDeviceSpecified:
                    case NoEndpointsFoundOnUsbDevice:
                    case CouldntOpenUsbDeviceConnection:
                    case CouldntClaimUsbDeviceInterface:
                        toast(activity.getString(R.string.rfid_scanner_failed_to_start));
                        ExternalRfidController.usbDevice = null;
                        soundManager.playSound(R.raw.fail);
                        break;
                }
            });
        }

        @Override
        public void onScanCompleted(final String msg) {
            activity.runOnUiThread(() -> {
                soundManager.playSound(R.raw.scan);
                if (callbackListener != null) {
                    boolean dismissProgressDialog = callbackListener.onScanCompleted(msg);
                    if (dismissProgressDialog) {
                        ExternalRfidController.this.dismissProgressDialog();
                    }
                } else {
                    toast(msg);
                    ExternalRfidController.this.dismissProgressDialog();
                }
            });
        }
    };

    public void setCallbackListener(CallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }
}
