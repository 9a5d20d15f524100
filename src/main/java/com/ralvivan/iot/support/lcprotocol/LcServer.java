/*
 * Wraps byte payloads in frames for local-socket services whose path is a fixed prefix plus a
 * service name, and splits incoming bytes back into payloads. LcConnection drives one LocalClient,
 * and MultiChannelClient drives one LocalServer whose peers are addressed by integer channel. Both
 * encode outgoing data with Packet.encode. Incoming bytes are appended to a buffer that persists
 * across callbacks: one per connection, or one per channel. Packet.parseAll then removes the
 * complete frames it can, and the user's listener receives only payloads. Partial frames stay
 * buffered until later data completes them, and junk before a header is discarded.
 */
package com.ralvivan.iot.support.lcprotocol;

import com.ralvivan.iot.support.device2.ByteUtils;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.lcprotocol.LocalSocketUtil.LocalClient;
import com.ralvivan.iot.support.lcprotocol.LocalSocketUtil.LocalClient.ClientListener;
import com.ralvivan.iot.support.lcprotocol.LocalSocketUtil.LocalServer;
import com.ralvivan.iot.support.lcprotocol.LocalSocketUtil.LocalServer.ServerListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Only a namespace for the two endpoint types and the shared framing helpers; it holds no state of
 * its own.
 */
class LcServer {

    /**
     * Every outgoing payload becomes a Normal-type frame, which is also the only type the receive
     * side hands to listeners.
     */
    private static final Packet toPacket(byte[] payload) {
        return new Packet(Packet.PacketType.Normal.getCode(), payload);
    }

    /**
     * Both endpoint types build their path this way, so an LcConnection and a MultiChannelClient
     * given the same service name use the same path.
     */
    private static final String servicePath(String serviceName) {
        return "com.ralvivan.lc.services." + serviceName;
    }





    public static final class LcConnection {
        private final LocalClient connection;

        /**
         * Rejects null arguments before construction; the package-private constructor repeats the
         * checks for callers inside the package.
         */
        public final static LcConnection create(
                String serviceName,
                ClientListener listener) {
            if (serviceName == null)
                throw new IllegalArgumentException();
            if (listener == null)
                throw new IllegalArgumentException();
            return new LcConnection(serviceName, listener);
        }

        LcConnection(
                String serviceName,
                ClientListener listener) {
            if (serviceName == null)
                throw new IllegalArgumentException();
            if (listener == null)
                throw new IllegalArgumentException();
            connection = new LocalClient(
                    servicePath(serviceName),
                    new ClientListener() {
                        // Bytes of a partial frame stay here between onData calls, because
                        // parseAll trims only what it consumes.
                        ArrayList<Byte> buffer = new ArrayList<>();

                        @Override
                        public void onData(byte[] data) {
                            buffer.addAll(ByteUtils.toList(data));
                            List<Packet> messages = new ArrayList<>();
                            // Every complete Normal frame is removed from the front of buffer. For
                            // example, two frames arriving in one chunk give two listener calls in
                            // order, while half a frame gives none until the rest arrives.
                            Packet.parseAll(buffer, messages);
                            for (int i = 0; i < messages.size(); i++) {
                                listener.onData(messages.get(i).payload);
                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                            listener.onError(exception);
                        }
                    });
        }

        public final synchronized void open() throws IOException {
            connection.connect();
        }

        /**
         * 是否链接这本Service
         */
        public synchronized boolean isConnected() {
            return !connection.isStopped();
        }

        /**
         * 目标Service是否活跃
         */
        public boolean isActive() {
            return connection.isGuardHeld();
        }

        /**
         * Each call sends one complete frame (header, type, length, payload, checksum, trailer),
         * so the receiver can separate it from neighbouring sends.
         */
        public final synchronized void send(byte[] data) throws IOException {
            connection.send(toPacket(data).encode());
        }

        public final synchronized void close() {
            connection.close();
        }

        protected final boolean isRunning() {
            return connection.isRunning();
        }
    }
















    public final static class MultiChannelClient {
        private final static String TAG = "LcServerAbstract";
        /**
         * One reassembly buffer per channel id, created lazily and kept across reads, so a frame
         * split over several reads on a channel is still joined.
         */
        private final HashMap<Integer, ArrayList<Byte>> buffers = new HashMap<>();

        /**
         * Synchronized so two threads asking for a new channel at once get the same list rather
         * than each storing its own.
         */
        private synchronized List<Byte> bufferFor(int channel) {
            ArrayList<Byte> list = buffers.get(channel);
            if (list == null) {
                list = new ArrayList<>();
                buffers.put(channel, list);
            }
            return list;
        }

        /**
         * Adapter given to the LocalServer: connection events pass straight to the user's
         * listener, and data is unframed first. It reads the listener field only when a callback
         * runs, so being created before the constructor assigns that field does no harm.
         */
        private ServerListener internalListener = new ServerListener() {
            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }

            @Override
            public void onClientConnected(int channel) {
                listener.onClientConnected(channel);
            }

            @Override
            public void onClientDisconnected(int channel) {
                listener.onClientDisconnected(channel);
            }

