/*
 * Runs request/reply calls over local socket links, with a single-connection client
 * (QueueRpcTransport) and a multi-client endpoint (QueueRpcChannel). Each message is a 28-byte
 * big-endian header followed by a Parcel-marshalled byte array and a raw trailer. To call, an
 * endpoint takes a fresh request id and registers a blocking queue under its ids in a pending map
 * guarded by that map's own lock. It then sends a Cmd and blocks on the queue until the listener
 * thread parses the matching Reply and adds its body. Incoming Cmds run on a cached thread pool;
 * the user callback's result or exception is marshalled and sent back as a Reply through a
 * Responder.
 */
package com.ralvivan.iot.support.lcprotocol;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.RemoteException;

import com.ralvivan.iot.support.device2.ByteUtils;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.lcprotocol.LcServer.LcConnection;
import com.ralvivan.iot.support.lcprotocol.LcServer.MultiChannelClient;
import com.ralvivan.iot.support.lcprotocol.LocalSocketUtil.LocalClient.ClientListener;
import com.ralvivan.iot.support.lcprotocol.LocalSocketUtil.LocalServer.ServerListener;
import com.ralvivan.iot.support.lcprotocol.RpcProtocol.RpcMessage.Kind;
import com.ralvivan.iot.support.lcprotocol.RpcProtocol.RpcMessage.Layer;
import com.ralvivan.iot.support.lcprotocol.RpcProtocol.RpcMessage.Origin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds only nested types; the public entry points are RpcTransport.create and RpcChannel.create.
 */
