/*
 * Wraps Android local (Unix-domain) sockets into a client and a server that run background threads
 * and hand received bytes to a listener. The client connects to one address and starts a daemon
 * reader thread that waits on the socket's descriptor with a one-second select, reads whatever is
 * available and passes it to onData; close() shuts the socket and joins that thread. The server
 * binds a LocalServerSocket, then an accepting thread registers each new connection under an
 * integer id in a ClientRegistry while a reading thread selects over all registered descriptors
 * and dispatches data or disconnects by id. Both sides derive a ProcessMutex path from the socket
 * name with guardPath and check that guard before starting. Readiness with zero available bytes is
 * treated on both sides as the peer having closed.
 */
package com.ralvivan.iot.support.lcprotocol;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.ralvivan.iot.support.device.ProcessMutex;
import com.ralvivan.iot.support.device2.ByteUtils;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.support.util.SerialPort;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds the shared select helper and guard-path helper used by both nested classes.
 */
final class LocalSocketUtil {


    /**
     * Delegates to SerialPort.selectReady; callers here treat a null result as a failure and an
     * empty array as nothing ready within the timeout.
     */
    protected static final FileDescriptor[] selectDescriptors(int millis, FileDescriptor... descriptors) {
        return SerialPort.selectReady(millis, descriptors);
    }


    /**
     * Single connection to a named local socket, with one reader thread per connect()/close()
     * cycle.
     */
    public final static class LocalClient {

        private static final String TAG = "LcClientBase";

        /**
         * 每次读约等待时间ms
         */
        private final int readDelay = 10;//单位ms

        /**
         * Socket name used both for the LocalSocketAddress in connect() and for the guard path.
         */
        private final String address;

        private final ClientListener listener;

        private LocalSocket socket;

        /**
         * 用于接收消息的线程
         */
        private Thread readingThread;

        /**
         * Mutex at the address plus "___.guard"; connect() refuses to proceed unless isGuardHeld()
         * reports it locked.
         */
        private final ProcessMutex guard;

        /**
         * @param address
         * @param listener 监听器必须非空
         */
        LocalClient(String address, ClientListener listener) {
            // The listener must be non-null here, so the null checks in the reader thread are
            // never true for instances built by this constructor.
            if (address == null) throw new IllegalArgumentException();
            if (listener == null) throw new IllegalArgumentException();

            this.address = address;
            this.listener = listener;
            // For example an address "lc" gives the guard path "lc___.guard".
            this.guard = new ProcessMutex(guardPath(address));
        }


        /**
         * @param address
         * @param listener 监听器必须非空
         */
        public static final LocalClient create(String address, ClientListener listener) {
            return new LocalClient(address, listener);
        }


