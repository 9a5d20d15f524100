/*
 * Reads tags from a low-frequency reader module over a serial port and hands each decoded tag to a
 * registered listener. It is a single shared instance: init checks the product and RFID module
 * settings, opens the port and installs a frame handler, and uninit closes the port and releases
 * the module. Each incoming frame is validated, split into ASCII hex fields, and each field is
 * reversed and parsed into a number. The parsed values go into an immutable SmcTagInfo, which also
 * packs them into a single 64-bit value.
 */
package com.ralvivan.iot.support.lf.protocol;

import com.ralvivan.function.openapi.unstable.StLf;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device2.BitUtils;
import com.ralvivan.iot.support.device2.ByteUtils;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Transceiver;
import com.ralvivan.support.util.SerialPortOpener;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmcHrm20Reader {
    private static final String logTag = "LfModelDSmcHrm20Impl";
    private static final SmcHrm20Reader INSTANCE = new SmcHrm20Reader();
    Transceiver port;
    final AtomicBoolean pending = new AtomicBoolean(false);
    /**
     * Stays null until the first frame arrives after init, then holds the thread that delivered
     * it; init and setTagListener compare against it to refuse calls made from inside a callback,
     * and uninit clears it.
     */
    Thread callbackThread;
    private StLf.TransceiverModelD.TagInfoListener tagListener;
    /**
     * Set only after the port opened successfully, so a later init knows to run uninit first.
     */
    private boolean isInited = false;

    private SmcHrm20Reader() {
    }

    public final static SmcHrm20Reader getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true once the port is open and the module model is recorded; returns false without
     * opening anything when the module check below fails, or after cleaning up when opening
     * throws.
     */
    public synchronized boolean init() {
        if (isInited) {
            uninit();
        }
        if (GatedLog.isEnabled()) GatedLog.verbose(logTag, "init");

        if (port != null)
            throw new IllegalStateException("this instance had been inited");

        if (Thread.currentThread() == callbackThread)
            throw new IllegalStateException("Do not call this method in call back thread");

        // On every product except S917V9_GMS, init gives up if the RFID module already lists any
        // device types; S917V9_GMS skips this check.
        if (ProductManager.getInstance().getProduct() != ProductManager.ProductModel.S917V9_GMS) {
            if (ProductManager.getInstance().getReaderSettings().getRfidModule().getDeviceTypes().size() != 0) {
                return false;
            }
        }
        callbackThread = null; // 回调线程先设置为 null
        // 初始化底层接口
        port = Transceiver.openSerialPort(ProductManager.getInstance().getReaderSettings().getRfidModule().getPortName(), 9600, 0x182, SerialPortOpener.TermiosConfigurator.DataBits.CSize8, SerialPortOpener.TermiosConfigurator.Parity.Non, SerialPortOpener.TermiosConfigurator.StopBits.StopBits2);

        // 返回内容处理函数
        port.setDataListener(new Transceiver.DataListener() {
            @Override
            public void write(final byte[] frame) {
                if (callbackThread == null)
                    callbackThread = Thread.currentThread();
                if (GatedLog.isEnabled()) GatedLog.verbose(logTag, ByteUtils.toSpacedHex(frame));
                // A frame is accepted only if it is exactly 30 bytes, starts with 0x02 and ends
                // with 0x03 or 0x07; anything else is rejected by throwing out of write.
                if (null == frame || frame.length != 30) {
                    throw new IllegalArgumentException();
                }
                byte msg = frame[0];
                byte msgEnd = frame[29];
                if (msg != 0x2 || (msgEnd != 0x3 && msgEnd != 0x7)) {
                    throw new IllegalArgumentException();
                }
                byte check = new Callable<Byte>() {
                    @Override
                    public Byte call() throws Exception {
                        return computeChecksum();
                    }

                    // XOR over bytes 1..26
                    public Byte computeChecksum() {
                        // XORs bytes 1 through 26 together, for example 0x31 ^ 0x32 = 0x03; the
                        // anonymous Callable is only a holder and computeChecksum is called
                        // directly.
                        byte remainder = (byte) 0x0;
                        for (int i = 1; i < 27; i++) {
                            remainder = (byte) (remainder ^ frame[i]);
                        }
                        return remainder;
                    }
                }.computeChecksum();
                if (frame[27] != check) {
                    throw new IllegalArgumentException();
                }
                // Byte 28 must be the bitwise complement of the checksum in byte 27, so a checksum
                // of 0x5A requires 0xA5 here.
                if (frame[28] != (byte) ~check) {
                    throw new IllegalArgumentException();
                }

                final byte[] infoOrg;
                final byte[] infoOut;
                // The bounds 1, 11, 15, 16, 17, 21, 27 cut bytes 1 to 26 into consecutive fields
                // of 10, 4, 1, 1, 4 and 6 characters.
                infoOrg = ByteUtils.subBytes(frame, 1, 11);
                infoOut = ByteUtils.subBytes(frame, 11, 15);
                final byte[] DataBlock;
                DataBlock = ByteUtils.subBytes(frame, 15, 16);
                final byte[] animal;
                animal = ByteUtils.subBytes(frame, 16, 17);
                final byte[] infoReserved;
                infoReserved = ByteUtils.subBytes(frame, 17, 21);
                final byte[] infoExpansion;
                infoExpansion = ByteUtils.subBytes(frame, 21, 27);

                // The text is assembled inside toString, so it is built only if the logger turns
                // the object into a string.
                if (GatedLog.isEnabled())
                    GatedLog.verbose(logTag,
                            " infoOrg:"
                            , new Object() {
                                public String toString() {
                                    return new StringBuilder()
                                            .append("  ")
                                            .append("序号" + ":").append(new String(infoOrg))
                                            .append("  ").append("国码:").append(new String(infoOut))
                                            .append("  ").append("DataBlock:").append(new String(DataBlock))
                                            .append("  ")
                                            .append("animal:").append(new String(animal))
                                            .append("  ").append("保留码:").append(new String(infoReserved)
                                            )
                                            .append("  ")
                                            .append("扩充码:").append(new String(infoExpansion))
                                            .toString()
                                            ;
                                }
                            }
                    );

                // Logs each field with its characters reversed, which is the order used to parse
                // it as a number.
                if (GatedLog.isEnabled())
                    GatedLog.verbose(logTag, " infoRead:", new Object() {
                        public String toString() {
                            return new StringBuilder()
                                    .append("  ")
                                    .append("序号" + ":")
                                    .append(reverse(new String(infoOrg)))
                                    .append("  ").append("国码:")
                                    .append(reverse(new String(infoOut)))
                                    .append("  ").append("DataBlock:")
                                    .append(reverse(new String(DataBlock)))
                                    .append("  ")
                                    .append("animal:")
                                    .append(reverse(new String(animal)))
                                    .append("  ")
                                    .append("保留码:")
                                    .append(reverse(new String(infoReserved)))
                                    .append("  ")
                                    .append("扩充码:")
                                    .append(reverse(new String(infoExpansion)))
                                    .toString()
                                    ;
                        }
                    });

                // A field that is not valid hex makes this toString throw NumberFormatException,
                // in the same way as the parsing before onNewTag.
                if (GatedLog.isEnabled())
                    GatedLog.verbose(logTag, " infoInt:",
                            new Object() {
                                public String toString() {
                                    return new StringBuilder()
                                            .append("  ").append("序号:").append(
                                                    Long.valueOf(reverse(new String(infoOrg)), 16))
                                            .append("  ").append("国码:")
                                            .append(Integer.valueOf(reverse(new String(infoOut)), 16))
                                            .append("  ").append("DataBlock:")
                                            .append(Integer.valueOf(reverse(new String(DataBlock)), 16))
                                            .append("  ")
                                            .append("animal:")
                                            .append(Integer.valueOf(reverse(new String(animal)), 16))
                                            .append("  ").append("保留码:")
                                            .append(Integer.valueOf(reverse(new String(infoReserved)), 16))
                                            .append("  ")
                                            .append("扩充码:")
                                            .append(Integer.valueOf(reverse(new String(infoExpansion)), 16))
                                            .toString();


                                }
                            });

                // Reads the field once into a local so the null check and the call use the same
                // listener, even if setTagListener replaces it in between.
                StLf.TransceiverModelD.TagInfoListener tagInfoListener = tagListener;
                if (tagInfoListener != null) {

                    // Each field's characters are reversed and then parsed as hex, so the text
                    // "21" becomes "12", which is 0x12 = 18. The arguments follow the
                    // constructor's order: animal, 保留码, DataBlock, 国码, 序号, 扩充码.
                    tagInfoListener.onNewTag(new SmcTagInfo(
                                    Long.valueOf(reverse(new String(animal)), 16)
                                    ,Long.valueOf(reverse(new String(infoReserved)), 16)
                                    ,Long.valueOf(reverse(new String(DataBlock)), 16)
                                    ,Long.valueOf(reverse(new String(infoOut)), 16)
                                    ,Long.valueOf(reverse(new String(infoOrg)), 16)
                                    ,Long.valueOf(reverse(new String(infoExpansion)), 16)
                            )
                    );
                }
            }
        });

        try {
            port.open();
            // Records the module as ModelD_134kSmcHrm20 only after open succeeds.
            ProductManager.getInstance().getReaderSettings().getRfidModule().setModel(ProductManager.Components.GunModule.GunModel.ModelD_134kSmcHrm20);
            isInited = true;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Closes the port, releases the module and clears the state, so a failed init leaves
            // the object ready for another init.
            uninit();
            return false;
        }
    }

    /**
     * Tears down only when a port exists; on products other than S917V9_GMS the module is also
     * reset after release, and isInited is cleared in every case.
     */
    public synchronized void uninit() {
        if (GatedLog.isEnabled()) GatedLog.verbose(logTag, "uninit");
        if (port != null) {
            port.close();
            ProductManager.getInstance().getReaderSettings().getRfidModule().release();
            if (ProductManager.getInstance().getProduct() != ProductManager.ProductModel.S917V9_GMS) {
                ProductManager.getInstance().getReaderSettings().getRfidModule().reset();
            }
            port = null;
            callbackThread = null;
        }
        isInited = false;
    }

    /**
     * Takes effect for the next frame; passing null stops delivery. Calls from the callback thread
     * are refused.
     */
    public void setTagListener(StLf.TransceiverModelD.TagInfoListener listener) {

        if (GatedLog.isEnabled()) GatedLog.verbose(logTag, "setTagListener");

        if (Thread.currentThread() == callbackThread)
            throw new IllegalStateException("Do not call this method in call back thread");
        tagListener = listener;
    }


    /**
     * Returns the characters in reverse order, for example "12AB" becomes "BA21"; an empty string
     * gives an empty string.
     */
    private static String reverse(String str) {
        int strLen = str.length();
        char[] result = new char[strLen];
        char[] chars = str.toCharArray();
        for (int i = 0; i < strLen; ++i) {
            result[i] = chars[str.length() - 1 - i];
        }
        return new String(result);
    }


    /**
     * Immutable tag value built from the parsed frame fields; 扩充码 is kept in a field but is not
     * part of packedBits.
     */
    public static class SmcTagInfo extends StLf.TransceiverModelD.TagInfo {
        private final long animalBit;
        private final long reservedBit;
        private final long dataBlockBit;
        private final long country;
        private final long serial;
        private final long expansion;
        /**
         * The five fields packed into one long by layout: animal in bit 63, 保留码 in 49–62,
         * DataBlock in 48, 国码 in 38–47 and 序号 in 0–37.
         */
        private final long packedBits;

        // bit positions (from, to) of each field within the first 64 bits of the tag
        private static final BitUtils.BitMapper<TagField> layout =
                BitUtils.<TagField>newMapperBuilder()
                        .addField(TagField.animal, 63, 63)
                        .addField(TagField.保留码, 49, 62)
                        .addField(TagField.DataBlock, 48, 48)
                        .addField(TagField.国码, 38, 47)
                        .addField(TagField.序号, 0, 37)
                        .build();

        private SmcTagInfo(
                final long animalBit,
                final long reservedBit,
                final long dataBlockBit,
                final long country,
                final long serial,
                final long expansion



        ) {
            // The animal and DataBlock flags must be 0 or 1; a negative value also fails, because
            // an arithmetic shift right of a negative number stays non-zero.
            if (animalBit >> 1 != 0)
                throw new IllegalArgumentException();
            if (dataBlockBit >> 1 != 0)
                throw new IllegalArgumentException();
            this.animalBit = animalBit;
            this.reservedBit = reservedBit;
            this.dataBlockBit = dataBlockBit;
            this.country = country;
            this.serial = serial;
            this.expansion = expansion;

            // layout is one static mapper whose value is reset and then filled for each tag, so
            // the lock keeps concurrent constructors from mixing their bits.
            synchronized (layout) {
                layout.withValue(0);//准备组装，先设置为全0
                layout.setBits(TagField.animal, animalBit);
                layout.setBits(TagField.保留码, reservedBit);
                layout.setBits(TagField.DataBlock, dataBlockBit);
                layout.setBits(TagField.国码, country);
                layout.setBits(TagField.序号, serial);
                this.packedBits = layout.getValue();
            }
        }


        @Override
        public int countryCode() {
            // Narrows the long parsed from 国码 to int.
            return (int) country;
        }

        @Override
        public long uid() {
            return serial;
        }

        @Override
        public long getFirst64BitsAsLong() {
            return packedBits;
        }

        @Override
        public boolean animalFlag() {
            return animalBit == 1;
        }
        @Override
        public boolean dataBlockFlag() {
            return dataBlockBit == 1;
        }

        /**
         * The six fields read from a frame; 扩充码 has no position in layout.
         */
        private enum TagField {
            animal, 保留码, DataBlock, 国码, 序号, 扩充码
        }

    }
}
