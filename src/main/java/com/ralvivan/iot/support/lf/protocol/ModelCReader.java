/*
 * Drives a serial reader at 19200 baud through one shared instance. init installs a data callback:
 * a lone 0xB2 byte is the acknowledgment stopInventory waits for, and every other packet becomes a
 * ModelCTag. Each ModelCTag is passed through innerListener to the listener set with
 * setTagListener. startInventory sends 0xAA. stopInventory sends 0xBB and waits up to one second
 * for the acknowledgment on the ackReceived monitor. shutdown closes the port and releases the
 * module so init can be called again.
 */
package com.ralvivan.iot.support.lf.protocol;

import android.os.SystemClock;

import com.ralvivan.function.openapi.unstable.StLf;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device2.ByteUtils;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Transceiver;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ModelCReader {
    private static String TAG = "LfModelC125k6930Impl";
    private static final ModelCReader INSTANCE = new ModelCReader();

    Transceiver port;
    Thread callbackThread;
    /**
     * Set by the callback when 0xB2 arrives; its monitor pairs stopInventory's wait with the
     * callback's notifyAll.
     */
    final AtomicBoolean ackReceived = new AtomicBoolean(false);
    private boolean started = false;
    private StLf.TransceiverModelC.TagInfoListener tagListener;

    private final StLf.TransceiverModelC.TagInfoListener innerListener = new StLf.TransceiverModelC.TagInfoListener() {
        @Override
        public void onNewTag(StLf.TransceiverModelC.TagInfo tagInfo) {
            // Copying the field to a local means a concurrent setTagListener(null) between the
            // check and the call cannot cause a NullPointerException.
            StLf.TransceiverModelC.TagInfoListener localTagListener = tagListener;
            if (localTagListener != null) {
                localTagListener.onNewTag(tagInfo);
            }
        }
    };

    private ModelCReader() {

    }

    public static final ModelCReader getInstance() {
        return INSTANCE;
    }

    public synchronized boolean init() {
        // A second init on a started reader first shuts it down, so calling init twice restarts
        // the session.
        if (started) {
            shutdown();
        }
        if (GatedLog.isEnabled())
            GatedLog.verbose(TAG, "init");
        if (port != null) {
            throw new IllegalStateException("this instance had been inited");
        } else if (Thread.currentThread() == callbackThread) {
            throw new IllegalStateException("Do not call this method in call back thread");
        } else if (ProductManager.getInstance().getProduct() != ProductManager.ProductModel.S917V9_GMS &&
                ProductManager.getInstance().getReaderSettings().getRfidModule().getDeviceTypes().size() != 0) {
            // Returns false without opening a port when the product is not S917V9_GMS and the
            // module settings already list device types.
            return false;
        } else {
            ProductManager.getInstance().getReaderSettings().getRfidModule().setModel(ProductManager.Components.GunModule.GunModel.ModelC_125k6930);
            // 还原回调线程
            callbackThread = null;

            port = Transceiver.openSerialPort(ProductManager.getInstance().getReaderSettings().getRfidModule().getPortName(), 19200);
            port.setDataListener(new Transceiver.DataListener() {
                @Override
                public void write(byte[] data) {
                    // Stored only once per session; init and shutdown reset it to null, and init,
                    // startInventory and stopInventory throw when called from this thread.
                    if (callbackThread == null)
                        callbackThread = Thread.currentThread();
                    if (data.length == 1 && data[0] == (byte) 0xB2) {
                        // ackited
                        synchronized (ackReceived) {
                            ackReceived.set(true);
                            ackReceived.notifyAll();
                            return;
                        }
                    }
                    // Every non-acknowledgment packet goes straight to ModelCTag. A packet that is
                    // not six bytes makes that constructor throw inside this callback, where
                    // nothing catches it.
                    innerListener.onNewTag(new ModelCTag(data));
                }
            });

            try {
                port.open();
                started = true;
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                shutdown();
                return false;
            }
        }
    }

    public synchronized void shutdown() {
        if (GatedLog.isEnabled())
            GatedLog.verbose(TAG, "uninit");
        // The module is released, and reset except on S917V9_GMS, only when a port is open;
        // started is cleared in every case.
        if (port != null) {
            port.close();
            ProductManager.getInstance().getReaderSettings().getRfidModule().release();
            if (ProductManager.getInstance().getProduct() != ProductManager.ProductModel.S917V9_GMS)
                ProductManager.getInstance().getReaderSettings().getRfidModule().reset();
            port = null;
            callbackThread = null;
        }
        started = false;
    }

    public synchronized void startInventory() {
        if (GatedLog.isEnabled())
            GatedLog.verbose(TAG, "startInvenotory");
        if (port == null) {
            throw new IllegalStateException("this instance has not been inited");
        } else if (Thread.currentThread() == callbackThread) {
            throw new IllegalStateException("Do not call this method in call back thread");
        }
        try {
            // Sends the single byte 0xAA; tags arrive later through the data callback.
            port.transmit(new byte[]{(byte) 0xAA});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized Boolean stopInventory() {
        if (GatedLog.isEnabled())
            GatedLog.verbose(TAG, "stopInvenotory");
        if (port == null) {
            throw new IllegalStateException("this instance has not been inited");
        } else if (Thread.currentThread() == callbackThread) {
            throw new IllegalStateException("Do not call this method in call back thread");
        }
        // The monitor is held from clearing the flag until wait releases it, so an acknowledgment
        // arriving right after the transmit cannot be missed.
        synchronized (ackReceived) {
            ackReceived.set(false);
            try {
                port.transmit(new byte[]{(byte) 0xBB});
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A pending interrupt is cleared so it does not end the wait at once, then restored
            // before returning; the loop waits only the time remaining after an interrupt.
            boolean interrupted = Thread.interrupted();
            long now = SystemClock.elapsedRealtime();
            final long maxWaitTimeLength = 1000; // 阻塞等待一秒
            long maxWaitTime = now + maxWaitTimeLength;
            long waitTimeLength;
            while ((waitTimeLength = maxWaitTime - SystemClock.elapsedRealtime()) > 0) {
                try {
                    ackReceived.wait(waitTimeLength);
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            // Returns Boolean.TRUE on acknowledgment and null, not false, after one second without
            // it.
            if (ackReceived.get()) {
                return true;
            } else {
                return null;
            }
        }
    }

    /**
     * 注册Model C标签回调
     */
    public void setTagListener(StLf.TransceiverModelC.TagInfoListener tagInfoListener) {
        if (GatedLog.isEnabled()) {
            GatedLog.verbose(TAG, "setTagListener");
        }
        this.tagListener = tagInfoListener;
    }

    public static class ModelCTag extends StLf.TransceiverModelC.TagInfo {
        private final long uid;

        private ModelCTag(byte[] test) {
            if (test == null) {
                throw new IllegalArgumentException();
            }
            if (test.length != 6) {
                throw new IllegalArgumentException();
            }
            // The uid is built from bytes 0 through 4 in that order; byte 5 is not read.
            uid = ByteUtils.bigEndianToLong(test[0], test[1], test[2], test[3], test[4]);
        }

        @Override
        public long uid() {
            return uid;
        }
    }
}
