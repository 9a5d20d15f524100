/*
 * Reads 20-byte ASCII tag frames from a serial reader at 9600 baud and passes each decoded tag to
 * a registered listener. init opens the port and installs a data callback. That callback drops the
 * first packet after each open, appends every later packet to a shared byte buffer, and calls
 * processBuffer. processBuffer cuts complete frames out of that stream, turns each into a
 * ModelAFrame, and hands valid ones through innerListener to the listener last stored by
 * setTagListener. research and repeatReply send short ASCII commands and require a successful
 * init. shutdown closes the port and clears per-session state so init can run again.
 */
package com.ralvivan.iot.support.lf.protocol;

import com.ralvivan.function.openapi.unstable.StLf;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device2.ByteUtils;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Transceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModelAReader {

    private static String TAG = "LfModelA134k6900Impl";
    private static final ModelAReader INSTANCE = new ModelAReader();

    private Transceiver port;
    /**
     * True once the first packet after an open has been discarded; shutdown sets it back to false,
     * so every new session skips one packet again.
     */
    private boolean skipFirst = false;
    /**
     * Thread that last delivered serial data; init, research and repeatReply throw when called
     * from it.
     */
    private Thread callbackThread;
    private StLf.TransceiverModelA.TagInfoListener tagListener;
    /**
     * Bytes received but not yet consumed as frames; it may hold a partial frame between callbacks
     * and is touched only by the data callback (through processBuffer) and by init.
     */
    private final List<Byte> buffer = new ArrayList<>();
    private boolean started = false;
    private final StLf.TransceiverModelA.TagInfoListener innerListener = new StLf.TransceiverModelA.TagInfoListener() {
        @Override
        public void onNewTag(StLf.TransceiverModelA.TagInfo tagInfo) {
            // Copying the field to a local means a setTagListener(null) from another thread
            // between the check and the call cannot cause a NullPointerException.
            StLf.TransceiverModelA.TagInfoListener localTagListener = tagListener;
            if (localTagListener != null) {
                localTagListener.onNewTag(tagInfo);
            }
        }
    };

    private ModelAReader() {

    }

    /**
     * @return LfModelA134k6900Impl实例
     */
    public static final ModelAReader getInstance() {
        return INSTANCE;
    }

    /**
     * @return 是否已初始化
     */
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
            // Records ModelA_134k6900 as the module's model; the port name below is read from the
            // same module settings.
            ProductManager.getInstance().getReaderSettings().getRfidModule().setModel(ProductManager.Components.GunModule.GunModel.ModelA_134k6900);
            // 还原回调线程
            callbackThread = null;
            port = Transceiver.openSerialPort(ProductManager.getInstance().getReaderSettings().getRfidModule().getPortName(), 9600);
            port.setDataListener(new Transceiver.DataListener() {
                @Override
                public void write(byte[] data) {

                    // The first packet after each open is discarded whole; skipFirst is reset only
                    // in shutdown.
                    if (!skipFirst) {//丢弃第一包数据
                        skipFirst = true;
                        return;
                    }

                    callbackThread = Thread.currentThread();

                    if (Arrays.binarySearch(data, (byte) 0) >= 0) {
                        GatedLog.error(TAG, "新收到含0的数据：" + ByteUtils.toSpacedHex(data));
                    }

                    // Bytes are appended in arrival order, so a frame split across two packets is
                    // rejoined here before parsing.
                    for (int i = 0; i < data.length; i++) {
                        buffer.add(data[i]);
                    }

                    processBuffer(buffer);
                }

            });

            // Drops bytes left from an earlier session so they cannot be joined with the first
            // frame of this one.
            buffer.clear();
            // 尝试打开串口

            try {
                port.open();
                started = true;

                return true;
            } catch (IOException e) {
                if (GatedLog.isEnabled())
                    e.printStackTrace();
                // After an open failure, shutdown closes the port and releases the module, leaving
                // port null so a later init is accepted.
                shutdown();
                return false;
            }
        }
    }

    /**
     * 解析串口流中的数据
     */
    private void processBuffer(List<Byte> buffer) {
        if (GatedLog.isEnabled()) {
            GatedLog.verbose(TAG, "processMessage:当前待解析的数据为：" + ByteUtils.listToHex(buffer));
        }

        // Each pass drops one byte, removes one 20-byte frame, or returns. For example, with
        // "x$E…#" the 'x' is removed first and the next pass sees the '$'.
        while (!buffer.isEmpty()) {
            // 检查首字节是否为帧头，不是帧头则丢弃
            if (buffer.get(0) != ModelAFrame.START_BYTE) {
                byte b = buffer.remove(0);
                if (GatedLog.isEnabled()) {
                    GatedLog.verbose(TAG, "processMessage:发现一个应是而不是帧头的字节：" + ByteUtils.toSpacedHex(b));
                }
                continue;
            }
            // 现在能确定首字节是帧头

            // 剩余数据小于一帧，不再尝试解析
            if (buffer.size() < ModelAFrame.FRAME_LENGTH) {
                // A '$' followed by fewer than 19 bytes stays in the buffer and is completed by
                // the next packet.
                if (GatedLog.isEnabled()) {
                    GatedLog.verbose(TAG, "processMessage:长度不足，不再尝试解析，当前长度" + buffer.size());
                }
                return;
            }

            //检查第20个字节应为帧尾
            if (buffer.get(ModelAFrame.FRAME_LENGTH - 1) != ModelAFrame.END_BYTE) {
                // When byte 19 is not '#', only the leading '$' is dropped, so a real frame
                // starting later in the buffer can still be found.
                byte b = buffer.remove(0);
                if (GatedLog.isEnabled()) {
                    GatedLog.verbose(TAG, "processMessage:发现一个应是而不是帧尾的字节：" + ByteUtils.toSpacedHex(b));
                }
                continue;
            }

            // 拿到一帧
            List<Byte> subBuffer = buffer.subList(0, ModelAFrame.FRAME_LENGTH);

            byte[] frameBytes = ByteUtils.listToBytes(subBuffer);
            // Clearing the subList view removes those 20 bytes from the shared buffer itself,
            // after they were copied into frameBytes.
            subBuffer.clear();

            if (GatedLog.isEnabled()) {
                GatedLog.verbose(TAG, "processMessage:成帧：" + ByteUtils.toSpacedHex(frameBytes));
            }

            // A frame that fails validation is dropped and parsing continues with the next
            // frame; the bad bytes are already removed.
            final ModelAFrame frame;
            try {
                // new String decodes with the platform default charset; for ASCII bytes each byte
                // becomes one char, so the constructor's indexes match byte positions.
                frame = new ModelAFrame(new String(frameBytes));
            } catch (IllegalArgumentException e) {
                if (GatedLog.isEnabled()) {
                    GatedLog.verbose(TAG, "processMessage:校验失败：" + ByteUtils.toSpacedHex(frameBytes));
                }
                continue;
            }
            innerListener.onNewTag(frame);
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
            skipFirst = false;
        }
        started = false;
    }

    public synchronized void research() {
        if (GatedLog.isEnabled())
            GatedLog.verbose(TAG, "research");
        if (port == null) {
            throw new IllegalStateException("this instance had been inited");
        } else if (Thread.currentThread() == callbackThread) {
            throw new IllegalStateException("Do not call this method in call back thread");
        }

        try {
            // Sends the three ASCII bytes "$R#"; an IOException is printed and not reported to the
            // caller.
            port.transmit("$R#".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void repeatReply() {
        if (GatedLog.isEnabled())
            GatedLog.verbose(TAG, "repeatReply");
        if (port == null) {
            throw new IllegalStateException("this instance had been inited");
        } else if (Thread.currentThread() == callbackThread) {
            throw new IllegalStateException("Do not call this method in call back thread");
        }

        try {
            // Sends the three ASCII bytes "$S#"; as in research, an IOException is only printed.
            port.transmit("$S#".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册标签回调
     *
     * @param tagInfoListener info的回调函数
     */
    public void setTagListener(StLf.TransceiverModelA.TagInfoListener tagInfoListener) {
        if (GatedLog.isEnabled()) {
            GatedLog.verbose(TAG, "setTagListener");
        }
        // Not synchronized; the data callback reads this field through innerListener, which copies
        // it before use.
        this.tagListener = tagInfoListener;
    }


    /**
     * Layout checked by the constructor: '$', one command letter, three decimal country-code
     * digits, twelve decimal UID digits, two hex checksum digits and '#'. Any malformed frame
     * makes the constructor throw IllegalArgumentException.
     */
    public static class ModelAFrame extends StLf.TransceiverModelA.TagInfo {
        private static final int FRAME_LENGTH = 20;
        private static final byte START_BYTE = (byte) "$".charAt(0);
        private static final byte END_BYTE = (byte) "#".charAt(0);
        /**
         * 类型
         */
        private final StLf.TransceiverModelA.TagInfo.TagType tagType;

        /**
         * 国家代码
         */
        private final int countryCodeValue;
        /**
         * 物理别名
         */
        private final long uidValue;

        @Override
        public int countryCode() {
            return countryCodeValue;
        }

        @Override
        public long uid() {
            return uidValue;
        }

        @Override
        public TagType type() {
            return tagType;
        }


        /**
         * 校验
         */
        private ModelAFrame(String str) {
            if (str == null) {
                throw new IllegalArgumentException();
            }

            if (str.length() != FRAME_LENGTH) {
                throw new IllegalArgumentException();
            }

            if (!str.startsWith("$")) {
                throw new IllegalArgumentException();
            }

            if (!str.endsWith("#")) {
                throw new IllegalArgumentException();
            }

            byte sum = 0;
            // XOR of characters 1 through 16, which covers the command, the country code and the
            // UID.
            for (int i = 1; i < 17; i++) {
                sum = (byte) (sum ^ str.charAt(i));
            }

            // The two hex digits are parsed as a short and narrowed to a byte so they compare with
            // the signed sum. For example, "C5" parses to 197, whose byteValue is -59, the same as
            // (byte) 0xC5.
            if (sum != Short.valueOf(str.substring(17, 19), 16).byteValue()) {
                throw new IllegalArgumentException();
            }

            String cmd = str.substring(1, 2);
            String countryCode = str.substring(2, 5);
            String uid = str.substring(5, 17);

            // Command letters other than E and F leave tagType null rather than rejecting the
            // frame.
            if (cmd.equals("E"))
                tagType = StLf.TransceiverModelA.TagInfo.TagType.EMID;
            else if (cmd.equals("F"))
                tagType = StLf.TransceiverModelA.TagInfo.TagType.FDX_B;
            else
                tagType = null;

            // A non-digit in either field throws NumberFormatException, a subclass of
            // IllegalArgumentException, so processBuffer drops such a frame just like a checksum
            // failure.
            countryCodeValue = Integer.valueOf(countryCode);

            uidValue = Long.valueOf(uid);
        }
    }
}