        /**
         * Order matters: the guard is checked before any socket exists, so a refused connect
         * leaves nothing open; the reader thread is started only after the socket has connected.
         */
        public final synchronized void connect() throws IOException {



            if (GatedLog.isEnabled()) {
                GatedLog.error(TAG, "local client to" + address + " init invoking");
            }



            // The thread reference stays set until close() clears it, so a second connect() fails
            // even when the previous reader has already exited on its own.
            if (readingThread != null) {
                throw new IllegalStateException();
            }

            if (!isGuardHeld()) throw new IOException();

            this.socket = new LocalSocket();

            socket.connect(new LocalSocketAddress(address));

            if (GatedLog.isEnabled()) {
                GatedLog.error(TAG, "local client to" + address + " connected");
            }

            // The reader works on this captured socket, so it keeps closing its own socket in
            // finally even after close() has set the field to null.
            final LocalSocket connected = socket;

            //创建消息读取线程;
            readingThread = new Thread() {
                @Override
                public void run() {


                    if (GatedLog.isEnabled()) {
                        GatedLog.verbose(TAG, LocalClient.this.address, "readingThread:", " launched");
                    }



                    // The reader thread itself, used to check for the interrupt sent by close().
                    final Thread t = Thread.currentThread();


                    try {


                        final InputStream in = connected  /** 由于此时socket已确保非空 */
                                .getInputStream();
                        final FileDescriptor fds = connected.getFileDescriptor();

                        while (true) {

                            // The one-second timeout lets the loop check for interruption at least
                            // once a second while no data arrives.
                            final FileDescriptor[] selected = LocalSocketUtil.selectDescriptors(1000, fds);

                            // A null result is a select failure: errno is logged and the thread
                            // ends, closing the socket in finally without notifying the listener.
                            if (selected == null) {
                                int errno = SerialPort.NativeFunctions.getErrno();


                                if (GatedLog.isEnabled()) {
                                    GatedLog.verbose(TAG, "select errno:" + errno);
                                }


                                if (GatedLog.isEnabled()) {
                                    GatedLog.warn(TAG, LocalClient.this.address + "readingThread:select 错误 " + errno);
                                }
                                return;
                            }
                            else {
                                // Checked before the empty-result test, so a timeout still notices
                                // an interrupt.
                                if (t.isInterrupted()) {


                                    if (GatedLog.isEnabled()) {
                                        GatedLog.error(TAG, LocalClient.this.address + "readingThread:isInterrupted");
                                    }


                                    return;
                                }


                                // An empty array means the timeout passed with nothing readable;
                                // loop again.
                                if (selected.length == 0) continue;


                                //若能读（有数据可用）
                                final int avlb = in.available();


                                // Readable with no bytes available is end of stream: the peer has
                                // gone away.
                                if (avlb <= 0) {


                                    if (GatedLog.isEnabled()) {
                                        GatedLog.error(TAG, LocalClient.this.address + "readingThread: over");
                                    }


                                    return;
                                }
                                //过把可尝试读取
                                else {
                                    // The buffer is sized to the byte count reported just before,
                                    // so each message handed on is whatever had arrived at that
                                    // moment.
                                    final byte[] buf = new byte[avlb];
                                    in.read(buf);

                                    if (GatedLog.isEnabled()) {
                                        GatedLog.verbose(TAG, "收到消息" + ByteUtils.toSpacedHex(buf));
                                    }


                                        /* 将消息传递给监听器 */
                                    {


                                        ClientListener listener = LocalClient.this.listener;


                                        // onData runs on this reader thread, so further reads wait
                                        // until the listener returns.
                                        if (listener != null) listener.onData(buf);

                                    }
                                }
                            }
                        }
                    }
                    catch (IOException e) {


                        // Reached when available() or read() fail, including after close() has
                        // shut the socket.
                        e.printStackTrace();


                        // Errors caused by close() interrupting this thread are not reported as
                        // errors to the listener.
                        if (!isInterrupted()) {


                            ClientListener listener = LocalClient.this.listener;


                            if (listener != null) {
                                listener.onError(e);
                            }
                        }
                    }
                    finally {
                        try {
                            // Runs on every exit path, whether select error, interrupt, end of
                            // stream or exception, so the socket is closed whenever the reader
                            // stops.
                            connected.close();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // A daemon thread does not keep the process alive if close() is never called.
            readingThread.setDaemon(true);
            readingThread.start();
        }

        /**
         * Reports whether the guard mutex is locked; connect() requires true.
         */
        public boolean isGuardHeld() {
            return guard.isLocked();
        }

        /**
         * True only before connect() or after close(); a reader that ended by itself still counts
         * as not stopped.
         */
        public synchronized boolean isStopped() {
            return this.readingThread == null;
        }

        /**
         * Unlike isStopped(), false as soon as the reader has exited or been interrupted.
         */
        public final synchronized boolean isRunning() {
            Thread t = readingThread;

            return t != null && t.isAlive() && !t.isInterrupted();
        }

        /**
         * Closing the socket first makes a pending read or select return, then the interrupt and
         * join wait for the reader to finish; being synchronized, send() and connect() wait until
         * this completes.
         */
        public final synchronized void close() {

            if (GatedLog.isEnabled()) {
                GatedLog.verbose(TAG, "uninit()");
            }

            boolean wasInterrupted = false;


            try {
                final LocalSocket s = socket;
                if (s != null) s.close();


                // join() is retried until it completes without interruption; the caller's
                // interrupt flag is restored afterwards so it is not lost.
                while (true) {
                    try {
                        if (readingThread != null) {
                            readingThread.interrupt();
                            readingThread.join();
                        }
                        break;  /** 跳出循环 */
                    }
                    catch (InterruptedException e) {
                        if (GatedLog.isEnabled()) {
                            e.printStackTrace();
                        }
                        wasInterrupted = true;
                    }
                }


                if (wasInterrupted) {
                    Thread.currentThread().interrupt();
                }
                readingThread = null;
                socket = null;

            }
            catch (IOException e) {
                e.printStackTrace();
            }

        }


        /**
         * Writes on the caller's thread; before connect() or after close() the socket is null and
         * "not inited" is thrown.
         */
        public final synchronized void send(byte[] data) throws IOException {
            if (this.socket == null) throw new IOException("not inited");


            if (GatedLog.isEnabled()) {
                GatedLog.verbose(TAG, "send()" + ByteUtils.toSpacedHex(data));
            }


            socket.getOutputStream().write(data);
        }


        /**
         * Both callbacks are invoked on the client's reader thread.
         */
        public static interface ClientListener {
            void onError(Exception e);

            void onData(byte[] data);
        }
    }

    /**
     * Listening socket that accepts many clients, identifies each by an int id and reports events
     * through a ServerListener.
     */
    public static final class LocalServer {
        private static final String TAG = "LcServerBase";

        private final String socketName;

        /**
         * Milliseconds the reading thread sleeps when there are no clients or nothing is ready;
         * the constructor rejects negative values and allows zero.
         */
        private final int pollInterval;

        private final ServerListener listener;

        /**
         * start() refuses with IOException if this mutex is already locked, then locks it; stop()
         * unlocks it.
         */
        private final ProcessMutex guard;

        private LocalServerSocket serverSocket;

        /**
         * Shared by the accepting thread, which adds clients, and the reading thread, which
         * removes and clears them.
         */
        protected final ClientRegistry registry = new ClientRegistry();

        /**
         * Created once with the server object, and a Thread can be started only once.
         */
        private final Thread acceptingThread = new Thread() {
            @Override
            public void run() {


                if (GatedLog.isEnabled()) {
                    GatedLog.error(TAG, "acceptingThread in");
                }



                // Captured so the loop and finally keep using this socket after stop() sets the
                // field to null.
                final LocalServerSocket s = serverSocket;


                try {
                    // The counter advances on every accept, so ids grow; the inner loop skips ids
                    // still registered, e.g. if 5 and 6 are still present when the counter reaches
                    // 5, the new client gets 7.
                    for (int id = 0; true; id++) {


                        final LocalSocket client;


                        // Blocks until a client connects; stop() unblocks it through
                        // wakeAcceptor's throwaway connection.
                        client = s.accept();


                        while (registry.clientsById.containsKey(id) && !isInterrupted()) {
                            id++;
                        }


                        // The connection is registered before the interrupt check, so the wake-up
                        // connection from stop() is registered too and only the listener call is
                        // skipped.
                        registry.add(client, id);


                        if (isInterrupted()) {
                            return; /* 若终止 */
                        }
                        else {

                            if (GatedLog.isEnabled()) {
                                GatedLog.error(TAG, "new client connected:" + id);        /* 若id非冲突 */
                            }
                            // onClientConnected runs on the accepting thread.
                            listener.onClientConnected(id);
                        }
                    }
                }
                catch (IOException e) {

                    e.printStackTrace();


                    // Failures after stop() has interrupted this thread are expected and are not
                    // reported to the listener.
                    if (!isInterrupted()) {
                        listener.onError(e);
                    }
                }
                finally {

                    try {
                        s.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };


        /**
         * Polls all registered clients for data and disconnects until interrupted.
         */
        private final Thread readingThread = new Thread() {
            @Override
            public void run() {
                try {


                    if (GatedLog.isEnabled()) {
                        GatedLog.error(TAG, "readingThread in");
                    }

                    while (true) {

                        // The interrupt from stop() is seen here or, during sleep(), as an
                        // InterruptedException; both paths end by clearing the registry.
                        if (isInterrupted()) { /*若己方已停止*/










                            break;
                        }
                        else { //若己方尚未停止
                            // A fresh snapshot each pass picks up clients added or removed since
                            // the previous pass.
                            final FileDescriptor[] clientFds = registry.getDescriptors();
                            /* 若己方无客户端    */
                            if (clientFds == null || clientFds.length == 0) {
                                sleep(pollInterval);   //等待客户端连接
                            }

                            else {



                                // Waits up to one second, so an interrupt is noticed on the next
                                // pass after select returns.
                                final FileDescriptor[] readables = LocalSocketUtil.selectDescriptors(1000, clientFds);



                                // Unlike the client, a select failure does not end this thread; it
                                // sleeps and retries.
                                if (readables == null) {
                                    sleep(pollInterval);
                                }



                                else if (readables.length == 0) {
                                    sleep(pollInterval);
                                }



                                else {
                                    for (int c = 0, len = readables.length; c < len; c++) {
                                        try {
                                            InputStream stream = registry.getStream(readables[c]);


                                            // Null when the descriptor was removed from the
                                            // registry after the snapshot was taken.
                                            if (stream == null) continue;


//                                        判定avlb小于等于为0的话，说明
//                                        disconnected，因为不管缓冲满了
//                                        还是没有数据，select只返回有数据
//                                        可读。
                                            if (stream.available() <= 0) {



                                                // The id is looked up before remove(), which would
                                                // drop the stream mapping and make getId return
                                                // null.
                                                listener.onClientDisconnected(registry.getId(stream));




                                                // Closes the client's socket and drops it from all
                                                // four registry maps.
                                                registry.remove(stream);
                                            }



                                            else {
                                                // available() is queried again and the buffer sized
                                                // to that count.
                                                byte[] data = new byte[stream.available()];
                                                stream.read(data);



                                                if (GatedLog.isEnabled()) {
                                                    GatedLog.verbose(TAG, "读到一些数：" + ByteUtils.toSpacedHex(data));
                                                }



                                                // onDataReceived runs on this reading thread, so
                                                // other clients wait until it returns.
                                                listener.onDataReceived(registry.getId(stream), data);
                                            }
                                        }
                                        catch (Exception e) {
                                            // Caught per client so one failing client or listener
                                            // call does not stop the loop for the others.
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }
                        }
                    }
                    // Closes and forgets every client socket when the loop ends by interrupt.
                    registry.clear();
                }
                catch (InterruptedException e) {


                    if (GatedLog.isEnabled()) {
                        e.printStackTrace();
                    }
                    registry.clear();
                }
            }
        ;
        };






        /**
         * Rejects a null name, a negative poll interval and a null listener before building the
         * guard from the name.
         */
        LocalServer(String socketName, int pollInterval, ServerListener listener) {

            if (socketName == null) throw new IllegalArgumentException();
            if (pollInterval < 0) throw new IllegalArgumentException();
            if (listener == null) throw null;

            this.socketName = socketName;
            this.pollInterval = pollInterval;
            this.listener = listener;
            guard = new ProcessMutex(guardPath(socketName));
        }


        /**
         * True whenever the server socket field is null, before start() and after stop().
         */
        public synchronized boolean isStopped() {
            return this.serverSocket == null;
        }


        /**
         * Order matters: the guard is checked and locked first, then the socket is bound, and only
         * then are the threads started, because the accepting thread reads the serverSocket field
         * when it begins.
         */
        public final synchronized void start() throws IOException {


                if (serverSocket != null) throw new IllegalStateException();

                if (listener == null) throw new IllegalStateException();

                if (guard.isLocked()) throw new IOException();

                guard.tryLock();


            // The single-string constructor binds a name in the Linux abstract namespace, matching
            // the address the client connects to.
            this.serverSocket = new LocalServerSocket(socketName);


            acceptingThread.start();


            readingThread.start();
        }


        /**
         * Builds an int array from the ids currently in the registry, in HashMap iteration order.
         */
        public int[] getClientIds() {
            final Set keySet = registry.clientsById.keySet();
            // Removing through the key set removes any entry stored under a null key from
            // clientsById itself, so the unboxing below cannot meet a null.
            keySet.remove(null);
            final Integer[] ids = (Integer[]) keySet.toArray(new Integer[0]);


            int len = ids.length;
            int[] result = new int[len];
            for (int c = 0; c < len; c++) {
                result[c] = ids[c];
            }


            return result;
        }


        /**
         * If exactly one of the two threads is still alive, the server is stopped here, so the
         * call can return false with stop() already done.
         */
        public final synchronized boolean isRunning() {
            if (this.serverSocket == null) {
                return false;
            }
            else {
                if (isAcceptingThreadAlive() != isReadingThreadAlive()) stop();


                return isAcceptingThreadAlive() && isReadingThreadAlive();
            }

        }


        /**
         * Order matters: the accepting thread is interrupted and woken by a throwaway connection
         * while the server socket still listens, since a connect after close would fail; then the
         * socket is closed, the reading thread interrupted and the guard released.
         */
        public final synchronized void stop() {

            this.acceptingThread.interrupt();


            wakeAcceptor();




            if (this.serverSocket != null) try {
                this.serverSocket.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            this.serverSocket = null;




            this.readingThread.interrupt();


            this.guard.unlock();

        }


        /**
         * Opens and immediately closes one connection so a blocked accept() returns; a failure is
         * only printed.
         */
        private void wakeAcceptor() {
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress(this.socketName));       //若找不着server则在此抛异常
                socket.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }


        /**
         * Writes on the caller's thread; an id with no registered client gives
         * IllegalStateException rather than IOException.
         */
        public final synchronized void send3(int id, byte[] data) throws IOException {


            final OutputStream stream = registry.getOutputStream(id);


            if (stream == null) throw new IllegalStateException();


            stream.write(data);
        }


        /**
         * Alive and not yet interrupted by stop().
         */
        public final synchronized boolean isAcceptingThreadAlive() {
            return this.acceptingThread.isAlive() && !this.acceptingThread.isInterrupted();
        }


        public final synchronized boolean isReadingThreadAlive() {
            return this.readingThread.isAlive() && !this.readingThread.isInterrupted();
        }


        /**
         * Keeps four maps over the same ClientEntry objects so a client can be found by socket,
         * id, descriptor or input stream; add, remove and clear update all four under the registry
         * lock.
         */
        static final class ClientRegistry {


            /**
             * Used by clear() to close every socket.
             */
            private final HashMap<LocalSocket, ClientEntry> socketMap = new HashMap<LocalSocket, ClientEntry>();


            private final HashMap<Integer, ClientEntry> clientsById = new HashMap<Integer, ClientEntry>();


            /**
             * Its keys are the descriptors handed to select, and a ready descriptor leads back to
             * the client's streams.
             */
            private final HashMap<FileDescriptor, ClientEntry> clientsByDescriptor = new HashMap<FileDescriptor, ClientEntry>();


            private final HashMap<InputStream, ClientEntry> clientsByStream = new HashMap<InputStream, ClientEntry>();


            /**
             * An id already present is replaced in clientsById only; the accepting thread skips
             * taken ids before calling this.
             */
            public synchronized void add(LocalSocket client, int id) throws IOException {
                final ClientEntry newClient = new ClientEntry(client, id, client.getFileDescriptor(), client.getInputStream(), client.getOutputStream());


                this.socketMap.put(client, newClient);


                this.clientsById.put(newClient.id, newClient);


                this.clientsByDescriptor.put(newClient.descriptor, newClient);


                this.clientsByStream.put(newClient.inputStream, newClient);
            }


            /**
             * Returns null for a stream that is not, or no longer, registered.
             */
            public synchronized Integer getId(InputStream stream) {
                if (this.clientsByStream.containsKey(stream)) {
                    return this.clientsByStream.get(stream).id;
                }
                else {
                    return null;
                }
            }


            /**
             * Returns a snapshot array, never null and empty when no client is registered, so
             * select can run without holding the lock.
             */
            public synchronized FileDescriptor[] getDescriptors() {
                final Set<FileDescriptor> set = this.clientsByDescriptor.keySet();


                final FileDescriptor[] fds = new FileDescriptor[set.size()];
                final Iterator<FileDescriptor> iterator = set.iterator();


                for (int c = 0; iterator.hasNext(); c++) {
                    fds[c] = iterator.next();
                }


                return fds;
            }


            public synchronized InputStream getStream(FileDescriptor fd) {
                if (this.clientsByDescriptor.containsKey(fd)) {
                    return this.clientsByDescriptor.get(fd).inputStream;
                }
                else {
                    return null;
                }
            }


            public synchronized OutputStream getOutputStream(int id) {
                if (this.clientsById.containsKey(id)) {
                    return this.clientsById.get(id).outputStream;
                }
                else {
                    return null;
                }
            }


            /**
             * Does nothing for an unknown stream; otherwise closes the socket before removing the
             * entry from every map.
             */
            public synchronized void remove(InputStream stream) {


                final ClientEntry entry = this.clientsByStream.get(stream);


                if (entry == null) return;


                if (entry != null && entry.socket != null) {
                    try {
                        entry.socket.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                this.socketMap.remove(entry.socket);


                this.clientsById.remove(entry.id);


                this.clientsByDescriptor.remove(entry.descriptor);


                this.clientsByStream.remove(entry.inputStream);
            }


            /**
             * The keys are copied into an array first so the sockets are closed without iterating
             * the live map.
             */
            public synchronized void clear() {


                final LocalSocket[] socketArray = this.socketMap.keySet().toArray(new LocalSocket[0]);


                for (int c = 0, len = socketArray.length; c < len; c++) {
                    try {
                        socketArray[c].close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                this.socketMap.clear();


                this.clientsById.clear();


                this.clientsByDescriptor.clear();


                this.clientsByStream.clear();
            }


            /**
             * Groups one client's socket, id, descriptor and streams so every map points at the
             * same object.
             */
            private static final class ClientEntry {


                private final LocalSocket socket;            //确保稍后能释放套接字
                private final int id;
                private final FileDescriptor descriptor;    //是stream的一种抽象(由input stream和maybe output stream的实体构成)
                private final InputStream inputStream;
                private final OutputStream outputStream;
                /**
                 * Computed on the first hashCode() call and reused afterwards.
                 */
                private Integer cachedHash;

                public ClientEntry(LocalSocket socket, int id, FileDescriptor descriptor, InputStream inputStream, OutputStream outputStream) {
                    this.socket = socket;
                    this.id = id;
                    this.descriptor = descriptor;
                    this.inputStream = inputStream;
                    this.outputStream = outputStream;
                }

                @Override
                public int hashCode() {
                    // The sum of the four component hash codes; int addition simply wraps on
                    // overflow.
                    if (this.cachedHash == null) {
                        this.cachedHash = descriptor.hashCode();
                        this.cachedHash += inputStream.hashCode();
                        this.cachedHash += socket.hashCode();
                        this.cachedHash += outputStream.hashCode();
                    }


                    return this.cachedHash;
                }

                @Override
                public boolean equals(Object obj) {
                    // Unequal hashes reject quickly; otherwise all five fields must be the
                    // identical objects or equal id.
                    if (obj == null || hashCode() != obj.hashCode()) {
                        return false;
                    }
                    else if (!(obj instanceof ClientEntry)) return false;
                    return ClientEntry.class.cast(obj).descriptor == descriptor &&
                            ClientEntry.class.cast(obj).id == id &&
                            ClientEntry.class.cast(obj).inputStream == inputStream &&
                            ClientEntry.class.cast(obj).socket == socket &&
                            ClientEntry.class.cast(obj).outputStream == outputStream;
                }
            }
        }


        /**
         * onError and onClientConnected are called on the accepting thread, onDataReceived and
         * onClientDisconnected on the reading thread.
         */
        public static interface ServerListener {
            void onError(Exception e);

            void onClientConnected(int id);

            void onDataReceived(int id, byte[] data);

            /**
             * 可能是对方连接被断开,也可能是对方应用程序自己关闭
             */
            void onClientDisconnected(int id);
        }
    }

    /**
     * Appends "___.guard" to the socket name, e.g. "lc" becomes "lc___.guard".
     */
    private static final String guardPath(String addr) {
        return addr + "___.guard";
    }
}
