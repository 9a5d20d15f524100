package pl.ralririo.pgo.rfid2;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The USB RFID reader at the far end of a UsbDeviceConnection (a shadow: Robolectric's own only
 * records what is written). It answers each ping (frame byte 4 = 0x82) with a ping reply (byte 4
 * = 2) and, once a tag is held to it, sends the tag (byte 4 = 0, uid in bytes 8..15) until the
 * host acknowledges it (byte 4 = 0x80). A read with nothing to send times out after 20 ms.
 */
@Implements(UsbDeviceConnection.class)
public class FakeUsbRfidReader {
    /**
     * State is static, shared by every shadowed connection and reached through the static methods.
     * It outlives each test, so reset must be called between tests.
     */
    private static final BlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    /**
     * volatile because the test thread sets and clears it while the reading thread polls it.
     */
    private static volatile Long heldTag;

    /** A reader with one interface holding a bulk IN and a bulk OUT endpoint. */
    public static UsbDevice device(int vendorId, int productId) throws ClassNotFoundException {
        // Endpoint 0x81 has the direction bit set, so it is bulk IN. 0x01 is bulk OUT. Both take
        // 64-byte packets.
        UsbInterface usbInterface = new UsbInterface(0, 0, "rfid", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "rfid", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // IUsbSerialReader is a hidden interface, so it is loaded by name and proxied, with every
        // call returning null.
        Class<?> serialReader = Class.forName("android.hardware.usb.IUsbSerialReader");
        Object noSerial = Proxy.newProxyInstance(serialReader.getClassLoader(), new Class<?>[]{serialReader}, (p, m, a) -> null);
        // UsbDevice has no public constructor. The argument types must match the hidden one
        // exactly or the reflective call fails.
        return ReflectionHelpers.callConstructor(UsbDevice.class, ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, vendorId), ClassParameter.from(int.class, productId),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "reader"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                ClassParameter.from(serialReader, noSerial), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
    }

    public static void reset() {
        toHost.clear();
        heldTag = null;
    }

    public static void hold(long uid) {
        heldTag = uid;
    }

    /**
     * Frames are 36 bytes: a fixed four-byte header, the kind at byte 4 and the uid big-endian in
     * bytes 8..15. Every other byte is zero. For example, uid 1 puts 1 in byte 15.
     */
    private static byte[] frame(int kind, long uid) {
        byte[] frame = new byte[36];
        frame[0] = (byte) 0xAB;
        frame[1] = (byte) 0xBA;
        frame[2] = (byte) 0xCD;
        frame[3] = (byte) 0xDC;
        frame[4] = (byte) kind;
        ByteBuffer.wrap(frame, 8, 8).putLong(uid);
        return frame;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // Host writes are consumed here and always report the full length as sent.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (buffer[4] == (byte) 0x82) {
                // After queuing the reply, the loop waits at most 100 × 5 ms = 500 ms for the host
                // to take it, then returns anyway.
                toHost.add(frame(2, 0));
                // the reply is read before the next ping goes out, as on the wire
                for (int i = 0; i < 100 && !toHost.isEmpty() && !Thread.currentThread().isInterrupted(); i++) {
                    LockSupport.parkNanos(5_000_000);
                }
            } else if (buffer[4] == (byte) 0x80) {
                // An acknowledgement drops the tag, so later reads fall back to the queue.
                heldTag = null;
            }
            return length;
        }
        // The volatile field is read once, so the null check and the frame use the same tag.
        Long tag = heldTag;
        // A held tag wins over queued ping replies and is sent on every read until acknowledged.
        byte[] frame = tag != null ? frame(0, tag) : null;
        try {
            if (frame == null) frame = toHost.poll(20, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // a transfer is not cut short; the caller still sees that it was asked to stop
            Thread.currentThread().interrupt();
        }
        // -1 is what bulkTransfer returns on failure, here a read with nothing to send.
        if (frame == null) return -1;
        // The frame is cut to the caller's length. A 32-byte read gets the first 32 of the 36
        // bytes.
        System.arraycopy(frame, 0, buffer, 0, Math.min(length, frame.length));
        return Math.min(length, frame.length);
    }
}
