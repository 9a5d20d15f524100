/*
 * Drives a serial reader at 19200 baud for two protocol variants, B and B2; getInstance fixes the
 * variant once for the shared instance. init installs a data callback that treats a single 0xB1
 * byte as an acknowledgment and any 8-byte packet as a tag frame. Tag frames are parsed by
 * ModelBFrame and delivered to the listener registered for the instance's variant.
 * triggerInventoryOnce sends 0xAA. stopInventory sends 0xBB and blocks up to one second for the
 * acknowledgment, using the ackReceived monitor shared with the callback thread. shutdown closes
 * the port so init can run again.
 */
package com.ralvivan.iot.support.lf.protocol;

import android.os.SystemClock;

import com.ralvivan.function.openapi.unstable.StLf;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device2.ByteUtils;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Transceiver;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class ModelBReader {
    private static String TAG = "LfModelB134k6830Impl";
    Transceiver port;
    private StLf.TransceiverModelB.TagInfoListener tagListener;
    private StLf.TransceiverModelB2.TagInfoListener tagListenerB2;
    /**
     * Set by the callback when 0xB1 arrives; its monitor also pairs stopInventory's wait with the
     * callback's notifyAll.
     */
    final AtomicBoolean ackReceived = new AtomicBoolean(false);
    /**
     * Thread that delivers serial data, stored on its first packet; init and the two inventory
     * commands throw when called from it.
     */
    Thread callbackThread;
    private boolean started = false;
    private final StLf.TransceiverModel model;
    /**
     * GunModel that init writes to the module settings, fixed at construction from model.
     */
    private final ProductManager.Components.GunModule.GunModel chipType;

    private ModelBReader(final StLf.TransceiverModel model) {
        if (model == null) {
            throw new IllegalArgumentException();
        }
        this.model = model;
        // Maps the two supported variants to their GunModel and throws IllegalArgumentException
        // for any other value, so a constructed instance holds one of the two.
        this.chipType = new Callable<ProductManager.Components.GunModule.GunModel>() {
            @Override
            public ProductManager.Components.GunModule.GunModel call() throws Exception {
                return resolveModel();
            }

            public ProductManager.Components.GunModule.GunModel resolveModel() {
                switch (model) {
                    case TransceiverModelB:
                        return ProductManager.Components.GunModule.GunModel.ModelB_134k6830;
                    case TransceiverModelB2:
                        return ProductManager.Components.GunModule.GunModel.ModelB2_134k6830;
                    default:
                        throw new IllegalArgumentException("unsupported lf model on this class ,there must be some bug in sdk");
                }
            }
        }.resolveModel();
    }

    /**
     * The single shared instance; its variant is fixed by the first getInstance call.
     */
    private static ModelBReader INSTANCE;

    public static final ModelBReader getInstance(StLf.TransceiverModel model) {
        if (model == null) {
            throw new IllegalArgumentException("null is not allowed");
        }
        switch (model) {
            case TransceiverModelB:
            case TransceiverModelB2:
                // The first call creates the instance with its variant; a later call for the other
                // variant throws instead of switching. For example, getInstance(TransceiverModelB)
                // followed by getInstance(TransceiverModelB2) throws.
                if (INSTANCE == null) {
                    INSTANCE = new ModelBReader(model);
                }
                if (INSTANCE.model == model) {
                    return INSTANCE;
                } else {
                    throw new IllegalArgumentException("a different model is not allowed, pre model is " + INSTANCE.model + " current model is " + model);
                }
            default:
                throw new IllegalArgumentException("unsupported model " + model);
        }
    }

    public synchronized boolean init() {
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
            ProductManager.getInstance().getReaderSettings().getRfidModule().setModel(chipType);
            // 还原回调线程
            callbackThread = null;

            port = Transceiver.openSerialPort(ProductManager.getInstance().getReaderSettings().getRfidModule().getPortName(), 19200);
            port.setDataListener(new Transceiver.DataListener() {
                @Override
                public void write(byte[] data) {
                    // Stored only once per session; init and shutdown reset it to null.
                    if (callbackThread == null) {
                        callbackThread = Thread.currentThread();
                    }
                    if (data.length == 0) {
                        return;
                    } else {
                        if (GatedLog.isEnabled()) {
                            GatedLog.verbose("LfModelB134K6830Impl", "收到原始信息：" + ByteUtils.toSpacedHex(data));
                        }
                    }
                    // A lone 0xB1 byte is the acknowledgment awaited by stopInventory; the flag is
                    // set inside the monitor so notifyAll wakes that waiter with the new value
                    // visible.
                    if (data.length == 1 && data[0] == (byte) 0xB1) {
                        synchronized (ackReceived) {
                            ackReceived.set(true);
                            ackReceived.notifyAll();
                            return;
                        }
                    }
                    // Packets that are not 8 bytes or that fail the checksum are dropped here.
                    if (data.length != 8) {
                        return;
                    }
                    // parse returns null when the XOR check fails, and the packet is dropped.
                    final ModelBFrame frame = ModelBFrame.parse(model, data);
                    if (frame == null) {
                        return;
                    }
                    // Each frame goes only to the listener for the variant fixed at construction;
                    // the other listener field is not read here.
                    switch (model) {
                        case TransceiverModelB: {
                            StLf.TransceiverModelB.TagInfoListener localTagListener = tagListener;
                            if (localTagListener != null) {
                                // Only a frame that passed length and checksum validation reaches
                                // the listener.
                                localTagListener.onNewTag(frame.asModelB());
                            }
                        }
                        break;
                        case TransceiverModelB2: {
                            StLf.TransceiverModelB2.TagInfoListener localTagListenerB2 = tagListenerB2;
                            if (localTagListenerB2 != null) {
                                localTagListenerB2.onNewTag(frame.asModelB2());
                            }
                        }
                        break;
                        default:
                            throw new IllegalStateException("unknown model :" + model);
                    }
                }
            });

            try {
                port.open();
                started = true;
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                // After an open failure, shutdown closes the port and releases the module, leaving
                // port null so a later init is accepted.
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

    public synchronized void triggerInventoryOnce() {
        if (GatedLog.isEnabled())
            GatedLog.verbose(TAG, "trigInventoryOnce");
        if (port == null) {
            throw new IllegalStateException("this instance has not been inited");
        } else if (Thread.currentThread() == callbackThread) {
            throw new IllegalStateException("Do not call this method in call back thread");
        }
        try {
            if (GatedLog.isEnabled()) {
                GatedLog.verbose("LfModelB134K6830Impl", "transmite");
            }
            // Sends the single byte 0xAA; tags arrive later through the data callback, not as a
            // return value.
            port.transmit(new byte[]{(byte) 0xAA});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized Boolean stopInventory() {
        if (GatedLog.isEnabled())
            GatedLog.verbose(TAG, "stopInventory");
        if (port == null) {
            throw new IllegalStateException("this instance has not been inited");
        } else if (Thread.currentThread() == callbackThread) {
            throw new IllegalStateException("Do not call this method in call back thread");
        }
        // The monitor is held from clearing the flag until wait releases it. The callback's
        // synchronized block therefore cannot set the flag early, so an acknowledgment arriving
        // right after the transmit is not lost.
        synchronized (ackReceived) {
            ackReceived.set(false);
            try {
                port.transmit(new byte[]{(byte) 0xBB});
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Thread.interrupted clears a pending interrupt so it does not end the wait at once;
            // the status is restored before returning.
            boolean interrupted = Thread.interrupted();
            long now = SystemClock.elapsedRealtime();
            final long maxWaitTimeLength = 1000; // 阻塞等待一秒
            long maxWaitTime = now + maxWaitTimeLength;
            long waitTimeLength;
            // The remaining time is recomputed each pass. For example, after an interrupt at 300
            // ms the loop waits the remaining 700 ms; any normal return from wait ends the loop.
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
            // Returns Boolean.TRUE when the acknowledgment came, and null, not false, when the
            // second passed without it.
            if (ackReceived.get()) {
                return true;
            } else {
                return null;
            }
        }
    }

    /**
     * 注册Model B标签回调
     */
    public void setTagListener(StLf.TransceiverModelB.TagInfoListener tagInfoListener) {
        if (GatedLog.isEnabled()) {
            GatedLog.verbose(TAG, "setTagListener");
        }
        this.tagListener = tagInfoListener;
    }

    /**
     * 注册Model B2标签回调
     */
    public void setTagListener(StLf.TransceiverModelB2.TagInfoListener tagInfoListenerB2) {
        if (GatedLog.isEnabled()) {
            GatedLog.verbose(TAG, "setTagListener");
        }
        this.tagListenerB2 = tagInfoListenerB2;
    }

    /**
     * Tag data decoded from one 8-byte packet; asModelB and asModelB2 expose the same values
     * through each variant's TagInfo interface.
     */
    public static class ModelBFrame {
        /**
         * uid
         */
        private final long uid;
        /**
         * 国家码
         */
        private final int countryCode;

        /**
         * @return 返回空表示校验失败
         */
        public static ModelBFrame parse(StLf.TransceiverModel model, byte[] test) {
            if (test == null) {
                throw new IllegalArgumentException();
            }
            // A null or non-8-byte array throws here, while the data callback drops other lengths
            // before calling parse.
            if (test.length != 8) {
                throw new IllegalArgumentException();
            }
            byte sum = 0;
            // XOR of all eight bytes; the packet is accepted only when the result is 0 or 59.
            for (int i = 0; i < 8; i++) {
                sum = (byte) (sum ^ test[i]);
            }
            if (sum == 0 || sum == (byte) 59) {
                // The country code is built from bytes 1 and 0, passed in that order, and the uid
                // from bytes 6, 5, 4, 3, 2; byte 7 enters only the checksum.
                return new ModelBFrame((int) ByteUtils.bigEndianToLong(test[1], test[0]), ByteUtils.bigEndianToLong(test[6], test[5], test[4], test[3], test[2]));

            } else {
                return null;
            }
        }

        private ModelBFrame(int countryCode, long uid) {
            this.countryCode = countryCode;
            this.uid = uid;
        }

        /**
         * @return 国家码
         */
        public int getCountryCode() {
            return countryCode;
        }

        /**
         * @return 标签UID
         */
        public long getUid() {
            return uid;
        }

        public StLf.TransceiverModelB.TagInfo asModelB() {
            // The returned view reads from this frame on every call, so both views of one frame
            // report identical values.
            return new StLf.TransceiverModelB.TagInfo() {
                @Override
                public int countryCode() {
                    return ModelBFrame.this.getCountryCode();
                }

                @Override
                public long uid() {
                    return ModelBFrame.this.getUid();
                }
            };
        }

        public StLf.TransceiverModelB2.TagInfo asModelB2() {
            return new StLf.TransceiverModelB2.TagInfo() {
                @Override
                public int countryCode() {
                    return ModelBFrame.this.getCountryCode();
                }

                @Override
                public long uid() {
                    return ModelBFrame.this.getUid();
                }
            };
        }
    }
}
