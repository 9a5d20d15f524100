/*
 * Drives a USB RFID reader over bulk endpoints and turns its packets into status and tag
 * callbacks, keeping one shared instance in a static field. A selector dialog or auto-pick finds
 * the device and gets USB permission, then restartInstance stops any old instance, builds a new
 * one and calls run. run claims the interface and starts two threads: one sends PING about once a
 * second, the other reads 36-byte packets, answers tag packets with ACK and reports tags. Every
 * event goes through onStatusChanged, which maps internal statuses to Scanning* statuses and
 * filters repeats before calling the listener. A scheduled stop interrupts the pinging thread,
 * which then interrupts the receiving thread, which drains for a while and closes the connection.
 */
package pl.ralririo.pgo.rfid2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import pl.ralririo.pgo.R;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ExternalRfid implements Runnable {

    // Both PING and ACK are 36 bytes long, the same size receive reads, and they share their first
    // four bytes with the header the receiving thread checks.
    private static final byte[] PING = new byte[]{(byte) 0xAB, (byte) 0xBA, (byte) 0xCD, (byte) 0xDC, (byte) 0x82, 0x00, 0x24, (byte) 0xC7,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            (byte) 0xB4, 0x23};
    private static final byte[] ACK = new byte[]{(byte) 0xAB, (byte) 0xBA, (byte) 0xCD, (byte) 0xDC, (byte) 0x80,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x1E, 0x4F};
    private static final int SEND_TIMEOUT = 1000; // ms
    private static final int RECEIVE_TIMEOUT = 1000; // ms
    // Also the grace period in wasPingReceivedWithinTimeout and the time the receiving thread
    // keeps reading after it is interrupted.
    private static final int PING_RECEIVE_TIMEOUT = 3000; // ms
    // Window in which a repeated status or the same tag is dropped instead of passed to the
    // listener again.
    private static final int CALLBACK_LISTENER_TIMEOUT = 1000; // ms

    // The single shared instance; the static methods act on it, and restartInstance replaces it.
    private static volatile ExternalRfid instance = null;

    private volatile Thread
            pingingThread,
            receivingThread;

    private volatile Context context;
    private volatile UsbDevice usbDevice;
    private volatile CallbackListener listener;
    private volatile Configuration configuration;

    // shouldPing and shouldReceive are the loop flags of the two threads; suppressCallbacks, once
    // set, makes both callback paths log and return.
    private volatile boolean
            shouldPing,
            shouldReceive,
            suppressCallbacks;

    private volatile UsbDeviceConnection currentUsbDeviceConnection;
    private volatile UsbInterface currentUsbInterface;
    private volatile UsbEndpoint currentUsbEndpointIn;
    private volatile UsbEndpoint currentUsbEndpointOut;

    // A zero in any of these timestamps means "not set yet"; the clear* methods reset them to zero
    // and the ping checks rely on that.
    private volatile Status lastStatus;
    private volatile long lastStatusTimestamp;
    private volatile long receivedPingTimestamp;
    private volatile long firstSuccessfulPingTimestamp;
    private volatile long successfulPingTimestamp;
    private volatile long firstFailedPingTimestamp;
    private volatile long failedPingTimestamp;

    private volatile String lastScanResult;
    private volatile long lastScanTimestamp;

    // Latches used by shouldNotifyListener so ScanningStarted is sent once per stop and
    // ScanningFailure and ScanningStopped once per start.
    private volatile boolean scanningStartedSinceLastStop;
    private volatile boolean scanningStoppedSinceLastStart;
    private volatile boolean scanningFailedSinceLastStart;

    protected ExternalRfid(Context context, UsbDevice usbDevice, CallbackListener listener) {
        this.usbDevice = usbDevice;
        this.context = context;
        this.listener = listener;
        this.configuration = new Configuration();
    }

    // Returns null when auto-selection picks a device, so callers must handle a null dialog.
    // Otherwise each list row shows product, vendor and device ids, such as "P: 22336, V: 1155, D:
    // 1002", and a tap passes that device to onDevicePicked.
    public static AlertDialog getSimpleUsbDeviceSelectorDialog(final Context context, final CallbackListener callbackListener, final UsbDevicePermissionBroadcastReceiver.OnPermissionResolvedListener onPermissionResolvedListener, boolean autoSelectKnownDevice, final boolean justDisplayDevices) {
        final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final List<UsbDevice> usbDevices = new LinkedList<>(usbManager.getDeviceList().values());

        // Auto-selection takes the first listed device whose product id is 22336 and vendor id is
        // 1155; it is skipped when the caller only wants to show devices.
        if (!justDisplayDevices && autoSelectKnownDevice) {
            for (UsbDevice usbDevice : usbDevices) {
                if (usbDevice.getProductId() == 22336 && usbDevice.getVendorId() == 1155) {
                    onDevicePicked(context, usbManager, usbDevice, callbackListener, onPermissionResolvedListener, justDisplayDevices);
                    return null;
                }
            }
        }

        final ArrayAdapter<UsbDevice> adapter = new ArrayAdapter<UsbDevice>(context, android.R.layout.simple_list_item_1, android.R.id.text1, usbDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View v = super.getView(position, convertView, parent);
                final UsbDevice current = getItem(position);
                final TextView textView = v.findViewById(android.R.id.text1);
                final StringBuilder builder = new StringBuilder();
                final Object[] texts = new Object[]{
                        "P: " + current.getProductId(),
                        "V: " + current.getVendorId(),
                        "D: " + current.getDeviceId()
                };

                boolean first = true;
                for (Object object : texts) {
                    if (!first) {
                        builder.append(", ");
                    }

                    first = false;
                    builder.append(object);
                }

                textView.setText(builder.toString());
                return v;
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDevicePicked(context, usbManager, adapter.getItem(which), callbackListener, onPermissionResolvedListener, justDisplayDevices);
            }
        });

        return builder.create();
    }

    // Without permission, a receiver is registered and the system permission request is sent; the
    // default listener unregisters the receiver, starts the instance on a grant unless only
    // displaying, and shows a toast on denial. A listener passed in is registered as is. With
    // permission already held, a passed listener is called at once with granted true, or else the
    // instance is started.
    private static void onDevicePicked(final Context context, final UsbManager usbManager, final UsbDevice device, final CallbackListener callbackListener, UsbDevicePermissionBroadcastReceiver.OnPermissionResolvedListener onPermissionResolvedListener, boolean justDisplayDevices) {
        if (!usbManager.hasPermission(device)) {
            UsbDevicePermissionBroadcastReceiver.registerReceiver(context, onPermissionResolvedListener != null ? onPermissionResolvedListener : new UsbDevicePermissionBroadcastReceiver.OnPermissionResolvedListener() {
                @Override
                public void onPermissionResolved(UsbDevice device, boolean granted) {
                    UsbDevicePermissionBroadcastReceiver.unregisterReceiver(context);
                    if (granted && device != null) {
                        if (!justDisplayDevices) {
                            restartInstance(context, device, callbackListener);
                        }
                    } else {
                        Toast.makeText(context, R.string.usb_device_permission_not_granted, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            usbManager.requestPermission(device, UsbDevicePermissionBroadcastReceiver.getReceiverIntent(context));
        } else if (onPermissionResolvedListener != null) {
            onPermissionResolvedListener.onPermissionResolved(device, true);
        } else if (!justDisplayDevices) {
            restartInstance(context, device, callbackListener);
        }
    }

    // Indeterminate and cancelable by back or touch outside, so the dismiss listener is where the
    // caller should react to the user leaving the scan.
    public static ProgressDialog getSimpleScanningProgressDialog(Context context, DialogInterface.OnDismissListener onDismissListener) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setOnDismissListener(onDismissListener);

        return progressDialog;
    }

    // run sets up the connection and starts the two worker threads on the caller's thread, then
    // returns; the old instance is fully stopped first with its callbacks suppressed.
    public static void restartInstance(Context context, UsbDevice usbDevice, CallbackListener listener) {
        stopInstanceImmediately();

        instance = new ExternalRfid(context, usbDevice, listener);
        instance.run();
    }

    public static boolean isInstanceRunning() {
        // True while either worker thread is alive, so it stays true during the receiving thread's
        // drain after pinging has stopped.
        return instance != null && (instance.isPinging() || instance.isReceiving());
    }

    public static UsbDevice getInstanceDevice() {
        return instance != null ? instance.usbDevice : null;
    }

    public static void setInstanceListener(CallbackListener listener) {
        if (instance != null) {
            instance.listener = listener;
        }
    }

    public static void scheduleInstanceStop() {
        scheduleInstanceStop(false);
    }

    // With suppressCallbacks true, nothing more reaches the listener, including the final
    // ScanningStopped.
    public static void scheduleInstanceStop(boolean suppressCallbacks) {
        if (instance != null) {
            instance.scheduleStop(suppressCallbacks);
        }
    }

    public static void stopInstanceImmediately() {
        if (instance != null) {
            instance.fullStop();
        }
    }

    protected ExternalRfid configure(Configuration configuration) {
        this.configuration = configuration;
        return this;
    }

    // Updates ping bookkeeping and rewrites internal statuses into the ones the listener sees:
    // ReceivedPing becomes ScanningStarted, ReceivingStopped becomes ScanningStopped, and a ping
    // result becomes ScanningFailure when wasPingReceivedWithinTimeout fails. The rewritten status
    // is then filtered by shouldNotifyListener.
    private void onStatusChanged(Status status) {
        if (suppressCallbacks) {
            logDebug("onStatusChanged() -> " + status + " SUPPRESSED!");
            return;
        }

        logDebug("onStatusChanged() -> " + status);
        switch (status) {
            // A new session starts with no remembered status, tag or successful-ping times, so the
            // first events of this run are never taken as repeats.
            case ScanningInitializing: {
                clearScanAndStatusData();
                clearPingTimestamps();
                break;
            }
            case PingSuccessful: {
                // A success ends any run of failures, so the failure window starts over on the
                // next PingFailed.
                clearFailingPingTimestamps();
                successfulPingTimestamp = System.currentTimeMillis();

                if (firstSuccessfulPingTimestamp == 0) {
                    firstSuccessfulPingTimestamp = successfulPingTimestamp;
                }

                if (!wasPingReceivedWithinTimeout()) {
                    status = Status.ScanningFailure;
                }

                break;
            }
            case PingFailed: {
                // Clearing the success times here sends wasPingReceivedWithinTimeout into its
                // failure branch.
                clearSucceedingPingTimestamps();
                failedPingTimestamp = System.currentTimeMillis();

                if (firstFailedPingTimestamp == 0) {
                    firstFailedPingTimestamp = failedPingTimestamp;
                }

                if (!wasPingReceivedWithinTimeout()) {
                    status = Status.ScanningFailure;
                }

                break;
            }
            case ReceivedPing: {
                status = Status.ScanningStarted;
                receivedPingTimestamp = System.currentTimeMillis();
                break;
            }
            case ReceivingStopped: {
                status = Status.ScanningStopped;
                break;
            }
        }

        // The listener check comes first, so with no listener set the notify latches in
        // shouldNotifyListener are not updated.
        if (listener != null && shouldNotifyListener(status)) {
            listener.onStatusChanged(status);
        }
    }

    private void onScanCompleted(String tag) {
        if (suppressCallbacks) {
            logDebug("onScanCompleted() -> " + tag + " SUPPRESSED!");
            return;
        }

        logDebug("onScanCompleted() -> " + tag);
        // A tag is only passed on after a ping reply was seen, and the same tag is not repeated
        // within the callback window.
        if (listener != null && shouldNotifyListener(tag)) {
            listener.onScanCompleted(tag);
        }
    }

    // With successful pings recorded, it checks that a ping reply (or, before any reply, the first
    // success) is newer than the latest success minus 3000 ms. Example: first success at 1000 and
    // no reply yet; a success at 3500 gives 1000 > 500, true, but one at 4500 gives 1000 > 1500,
    // false. Without successes, failures are tolerated only while the first failure is within 3000
    // ms of the latest.
    private boolean wasPingReceivedWithinTimeout() {
        boolean result = true;
        if (firstSuccessfulPingTimestamp > 0) {
            if (receivedPingTimestamp == 0) {
                result = firstSuccessfulPingTimestamp > successfulPingTimestamp - PING_RECEIVE_TIMEOUT;
            } else {
                result = receivedPingTimestamp > successfulPingTimestamp - PING_RECEIVE_TIMEOUT;
            }
        } else {
            result = firstFailedPingTimestamp > failedPingTimestamp - PING_RECEIVE_TIMEOUT;
        }

        return result;
    }

    // A status equal to the last one sent within 1000 ms is dropped, and the internal ping and
    // receive statuses are never sent. A state is only recorded as last sent when it is actually
    // passed on.
    private boolean shouldNotifyListener(Status status) {
        final long currentTimestamp = System.currentTimeMillis();
        boolean result = !(
                lastStatus != null
                        &&
                        lastStatus == status
                        &&
                        lastStatusTimestamp >= currentTimestamp - CALLBACK_LISTENER_TIMEOUT
        );

        switch (status) {
            case ReceivingStarted:
            case PingStarted:
            case ReceivedUnknown:
            case PingSuccessful:
            case PingFailed:
            case PingStopped:
            case ReceivedTag:
            case ReceivedPing:
            case ReceivingStopped: {
                result = false;
                break;
            }
            // Resets the per-start latches and lets ScanningStarted through only once until a
            // ScanningStopped is seen, even though a ping reply arrives every cycle.
            case ScanningStarted: {
                scanningFailedSinceLastStart = false;
                scanningStoppedSinceLastStart = false;

                if (scanningStartedSinceLastStop) {
                    result = false;
                }

                scanningStartedSinceLastStop = true;
                break;
            }
            case ScanningFailure: {
                if (scanningFailedSinceLastStart) {
                    result = false;
                }

                scanningFailedSinceLastStart = true;
                break;
            }
            case ScanningStopped: {
                scanningStartedSinceLastStop = false;

                // ScanningStopped is dropped if it was already sent since the last start, or if a
                // failure was reported and the configuration does not ask for it after failures.
                if ((!configuration.notifyScanningStoppedEvenIfFailureOccurred && scanningFailedSinceLastStart) || scanningStoppedSinceLastStart) {
                    result = false;
                }

                scanningStoppedSinceLastStart = true;
                break;
            }
        }

        if (result) {
            lastStatus = status;
            lastStatusTimestamp = currentTimestamp;
            return true;
        }

        return false;
    }

    private boolean shouldNotifyListener(String scanResult) {
        final long currentTimestamp = System.currentTimeMillis();
        // Tags are compared ignoring case, so "12AB" and "12ab" count as the same tag within the
        // window.
        boolean result = !(!TextUtils.isEmpty(lastScanResult) && lastScanResult.equalsIgnoreCase(scanResult) && lastScanTimestamp >= currentTimestamp - CALLBACK_LISTENER_TIMEOUT);

        // No ping reply seen yet means the session is not confirmed as started, so tags are held
        // back.
        if (receivedPingTimestamp == 0) {
            result = false;
        }

        if (result) {
            lastScanResult = scanResult;
            lastScanTimestamp = currentTimestamp;
            return true;
        }

        return false;
    }

    private void clearFailingPingTimestamps() {
        firstFailedPingTimestamp = 0;
        failedPingTimestamp = 0;
    }

    private void clearSucceedingPingTimestamps() {
        firstSuccessfulPingTimestamp = 0;
        successfulPingTimestamp = 0;
    }

    private void clearPingTimestamps() {
        clearSucceedingPingTimestamps();
        receivedPingTimestamp = 0;
    }

    // The failure latch is left as it was; only ScanningStarted clears it.
    private void clearScanAndStatusData() {
        lastScanResult = null;
        lastScanTimestamp = 0;
        lastStatus = null;
        lastStatusTimestamp = 0;
        scanningStartedSinceLastStop = false;
        scanningStoppedSinceLastStart = false;
    }

    // Reports a setup failure status and returns if any step fails; on success it stores the
    // connection and endpoints for send, receive and close, sets both loop flags and starts both
    // threads.
    @Override
    public synchronized void run() {
        if (context == null || usbDevice == null) {
            onStatusChanged(Status.NoContextOrUsbDeviceSpecified);
            return;
        }

        UsbEndpoint usbEndpointIn = null, usbEndpointOut = null;
        UsbInterface usbInterface = null;
        // Stops as soon as one bulk IN and one bulk OUT endpoint are known; usbInterface then
        // holds the interface being scanned at that point, which is the one claimed below.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            usbInterface = usbDevice.getInterface(i);
            if (usbInterface == null) {
                continue;
            }

            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                final UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        usbEndpointIn = endpoint;
                    } else {
                        usbEndpointOut = endpoint;
                    }

                    if (usbEndpointIn != null && usbEndpointOut != null) {
                        break;
                    }
                }
            }

            if (usbEndpointIn != null && usbEndpointOut != null) {
                break;
            }
        }

        if (usbEndpointIn == null || usbEndpointOut == null) {
            onStatusChanged(Status.NoEndpointsFoundOnUsbDevice);
            return;
        }

        final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final UsbDeviceConnection connection = manager.openDevice(usbDevice);
        if (connection == null) {
            onStatusChanged(Status.CouldntOpenUsbDeviceConnection);
            return;
        }

        // force true lets Android detach a kernel driver that holds the interface.
        if (!connection.claimInterface(usbInterface, true)) {
            onStatusChanged(Status.CouldntClaimUsbDeviceInterface);
            return;
        }

        // Sent before the current connection fields are set, so the ping bookkeeping is cleared
        // before either thread can report anything.
        onStatusChanged(Status.ScanningInitializing);
        currentUsbDeviceConnection = connection;
        currentUsbInterface = usbInterface;
        currentUsbEndpointIn = usbEndpointIn;
        currentUsbEndpointOut = usbEndpointOut;

        // Each cycle reports PingSuccessful or PingFailed from the result of sending PING, then
        // waits one second. On leaving the loop it asks the receiving thread to stop, so the
        // receiver is never told to stop before pinging ends on a scheduled stop.
        pingingThread = new Thread(() -> {
            onStatusChanged(Status.PingStarted);
            while (shouldPing && !Thread.interrupted()) {
                if (send(PING) >= 0) {
                    onStatusChanged(Status.PingSuccessful);
                } else {
                    onStatusChanged(Status.PingFailed);
                }

                SystemClock.sleep(1000);
            }

            onStatusChanged(Status.PingStopped);
            scheduleStopReceiving();
        });

        // Reads packets until shouldReceive is cleared or, after an interrupt, until 3000 ms pass
        // with no new tag; then it reports ReceivingStopped and closes the connection.
        receivingThread = new Thread(() -> {
            long tagReceivedTimestamp = 0;
            boolean wasInterrupted = false;

            onStatusChanged(Status.ReceivingStarted);
            while (shouldReceive) {
                // A null packet means the read timed out or failed; the loop still goes on to
                // check for interruption.
                byte[] receivedPacket = receive(36);
                if (receivedPacket != null) {
                    if (receivedPacket[0] == (byte) 0xAB && receivedPacket[1] == (byte) 0xBA && receivedPacket[2] == (byte) 0xCD && receivedPacket[3] == (byte) 0xDC) {
                        // Byte 4 selects the packet kind: 0 is handled as a tag and acknowledged,
                        // 2 as a reply to a ping, and other values are ignored.
                        if (receivedPacket[4] == 0) {
                            // When the ACK cannot be sent, the tag is not reported and the
                            // interrupt check is skipped for this cycle.
                            if (send(ACK) < 0) {
                                continue;
                            }

                            onStatusChanged(Status.ReceivedTag);
                            tagReceivedTimestamp = System.currentTimeMillis();

                            // Tag UID is stored in bytes 8..15 of the packet
                            final byte[] tagUid = new byte[8];
                            System.arraycopy(receivedPacket, 8, tagUid, 0, 8);
                            // The eight UID bytes are read as one big-endian long and printed in
                            // hex without leading zeros, so 00 00 00 00 12 AB 34 CD becomes
                            // "12AB34CD".
                            onScanCompleted(Long.toHexString(ByteBuffer.wrap(tagUid).getLong()).toUpperCase());
                        } else if (receivedPacket[4] == 2) {
                            onStatusChanged(Status.ReceivedPing);
                        }
                    } else {
                        onStatusChanged(Status.ReceivedUnknown);
                    }
                }

                // Thread.interrupted clears the flag, so wasInterrupted latches the interrupt for
                // the rest of the loop.
                if (Thread.interrupted()) {
                    wasInterrupted = true;
                }

                if (!wasInterrupted) {
                    continue;
                }

                // With no tag seen before the interrupt, the drain period is measured from the
                // first cycle after it.
                if (tagReceivedTimestamp == 0) {
                    tagReceivedTimestamp = System.currentTimeMillis();
                }

                // Example: a tag at 9000 and an interrupt at 10000 end the loop on the first cycle
                // after 12000; a later tag pushes the end back.
                if (tagReceivedTimestamp + PING_RECEIVE_TIMEOUT < System.currentTimeMillis()) {
                    break;
                }
            }

            onStatusChanged(Status.ReceivingStopped);
            close();
        });

        shouldPing = true;
        shouldReceive = true;
        pingingThread.start();
        receivingThread.start();
    }

    private int send(byte[] bytes) {
        // Returns the count of bytes sent, or a negative value when the transfer fails or times
        // out.
        return currentUsbDeviceConnection.bulkTransfer(currentUsbEndpointOut, bytes, bytes.length, SEND_TIMEOUT);
    }

    // Returns the whole buffer when the transfer succeeds, however many bytes arrived, so the
    // unfilled tail stays zero; null on failure.
    private byte[] receive(int maxBufferLength) {
        final byte[] result = new byte[maxBufferLength];
        final int returnCode = currentUsbDeviceConnection.bulkTransfer(currentUsbEndpointIn, result, result.length, RECEIVE_TIMEOUT);

        return returnCode >= 0 ? result : null;
    }

    private boolean isPinging() {
        return pingingThread != null && pingingThread.isAlive();
    }

    private boolean isReceiving() {
        return receivingThread != null && receivingThread.isAlive();
    }

    // Only interrupts the pinging thread; its loop checks the flag and ends, which then starts the
    // receiver's drain.
    private void scheduleStopPinging() {
        if (isPinging()) {
            pingingThread.interrupt();
        }
    }

    private void stopPinging() {
        shouldPing = false;
    }

    private void scheduleStopReceiving() {
        if (isReceiving()) {
            receivingThread.interrupt();
        }
    }

    private void stopReceiving() {
        shouldReceive = false;
    }

    // Releases the claimed interface before closing the connection; fullStop and the end of the
    // receiving thread both call this.
    private void close() {
        if (currentUsbDeviceConnection != null) {
            if (currentUsbInterface != null) {
                currentUsbDeviceConnection.releaseInterface(currentUsbInterface);
            }

            currentUsbDeviceConnection.close();
        }
    }

    // Graceful stop: the threads end on their own through the interrupt chain, and callbacks keep
    // flowing unless suppressed.
    protected void scheduleStop(boolean suppressCallbacks) {
        this.suppressCallbacks = suppressCallbacks;
        scheduleStopPinging();
    }

    // Immediate stop: callbacks are suppressed, both loop flags are cleared and the connection is
    // closed at once, without waiting for the threads.
    protected void fullStop() {
        suppressCallbacks = true;
        stopPinging();
        stopReceiving();
        close();
    }

    private void logDebug(Object message) {
        if (message != null) {
            Log.d(getClass().getSimpleName(), message.toString());
        }
    }

    public interface CallbackListener {
        void onStatusChanged(Status status);
        void onScanCompleted(String scanResult);
    }

    // notifyScanningStoppedEvenIfFailureOccurred defaults to false, so a ScanningStopped is
    // dropped after a ScanningFailure since the last start.
    public static class Configuration {
        private boolean notifyScanningStoppedEvenIfFailureOccurred;

        public Configuration setNotifyScanningStoppedEvenIfFailureOccurred(boolean notifyScanningStoppedEvenIfFailureOccurred) {
            this.notifyScanningStoppedEvenIfFailureOccurred = notifyScanningStoppedEvenIfFailureOccurred;
            return this;
        }
    }

    // The first four are setup failures reported from run; Scanning* values are what the listener
    // gets, and the ping and receive values are internal, dropped by shouldNotifyListener, though
    // some are rewritten into Scanning* values first.
    public enum Status {
        NoContextOrUsbDeviceSpecified,
        NoEndpointsFoundOnUsbDevice,
        CouldntOpenUsbDeviceConnection,
        CouldntClaimUsbDeviceInterface,
        ScanningInitializing,
        ScanningStarted,
        ScanningFailure,
        ScanningStopped,
        PingStarted,
        PingSuccessful,
        PingFailed,
        PingStopped,
        ReceivingStarted,
        ReceivedUnknown,
        ReceivedTag,
        ReceivedPing,
        ReceivingStopped
    }
}