public class RpcProtocol {
    /**
     * Tag passed to GatedLog when marshalException has to fall back to a plain message.
     */
    private static final String LOG_TAG="LpcSenterLcCs";
    /**
     * Client side of one connection; create always returns the queue-based implementation.
     */
    public static abstract class RpcTransport {
        /**
         * onCall runs on a worker thread for each incoming Cmd; its return value becomes the Reply
         * body, and anything it throws is sent back as a marshalled exception. onError is
         * forwarded from the connection listener.
         */
        public abstract static class TransportCallback {
            public abstract void onError();
            public abstract byte[] onCall(int channelId, byte[] payload);
        }
        /**
         * Rejects a null address or callback with IllegalArgumentException before any connection
         * object is built.
         */
        public static RpcTransport create(String address, TransportCallback callback) {
            if(address == null) {
                throw new IllegalArgumentException();
            }
            if(callback == null) {
                throw new IllegalArgumentException();
            }
            return new QueueRpcTransport(address, callback);
        }
        /**
         * Repeats the null checks so a subclass built directly, not through create, also rejects
         * null arguments.
         */
        RpcTransport(String address, TransportCallback callback) {
            if(address == null) {
                throw new IllegalArgumentException();
            }
            if(callback == null) {
                throw new IllegalArgumentException();
            }
        }
        public abstract boolean isOpen();
        /**
         * In QueueRpcTransport the timeout is in milliseconds, a reply carrying an exception
         * surfaces as RemoteException, and no reply in time gives TimeoutException.
         */
        public abstract byte[] call(int channelId, byte[] payload, int timeout) throws IOException, InterruptedException, TimeoutException, RemoteException;
        public abstract boolean isConnected();
        public abstract boolean connect();
        public abstract boolean isActive();
        public abstract void close();
    }
    /**
     * Multi-client counterpart: channel picks which connected client of the link a message goes
     * to, while channelId is carried inside the message header and passed on to the callback.
     */
    public abstract static class RpcChannel {
        /**
         * onOpen and onClose are fired as clients connect and disconnect; onRequest receives the
         * link channel and the header channel id, and its return value becomes the Reply body.
         */
        public abstract static class ChannelCallback {
            public abstract void onOpen(int channel);
            public abstract byte[] onRequest(int channel, int channelId, byte[] payload);
            public abstract void onClose(int channel);
        }
        public static RpcChannel create(String address, ChannelCallback callback) {
            if(address == null) {
                throw new IllegalArgumentException();
            }
            if(callback == null) {
                throw new IllegalArgumentException();
            }
            return new QueueRpcChannel(address, callback);
        }
        /**
         * Same null checks as create, so direct subclass construction is covered too.
         */
        RpcChannel(String address, ChannelCallback callback) {
            if(address == null) {
                throw new IllegalArgumentException();
            }
            if(callback == null) {
                throw new IllegalArgumentException();
            }
        }
        public abstract void start() throws IOException;
        public abstract byte[] call(int channel, int channelId, byte[] payload, int timeout) throws RemoteException, InterruptedException, IOException, TimeoutException;
        public abstract boolean isConnected();
        public abstract boolean isRunning();
        public abstract int[] getChannelIds();
        public abstract void close();
    }
    /**
     * One wire frame; the constructor stores the given arrays as is, so the message shares them
     * with the caller.
     */
    static final class RpcMessage {
        /**
         * Ordinals of these enums are the values written to and checked on the wire, so reordering
         * or inserting constants changes the protocol.
         */
        public static enum Layer {
            Base
        }
        public static enum Origin {
            Frame, User
        }
        public static enum Kind {
            Cmd, Reply
        }
        final Layer layer;
        final Origin origin;
        final Kind kind;
        final int channelId;
        final long requestId;
        final byte[] payload;
        /**
         * Raw bytes after the payload section; both endpoints here always send an empty trailer.
         */
        final byte[] trailer;
        RpcMessage(Layer layer, Origin origin, Kind kind, int channelId, long requestId, byte[] body, byte[] trailer) {
            this.layer = layer;
            this.origin = origin;
            this.kind = kind;
            this.channelId = channelId;
            this.requestId = requestId;
            this.payload = body;
            this.trailer = trailer;
        }
        /**
         * Decodes a frame built by toBytes. Example: a 40-byte frame whose length field is 12
         * takes bytes 28 to 40 as the marshalled payload and leaves an empty trailer; a length
         * field of 13 exceeds the 12 remaining bytes and is rejected.
         */
        public static final RpcMessage parse(byte[] bytes) {
            if(bytes == null) {
                throw new IllegalArgumentException();
            }
            // 8 + 8 + 4 + 8 is the 28-byte header, so shorter input cannot hold all header fields.
            if(bytes.length < 8 + 8 + 4 + 8) {
                throw new IllegalArgumentException();
            }
            // header: layer, origin, kind and channel id (4 bytes each), request id (8 bytes), payload length (4 bytes)
            byte[] layerBytes = ByteUtils.subBytes(bytes, 0, 4);
            byte[] originBytes = ByteUtils.subBytes(bytes, 4, 8);
            byte[] channelKindBytes = ByteUtils.subBytes(bytes, 8, 12);
            byte[] channelIdBytes = ByteUtils.subBytes(bytes, 12, 16);
            byte[] requestIdBytes = ByteUtils.subBytes(bytes, 16, 24);
            byte[] lengthBytes = ByteUtils.subBytes(bytes, 24, 28);
            int layerId = ByteUtils.bigEndianToInt(layerBytes);
            int originId = ByteUtils.bigEndianToInt(originBytes);
            int channelKindId = ByteUtils.bigEndianToInt(channelKindBytes);
            int channelId = ByteUtils.bigEndianToInt(channelIdBytes);
            long requestId = ByteUtils.bigEndianToLong(requestIdBytes);
            int length = ByteUtils.bigEndianToInt(lengthBytes);
            // Keeps the payload slice inside the array; a negative value comes from a length field
            // with its top bit set.
            if(length < 0 || length > bytes.length - 28) {
                throw new IllegalArgumentException();
            }
            // Ids are range-checked before indexing values(), so an unknown id gives
            // IllegalArgumentException instead of ArrayIndexOutOfBoundsException.
            if(layerId < 0 || layerId >= Layer.values().length) {
                throw new IllegalArgumentException();
            }
            if(originId < 0 || originId >= Origin.values().length) {
                throw new IllegalArgumentException();
            }
            if(channelKindId < 0 || channelKindId >= Kind.values().length) {
                throw new IllegalArgumentException();
            }
            // The payload section is itself a marshalled Parcel holding one byte array, written by
            // toBytes or by RpcReply, so it is unmarshalled and read back rather than used raw.
            byte[] tempPayload = ByteUtils.subBytes(bytes, 28, 28 + length);
            byte[] payload = null;
            {
                Parcel data = Parcel.obtain();
                try {
                    data.unmarshall(tempPayload, 0, tempPayload.length);
                    // Rewinds to the start so createByteArray reads from the first byte of the
                    // unmarshalled data.
                    data.setDataPosition(0);
                    payload = data.createByteArray();
                    if(payload != null) {
                        // Copies the array so the message keeps its own storage, independent of
                        // the parcel recycled below.
                        payload = payload.clone();
                    }
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when unmarshalling
                    // throws.
                    data.recycle();
                }
            }
            byte[] trailer = ByteUtils.subBytes(bytes, 28 + length, bytes.length);
            Layer layer = Layer.values()[layerId];
            Origin origin = Origin.values()[originId];
            Kind kind = Kind.values()[channelKindId];
            return new RpcMessage(layer, origin, kind, channelId, requestId, payload, trailer);
        }
        public static final RpcMessage create(Layer layer, Origin origin, Kind kind, int channelId, long requestId, byte[] body, byte[] trailer) {
            return new RpcMessage(layer, origin, kind, channelId, requestId, body, trailer);
        }
        /**
         * The length field holds the size of the marshalled parcel, not of the raw array. Example:
         * Base, User, Cmd, channel 7, request 3 give header ints 0, 1, 0, 7, then the 8-byte value
         * 3, then that size. A null payload is written by Parcel as a null-array marker and parses
         * back as null.
         */
        public byte[] toBytes() {
            byte[] payload = null;
            {
                Parcel data = Parcel.obtain();
                try {
                    data.writeByteArray(this.payload);
                    payload = data.marshall();
                } finally {
                    data.recycle();
                }
            }
            return ByteUtils
                    .newBuilder()
                    .append(ByteUtils.longToBytesBigEndian(layer.ordinal(), 4))
                    .append(ByteUtils.longToBytesBigEndian(origin.ordinal(), 4))
                    .append(ByteUtils.longToBytesBigEndian(kind.ordinal(), 4))
                    .append(ByteUtils.longToBytesBigEndian(channelId, 4))
                    .append(ByteUtils.longToBytesBigEndian(requestId, 8))
                    .append(ByteUtils.longToBytesBigEndian(payload.length, 4))
                    .append(payload)
                    .append(trailer)
                    .toByteArray();
        }
    }
    /**
     * Ties a received Cmd to the Responder that sends its answer. Reply bodies use the Parcel
     * reply layout, an exception header and then a byte array, which call reads with readException
     * and createByteArray.
     */
    static final class RpcReply {
        private final Responder responder;
        private final RpcProtocol.RpcMessage message;