            @Override
            public void onDataReceived(int channel, byte[] data) {
                if (GatedLog.isEnabled()) {
                    GatedLog.verbose(TAG, "读到一些数：" + ByteUtils.toSpacedHex(data));
                }
                List<Packet> messages = new ArrayList<>();
                // New bytes go to the end of this channel's buffer and parsing runs on that same
                // list, so leftovers from an earlier read on the channel are completed while other
                // channels are untouched.
                bufferFor(channel).addAll(ByteUtils.toList(data));
                Packet.parseAll(bufferFor(channel), messages);
                for (int i = 0; i < messages.size(); i++) {
                    listener.onDataReceived(channel, messages.get(i).payload);
                }
            }
        };

        public final static MultiChannelClient create(String serviceName, ServerListener listener) {
            if (serviceName == null)
                throw new IllegalArgumentException();
            if (listener == null)
                throw new IllegalArgumentException();
            return new MultiChannelClient(serviceName, listener);
        }

        private LocalServer transport;
        private ServerListener listener;

        MultiChannelClient(String serviceName, ServerListener listener) {
            if (serviceName == null)
                throw new IllegalArgumentException();
            if (listener == null)
                throw new IllegalArgumentException();
            // Set before the LocalServer is built, so the field internalListener forwards to is
            // assigned before the transport that calls it exists.
            this.listener = listener;
            transport = new LocalServer(
                    servicePath(serviceName),
                    10,
                    internalListener);
        }

        /**
         * Looks up the stream the transport registered for this id and writes one encoded frame to
         * it; an id with no stream throws IllegalStateException instead of silently sending
         * nothing.
         */
        public final synchronized void sendOnChannel(
                int id,
                byte[] data) throws IOException {
            OutputStream ops = transport.registry.getOutputStream(id);
            if (ops != null) {
                ops.write(toPacket(data).encode());
            } else {
                throw new IllegalStateException();
            }
        }

        public final synchronized void open() throws IOException {
            transport.start();
        }

        public int[] getChannels() {
            return transport.getClientIds();
        }

        /**
         * 是否已经连接这本Service
         */
        public synchronized boolean isOpen() {
            return !transport.isStopped();
        }

        /**
         * 目标Service是否活跃
         */
        public final synchronized boolean isReady() {
            return transport.isAcceptingThreadAlive();
        }

        public final synchronized boolean isClosed() {
            return !transport.isRunning();
        }

        public final synchronized void close() {
            transport.stop();
        }
    }













    /**
     * Frame layout: 8-byte header, 4-byte little-endian type, 4-byte little-endian payload length,
     * payload, 2-byte checksum, 8-byte trailer. encode always writes the checksum, while parseOne
     * also accepts frames without it.
     */
    private static class Packet {
        public enum PacketType {
            Normal(0x00),
            Unknown(-1);
            private final int code;

            private PacketType(int code) {
                this.code = code;
            }

            public final int getCode() {
                return this.code;
            }

            /**
             * Linear search over the constants; any unmatched code falls back to Unknown, so
             * decoding never fails on an unexpected type.
             */
            public static PacketType fromCode(int code) {
                for (PacketType t : PacketType.values()) {
                    if (code == t.getCode())
                        return t;
                }
                return PacketType.Unknown;
            }
        }

        private static final byte header[] = {0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F, ((byte) 0xFF)};
        /**
         * Only its length is used, standing for the 4-byte type field when offsets are computed.
         */
        private static final byte reserved[] = {0x00, 0x00, 0x00, 0x00};
        private static final byte trailer[] = {((byte) 0xFF), 0x7F, 0x3F, 0x1F, 0x0F, 0x07, 0x03, 0x01};

        /**
         * Repeats while parseOne delivers a packet. It stops at an incomplete frame, at a buffer
         * with no header, or after consuming a frame whose type is not Normal.
         */
        public final static void parseAll(List<Byte> buffer, List<Packet> packets) {
            while (parseOne(buffer, packets)) ;
        }

        // frame: header, type, length, payload, optional 2-byte checksum, trailer
        static final boolean parseOne(List<Byte> buffer, List<Packet> packets) {
            // Each pass re-reads the whole buffer. Every continue A follows removal of a rejected
            // frame's first byte, so the next search starts one byte later.
            A:
            while (true) {
                byte[] bytes = ByteUtils.listToBytes(buffer);
                int index = ByteUtils.indexOf(bytes, header);
                if (index < 0)
                    return false;
                // Bytes before the first header can't belong to a frame and are dropped, so the
                // offsets below count from the header.
                if (index != 0) {
                    buffer.subList(0, index).clear();
                    bytes = ByteUtils.listToBytes(buffer);
                }
                // Header, type and length need 16 bytes. With only 12 buffered, the method waits
                // for more data and keeps what it has.
                if (bytes.length < header.length + reserved.length + 4)
                    return false;
                int p = header.length;
                int type = bytesToInt(new byte[]{bytes[p], bytes[p + 1], bytes[p + 2], bytes[p + 3]});
                p += 4;
                int length = bytesToInt(new byte[]{bytes[p], bytes[p + 1], bytes[p + 2], bytes[p + 3]});
                // A negative length marks a false header; for example, four 0xFF length bytes
                // decode to -1. So does a length large enough to overflow the frame end, since the
                // limit is Integer.MAX_VALUE minus the 26 fixed bytes.
                if (length < 0 || length > Integer.MAX_VALUE - (header.length + reserved.length + 4 + trailer.length + 2)) {
                    buffer.remove(0);
                    continue A;
                }
                // p now points just past the payload: with length 3 it is 19, so 27 bytes are
                // needed without a checksum and 29 with one.
                p = header.length + reserved.length + 4 + length;
                if (bytes.length < p + trailer.length)
                    return false;
                byte[] payload = ByteUtils.listToBytes(buffer.subList(header.length + reserved.length + 4, p));

                int tail_pos = p;
                byte[] tail = ByteUtils.subBytes(bytes, tail_pos, tail_pos + trailer.length);

                // Looks for the first 6 trailer bytes within the 8 bytes after the payload. Offset
                // 0 means the trailer follows the payload directly, offset 2 means two checksum
                // bytes sit between them, and any other result rejects the frame.
                index = ByteUtils.indexOf(tail, ByteUtils.subBytes(trailer, 0, 6));
                int consumed = p + trailer.length;

                switch (index) {
                    // Frame without checksum: only the 6 searched trailer bytes are compared
                    // before it is accepted.
                    case 0:
                        break;
                    case 2:
                        // The trailer ends two bytes later here, so the length guard grows; with
                        // length 3 it now needs 29 bytes.
                        if (bytes.length < p + trailer.length + 2)
                            return false;
                        byte[] packetCheckSum = checksum(payload);
                        byte[] checkSum = ByteUtils.subBytes(buffer, p, p + 2);
                        // The checksum is recomputed from the received payload with the same
                        // checksum() used by encode().
                        if (!ByteUtils.contentEquals(packetCheckSum, checkSum)) {
                            buffer.remove(0);
                            continue A;
                        }
                        tail_pos = p + 2;
                        tail = ByteUtils.subBytes(bytes, tail_pos, tail_pos + trailer.length);
                        // With a checksum present, the full 8-byte trailer is compared at its
                        // shifted position.
                        if (!ByteUtils.contentEquals(tail, trailer)) {
                            buffer.remove(0);
                            continue A;
                        }
                        consumed += 2;
                        break;
                    default:
                        buffer.remove(0);
                        continue A;
                }

                // Removes the whole frame, checksum included when present, so the next call starts
                // at the following frame.
                buffer.subList(0, consumed).clear();

                // A frame of another type is consumed above but yields no packet and returns
                // false, ending the current parseAll.
                if (type == PacketType.Normal.getCode()) {
                    packets.add(new Packet(type, payload));
                    return true;
                }

                return false;
            }
        }

        /**
         * Little-endian: 300 becomes {0x2C, 0x01, 0x00, 0x00}.
         */
        static final byte[] intToBytes(int value) {
            byte[] src = new byte[4];
            src[0] = (byte) (value >> 0);
            src[1] = (byte) (value >> 8);
            src[2] = (byte) (value >> 16);
            src[3] = (byte) (value >> 24);
            return src;
        }

        /**
         * Reverses intToBytes. The masks cut the sign extension that shifting a negative byte
         * brings in, so {0x2C, 0x01, 0x00, 0x00} gives 300, while a top byte of 0x80 or more gives
         * a negative int.
         */
        static final int bytesToInt(byte... bytes) {
            int iOutcome = 0;
            iOutcome |= (bytes[0] & 0xFF);
            iOutcome |= ((int) bytes[1] << 8) & 0xFFFF;
            iOutcome |= ((int) bytes[2] << 16) & 0xFFFFFF;
            iOutcome |= ((int) bytes[3] << 24) & 0xFFFFFFFF;
            return iOutcome;
        }


        /**
         * Writes the arrays back to back in argument order and returns null if the stream reports
         * an IOException.
         */
        static byte[] concat(byte[]... datas) {
            ByteArrayOutputStream writer = new ByteArrayOutputStream();
            try {
                for (int i = 0; i < datas.length; i++) {
                    writer.write(datas[i]);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return writer.toByteArray();
        }

        /**
         * Field order must match the offsets parseOne reads; the length field counts only the
         * payload, not the checksum or fixed parts.
         */
        public byte[] encode() {
            return concat(header, intToBytes(type.getCode()), intToBytes(payload.length), payload, checksum(payload), trailer);
        }

        private final PacketType type;
        private final byte[] payload;

        /**
         * An unrecognised type code is stored as Unknown; the payload is cloned, so later changes
         * to the caller's array don't alter the frame.
         */
        private Packet(int type, byte[] payload) {
            this.type = PacketType.fromCode(type);
            this.payload = payload.clone();
        }

        /**
         * Takes a 2-byte value from ByteUtils.hash of the payload, filling the 2-byte slot
         * parseOne expects between payload and trailer.
         */
        public static byte[] checksum(byte[] data) {
            return ByteUtils.longToBytes(ByteUtils.hash(data), 2);
        }
    }





}