        public RpcReply(Responder responder, RpcProtocol.RpcMessage message) {
            super();
            this.responder = responder;
            this.message = message;
        }
        public RpcMessage getMessage() {
            return message;
        }
        /**
         * writeNoException goes first so the caller's readException finds no error and moves on to
         * the result array.
         */
        public void sendResult(byte[] bytes) {
            final byte[] replyPayload;
            {
                Parcel reply = Parcel.obtain();
                reply.writeNoException();
                reply.writeByteArray(bytes);
                replyPayload = reply.marshall();
                reply.recycle();
            }
            // The Responder wraps these bytes in a Reply echoing this message's layer, origin,
            // channel id and request id.
            responder.respond(this, replyPayload);
        }
        public void sendError(Exception ex) {
            responder.respond(this, marshalException(ex));
        }
        /**
         * Rewraps the five listed exception types with the full stack trace text as their message,
         * so the remote caller sees where the failure happened. Other types are passed to
         * writeException unchanged; if Parcel cannot write one, the catch falls back to an
         * IllegalStateException carrying the same trace.
         */
        public byte[] marshalException(Exception ex) {
            if(ex == null) {
                throw new IllegalArgumentException();
            }
            String content = stackTraceOf(ex);
            if(ex instanceof SecurityException) {
                ex = new SecurityException(content);
            } else if(ex instanceof BadParcelableException) {
                ex = new BadParcelableException(content);
            } else if(ex instanceof IllegalArgumentException) {
                ex = new IllegalArgumentException(content);
            } else if(ex instanceof NullPointerException) {
                ex = new NullPointerException(content);
            } else if(ex instanceof IllegalStateException) {
                ex = new IllegalStateException(content);
            }
            Parcel reply = Parcel.obtain();
            try {
                reply.writeException(ex);
                byte[] errorReplyPayload = reply.marshall();
                return errorReplyPayload;
            } catch(Exception e) {
                if(GatedLog.isEnabled()) {
                    GatedLog.warn(LOG_TAG, "marshallException:获取返回序列时出错,重定义异常");
                }
                return marshalMessage(content);
            } finally {
                reply.recycle();
            }
        }
        /**
         * Always uses IllegalStateException as the carrier for the message text.
         */
        public byte[] marshalMessage(String msg) {
            Exception exception = new IllegalStateException(msg);
            Parcel reply = Parcel.obtain();
            try {
                reply.writeException(exception);
                byte[] errorReplyPayload = reply.marshall();
                return errorReplyPayload;
            } finally {
                reply.recycle();
            }
        }
        /**
         * Renders the stack trace into memory and decodes it with the platform default charset.
         */
        private String stackTraceOf(Exception ex) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(os);
            ex.printStackTrace(ps);
            ps.close();
            try {
                os.close();
            } catch(IOException e1) {
                e1.printStackTrace();
            }
            byte[] data = os.toByteArray();
            return new String(data);
        }
    }
    /**
     * Lets RpcReply send its answer without knowing whether it goes over the single connection or
     * to one client channel of a multi-client link.
     */
    private static abstract class Responder {
        abstract void respond(RpcProtocol.RpcReply rpcReply, byte[] bytes);
    }
    /**
     * Single-connection implementation; calls and incoming commands share one connection and one
     * request id counter.
     */
    static final class QueueRpcTransport extends RpcTransport {
        static final Layer LAYER = Layer.Base;
        /**
         * Cached pool, so each concurrently running incoming Cmd gets a thread and idle threads
         * are reused.
         */
        private final ExecutorService workers = Executors.newCachedThreadPool();
        /**
         * The first call gets id 1; ids are unique per instance across all channel ids.
         */
        private final AtomicLong requestIds = new AtomicLong();
        /**
         * Echoes the ids of the Cmd being answered so the peer can find its waiting queue; a send
         * failure is only printed, and the peer then hits its own timeout.
         */
        private final Responder responder = new Responder() {
            @Override
            void respond(final RpcReply reply, byte[] bytes) {
                RpcMessage replyMessage = RpcMessage.create(reply.getMessage().layer, reply.getMessage().origin,
                        Kind.Reply, reply.getMessage().channelId, reply.getMessage().requestId, bytes, new byte[0]);
                try {
                    connection.send(replyMessage.toBytes());
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
        };
        /**
         * channelId to requestId to reply queue. Caller threads add and remove entries while the
         * listener thread looks them up, so every access synchronizes on this map.
         */
        private final HashMap<Integer, HashMap<Long, ArrayBlockingQueue<byte[]>>> pending = new HashMap<Integer, HashMap<Long, ArrayBlockingQueue<byte[]>>>();
        private final TransportCallback callback;
        private final LcConnection connection;
        private final ClientListener listener = new ClientListener() {
            @Override
            public void onData(byte[] bytes) {
                final RpcMessage message = RpcMessage.parse(bytes);
                final RpcReply reply = new RpcReply(responder, message);
                switch(message.layer) {
                    case Base:
                        switch(message.origin) {
                            case User:
                                switch(message.kind) {
                                    // The callback runs on a worker rather than inline, since
                                    // running it here would block this listener thread, which also
                                    // delivers the replies that waiting calls depend on.
                                    case Cmd:
                                        if(callback != null) {
                                            workers.submit(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Parcel parcel = Parcel.obtain();
                                                    try {
                                                        byte[] result = callback.onCall(message.channelId, message.payload);
                                                        reply.sendResult(result);
                                                    } catch(Exception ex) {
                                                        if(GatedLog.isEnabled()) {
                                                            ex.printStackTrace();
                                                        }
                                                        reply.sendError(ex);
                                                    }
                                                    parcel.recycle();
                                                }
                                            });
                                        } else {
                                            new Exception().printStackTrace();
                                        }
                                        break;
                                    // The lookup happens under the lock and the add outside it. A
                                    // reply whose id has no queue, for example because its call
                                    // already timed out and removed it, is dropped.
                                    case Reply:
                                        ArrayBlockingQueue<byte[]> queue;
                                        synchronized(pending) {
                                            HashMap<Long, ArrayBlockingQueue<byte[]>> map = pending.get(message.channelId);
                                            if(map == null) {
                                                return;
                                            }
                                            queue = map.get(message.requestId);
                                        }
                                        if(queue == null) {
                                            return;
                                        }
                                        // Only the first body placed in a queue is polled by call.
                                        queue.add(message.payload);
                                        break;
                                }
                                break;
                        }
                        break;
                }
            }
            @Override
            public void onError(Exception ex) {
                if(callback != null) {
                    callback.onError();
                }
            }
        };
        /**
         * Builds the connection object without opening it; connect opens it.
         */
        public QueueRpcTransport(String address, TransportCallback callback) {
            super(address, callback);
            this.callback = callback;
            connection = LcConnection.create(address, listener);
        }
        @Override
        public boolean isOpen() {
            return connection.isActive();
        }
        /**
         * Connecting while already connected throws IllegalStateException. It returns false when
         * open fails with IOException.
         */
        @Override
        public synchronized boolean connect() {
            if(connection.isConnected()) {
                throw new IllegalStateException();
            }
            try {
                connection.open();
                return true;
            } catch(IOException e) {
                e.printStackTrace();
            }
            return false;
        }
        @Override
        public synchronized boolean isActive() {
            return connection.isRunning();
        }
        @Override
        public byte[] call(int channelId, byte[] payload, int timeout) throws IOException, InterruptedException, TimeoutException, RemoteException {
            // Once close has shut the worker pool down, new calls are refused.
            if(workers.isShutdown()) {
                throw new IllegalStateException();
            }
            long requestId = requestIds.incrementAndGet();
            Parcel reply = Parcel.obtain();
            try {
                // Registered before sending so that a reply arriving right after send already
                // finds its queue.
                ArrayBlockingQueue<byte[]> queue = queueFor(channelId, requestId);
                RpcMessage message = RpcMessage.create(LAYER, Origin.User, Kind.Cmd, channelId, requestId, payload, new byte[0]);
                try {
                    connection.send(message.toBytes());
                } catch(IOException ex) {
                    ex.printStackTrace();
                    throw ex;
                }
                byte[] rawReply = queue.poll(timeout, TimeUnit.MILLISECONDS);
                if(rawReply == null) {
                    throw new TimeoutException();
                }
                reply.unmarshall(rawReply, 0, rawReply.length);
                reply.setDataPosition(0);
                try {
                    // readException rethrows any exception sent by the peer; it becomes a
                    // RemoteException whose message is the remote stack trace text set by
                    // marshalException.
                    reply.readException();
                } catch(Exception ex) {
                    ex.printStackTrace();
                    throw new RemoteException(ex.getMessage());
                }
                byte[] result = reply.createByteArray();
                // Copies the result so the caller gets its own array, independent of the recycled
                // parcel.
                return result == null ? null : result.clone();
            } finally {
                reply.recycle();
                removeQueue(channelId, requestId);
            }
        }
        /**
         * Creates the per-channel map and the queue on first use. A repeated pair of ids returns
         * the existing queue.
         */
        private ArrayBlockingQueue<byte[]> queueFor(int channelId, long requestId) {
            synchronized(pending) {
                HashMap<Long, ArrayBlockingQueue<byte[]>> entry = pending.get(channelId);
                if(entry == null) {
                    entry = new HashMap<Long, ArrayBlockingQueue<byte[]>>();
                    pending.put(channelId, entry);
                }
                ArrayBlockingQueue<byte[]> queue = entry.get(requestId);
                if(queue == null) {
                    queue = new ArrayBlockingQueue<byte[]>(100);
                    entry.put(requestId, queue);
                }
                return queue;
            }
        }
        /**
         * Drops only the request entry; the per-channel map stays in pending for later calls on
         * that channel id.
         */
        private ArrayBlockingQueue<byte[]> removeQueue(int channelId, long requestId) {
            synchronized(pending) {
                HashMap<Long, ArrayBlockingQueue<byte[]>> entry = pending.get(channelId);
                if(entry == null) {
                    return null;
                }
                ArrayBlockingQueue<byte[]> queue = entry.get(requestId);
                entry.remove(requestId);
                return queue;
            }
        }
        @Override
        public synchronized void close() {
            workers.shutdown();
            try {
                workers.awaitTermination(1000000L, TimeUnit.MILLISECONDS);
            } catch(InterruptedException ex) {
                if(GatedLog.isEnabled()) {
                    ex.printStackTrace();
                }
                // Restores the interrupt flag that awaitTermination cleared, then still closes the
                // connection.
                Thread.currentThread().interrupt();
            }
            connection.close();
        }
        @Override
        public boolean isConnected() {
            return connection.isConnected();
        }
    }
    /**
     * Multi-client implementation: one link with several client channels, one request id counter,
     * and pending entries keyed by channel as well.
     */
    static final class QueueRpcChannel extends RpcChannel {
        private final ExecutorService workers = Executors.newCachedThreadPool();
        private final ServerListener listener = new ServerListener() {
            @Override
            public void onDataReceived(final int channel, byte[] bytes) {
                final RpcMessage message = RpcMessage.parse(bytes);
                final Responder responder = new Responder() {
                    @Override
                    void respond(final RpcReply reply, byte[] bytes) {
                        RpcMessage replyMessage = RpcMessage.create(reply.getMessage().layer, reply.getMessage().origin, Kind.Reply, reply.getMessage().channelId,
                                reply.getMessage().requestId, bytes, new byte[0]);
                        try {
                            link.sendOnChannel(channel, replyMessage.toBytes());
                        } catch(IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                final RpcReply reply = new RpcReply(responder, message);
                switch(message.layer) {
                    case Base:
                        switch(message.origin) {
                            case User:
                                switch(message.kind) {
                                    case Cmd:
                                        // As in the transport, the callback runs on a worker so
                                        // the listener thread stays free to deliver replies.
                                        if(callback != null) {
                                            workers.submit(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Parcel parcel = Parcel.obtain();
                                                    try {
                                                        byte[] result = callback.onRequest(channel, message.channelId, message.payload);
                                                        reply.sendResult(result);
                                                    } catch(Exception ex) {
                                                        if(GatedLog.isEnabled()) {
                                                            ex.printStackTrace();
                                                        }
                                                        reply.sendError(ex);
                                                    }
                                                    parcel.recycle();
                                                }
                                            });
                                        } else {
                                            new Exception().printStackTrace();
                                        }
                                        break;
                                    // Three-level lookup by link channel, header channel id and
                                    // request id; a miss at any level drops the reply.
                                    case Reply:
                                        ArrayBlockingQueue<byte[]> queue;
                                        synchronized(pending) {
                                            HashMap<Integer, HashMap<Long, ArrayBlockingQueue<byte[]>>> map = pending.get(channel);
                                            if(map == null) {
                                                return;
                                            }
                                            HashMap<Long, ArrayBlockingQueue<byte[]>> inner = map.get(message.channelId);
                                            if(inner == null) {
                                                return;
                                            }
                                            queue = inner.get(message.requestId);
                                        }
                                        if(queue == null) {
                                            return;
                                        }
                                        queue.add(message.payload);
                                        break;
                                }
                                break;
                        }
                        break;
                }
            }
            @Override
            public void onClientConnected(int channel) {
                callback.onOpen(channel);
            }
            @Override
            public void onClientDisconnected(int channel) {
                callback.onClose(channel);
            }
            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
            }
        };
        /**
         * One counter shared by every channel, so request ids are unique across the whole link.
         */
        private final AtomicLong requestIds = new AtomicLong();
        /**
         * Link channel to header channel id to request id to reply queue, guarded by synchronizing
         * on this map.
         */
        private final HashMap</*channel*/Integer/*channelid*/, HashMap<Integer, HashMap<Long, ArrayBlockingQueue<byte[]>>>> pending = new HashMap<Integer, HashMap<Integer, HashMap<Long, ArrayBlockingQueue<byte[]>>>>();
        private final ChannelCallback callback;
        private final MultiChannelClient link;
        /**
         * Builds the link without opening it; start opens it.
         */
        public QueueRpcChannel(String address, ChannelCallback callback) {
            super(address, callback);
            this.callback = callback;
            link = MultiChannelClient.create(address, listener);
        }
        @Override
        public synchronized void start() throws IOException {
            if(link.isOpen()) {
                throw new IllegalStateException();
            }
            link.open();
        }
        @Override
        public byte[] call(int channel, int channelId, byte[] payload, int timeout) throws IOException, InterruptedException, TimeoutException, RemoteException {
            if(workers.isShutdown()) {
                throw new IllegalStateException();
            }
            long requestId = requestIds.incrementAndGet();
            Parcel reply = Parcel.obtain();
            try {
                ArrayBlockingQueue<byte[]> queue = queueFor(channel, channelId, requestId);
                RpcMessage message = RpcMessage.create(Layer.Base, Origin.User, Kind.Cmd, channelId, requestId, payload, new byte[0]);
                try {
                    link.sendOnChannel(channel, message.toBytes());
                } catch(IOException ex) {
                    ex.printStackTrace();
                    throw ex;
                }
                byte[] rawReply = queue.poll(timeout, TimeUnit.MILLISECONDS);
                if(rawReply == null) {
                    throw new TimeoutException();
                }
                reply.unmarshall(rawReply, 0, rawReply.length);
                reply.setDataPosition(0);
                try {
                    reply.readException();
                } catch(Exception ex) {
                    ex.printStackTrace();
                    throw new RemoteException(ex.getMessage());
                }
                byte[] result = reply.createByteArray();
                return result == null ? null : result.clone();
            } finally {
                reply.recycle();
                removeQueue(channel, channelId, requestId);
            }
        }
        /**
         * Creates missing levels of the nested map on first use and returns an existing queue for
         * repeated ids.
         */
        private ArrayBlockingQueue<byte[]> queueFor(int channel, int channelId, long requestId) {
            synchronized(pending) {
                HashMap<Integer, HashMap<Long, ArrayBlockingQueue<byte[]>>> entry = pending.get(channel);
                if(entry == null) {
                    entry = new HashMap<Integer, HashMap<Long, ArrayBlockingQueue<byte[]>>>();
                    pending.put(channel, entry);
                }
                HashMap<Long, ArrayBlockingQueue<byte[]>> inner = entry.get(channelId);
                if(inner == null) {
                    inner = new HashMap<Long, ArrayBlockingQueue<byte[]>>();
                    entry.put(channelId, inner);
                }
                ArrayBlockingQueue<byte[]> queue = inner.get(requestId);
                if(queue == null) {
                    queue = new ArrayBlockingQueue<byte[]>(100);
                    inner.put(requestId, queue);
                }
                return queue;
            }
        }
        /**
         * Removes only the request entry; the outer maps for the channel and channel id stay in
         * place.
         */
        private ArrayBlockingQueue<byte[]> removeQueue(int channel, int channelId, long requestId) {
            synchronized(pending) {
                HashMap<Integer, HashMap<Long, ArrayBlockingQueue<byte[]>>> entry = pending.get(channel);
                if(entry == null) {
                    return null;
                }
                HashMap<Long, ArrayBlockingQueue<byte[]>> inner = entry.get(channelId);
                if(inner == null) {
                    return null;
                }
                ArrayBlockingQueue<byte[]> queue = inner.get(requestId);
                inner.remove(requestId);
                return queue;
            }
        }
        @Override
        public synchronized void close() {
            workers.shutdownNow();
            try {
                workers.awaitTermination(1000000L, TimeUnit.MILLISECONDS);
            } catch(InterruptedException ex) {
                if(GatedLog.isEnabled()) {
                    ex.printStackTrace();
                }
                Thread.currentThread().interrupt();
            }
            link.close();
        }
        @Override
        public int[] getChannelIds() {
            return link.getChannels();
        }
        @Override
        public boolean isConnected() {
            return link.isOpen();
        }
        @Override
        public boolean isRunning() {
            return !link.isClosed();
        }
    }
}
