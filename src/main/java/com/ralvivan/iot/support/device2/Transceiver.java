/*
 * Moves bytes between the app and a serial port or a pair of files. Static factories build the
 * only concrete subclass, which fixes one DataConnector per instance: a polling serial connector,
 * a serial connector that blocks through SerialPort.waitReady, or a hex-text file connector.
 * open() first starts a HandlerThread, then opens the connector, then starts a reading thread that
 * waits for data, reads it, and posts each chunk to the handler so the DataListener receives it on
 * that thread. transmit() writes synchronously from the caller's thread. close() interrupts and
 * joins the reading thread, which closes the connector on exit, then quits and joins the handler
 * thread.
 */
package com.ralvivan.iot.support.device2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.SerialPort.PortConfig;
import com.ralvivan.support.util.SerialPortOpener.TermiosConfigurator.DataBits;
import com.ralvivan.support.util.SerialPortOpener.TermiosConfigurator.Parity;
import com.ralvivan.support.util.SerialPortOpener.TermiosConfigurator.StopBits;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.ralvivan.iot.support.device2.GatedLog.debug;
import static com.ralvivan.iot.support.device2.GatedLog.error;
import static com.ralvivan.iot.support.device2.GatedLog.info;
import static com.ralvivan.iot.support.device2.GatedLog.isEnabled;
import static com.ralvivan.iot.support.device2.GatedLog.verbose;
import static com.ralvivan.iot.support.device2.GatedLog.warn;

public abstract class Transceiver {
    /**
     * Also used as the HandlerThread name.
     */
    private final static String TAG = "Transceiver";
    /**
     * Set once by a constructor. The reading thread uses it for waiting, reading and closing, and
     * transmit uses it for writing.
     */
    private DataConnector connector;
    /**
     * Null before the first open() and after a failed one; after close() it still refers to a
     * handler whose thread has ended.
     */
    private Handler handler;
    private Thread readingThread;
    private ErrorListener errorListener;
    private DataListener dataListener;

    /**
     * Private, so only the nested subclass can extend this class and instances come only from the
     * static factories.
     */
    private Transceiver() {
    }

    /**
     * Each subclass constructor calls this exactly once; any second call throws, because the
     * connector cannot be replaced.
     */
    protected final synchronized void openSerialPort(DataConnector connector) {
        if (this.connector != null)
            throw new IllegalStateException("DataConnector has been set");
        this.connector = connector;
    }

    protected DataConnector getConnector() {
        return connector;
    }

    /**
     * Starts a dedicated HandlerThread and spins until onLooperPrepared sets the flag, so the
     * returned Handler is bound to a prepared looper.
     */
    protected Handler createHandler() {
        final AtomicBoolean exit = new AtomicBoolean(false);
        final HandlerThread handlerThread = new HandlerThread(TAG) {
            @Override
            protected void onLooperPrepared() {
                exit.set(true);
            }
        };
        handlerThread.start();
        // 等待Looper准备好
        while (!exit.get())
            SystemClock.sleep(0);
        return new Handler(handlerThread.getLooper());
    }

    public interface DataListener {
        /**
         * 当接收到数据时会调用此方法, 注意, 此方法将在统一处理器中被调用
         */
        void write(byte[] bytes);
    }

    /**
     * Not synchronized; the reading thread reads the field for each chunk, so a change affects
     * chunks read after it.
     */
    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    protected DataListener getDataListener() {
        return dataListener;
    }

    public interface ErrorListener {
        /**
         * 当读线程发生异常时会调用此方法
         */
        void onError(Exception error);
    }

    /**
     * Read by the reading thread only when it stops on an exception other than
     * InterruptedException.
     */
    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    protected ErrorListener getErrorListener() {
        return errorListener;
    }

    /**
     * 打开并启动相关控制线程, 调用后会建立读线程, 收到数据时调用回调函数
     */
    public final synchronized Transceiver open() throws IOException {
        // Only a running handler thread blocks reopening; after close() has joined it, open() may
        // be called again on the same instance.
        if (handler != null && handler.getLooper().getThread().isAlive())
            throw new IllegalStateException("已经启用了");
        // The handler exists before the connector opens. If connector.open throws, the finally
        // block quits the looper and clears the field, so a later open() is not rejected, and the
        // exception still propagates.
        handler = createHandler();
        boolean opened = false;
        try {
            connector.open();
            opened = true;
        } finally {
            if (!opened) {
                handler.getLooper().quit();
                handler = null;
            }
        }
        // Captured so that this reading thread keeps posting to its own handler even if a later
        // open() replaces the field.
        final Handler calledHandler = this.handler;

        readingThread = new Thread() {
            @Override
            public void run() {
                if (isEnabled())
                    verbose(TAG, "Transceiver:readingThread launched");
                // Safe to read here, because the field was assigned before start() was called.
                final Thread thisThread = readingThread;
                try {
                    while (true) {
                        // Integer.MAX_VALUE is about 24.8 days. The return value is ignored,
                        // because read() below reports "no data" itself as null or empty, and that
                        // case is skipped.
                        connector.waitForData(thisThread, Integer.MAX_VALUE);
                        final byte[] bytes = connector.read();
                        if (bytes == null || bytes.length == 0)
                            continue;
                        if (isEnabled())
                            verbose(TAG, "Transceiver:readingThread NewDataReceived[" + bytes.length + "]" + ByteUtils.toSpacedHex(bytes));
                        // The listener is captured per chunk, so each posted task delivers to the
                        // listener current at read time.
                        final DataListener dataListener = Transceiver.this.dataListener;
                        // Once the handler thread has ended (for example after close() quit it),
                        // the loop stops instead of posting into a dead queue.
                        if (calledHandler.getLooper().getThread().isAlive())
                            calledHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isEnabled())
                                        verbose(TAG, "Transceiver:dispatch:[" + bytes.length + "]" + ByteUtils.toSpacedHex(bytes));
                                    // Any exception from the listener is printed and swallowed,
                                    // including when no listener was set, so the handler thread
                                    // keeps processing later chunks.
                                    try {
                                        dataListener.write(bytes);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Clears any interrupt status the listener left on the shared
                                    // handler thread so it does not carry over to the next task.
                                    Thread.interrupted();
                                }
                            });
                        else {
                            if (isEnabled())
                                error(TAG, "Transceiver:readingThread check out the dispatcher has been quit");
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    if (isEnabled())
                        verbose(TAG, e);
                    if (isEnabled())
                        debug(TAG, "Transceiver:readingThread interrupted");
                } catch (Exception e) {
                    if (isEnabled())
                        e.printStackTrace();
                    final ErrorListener listener = errorListener;
                    if (listener != null)
                        listener.onError(e);
                    else
                        e.printStackTrace();
                }
                // The reading thread closes the connector itself. Because close() joins this
                // thread, the connector is closed by the time close() returns.
                connector.close();
                if (isEnabled())
                    info(TAG, "Transceiver:readingThread quit");
            }
        };
        readingThread.start();

        return this;
    }

    /**
     * Takes local snapshots of both fields. Returns true only while the reading thread is alive
     * and not interrupted and the handler's looper thread is alive.
     */
    public boolean isRunning() {
        final Thread readingThread = this.readingThread;
        final Handler handler = this.handler;
        return readingThread != null
                && readingThread.isAlive()
                && !readingThread.isInterrupted()
                && handler != null
                && handler.getLooper().getThread().isAlive();
    }

    /**
     * 关闭连接, 线程安全
     */
    public final synchronized Transceiver close() {
        // Interrupts the reading thread, then joins it. The caller's own interrupt is cleared
        // first so that join does not fail at once; interrupts received while joining are
        // collected and restored after the join succeeds.
        final Thread readingThread = this.readingThread;
        if (readingThread != null) {
            // The polling connector reacts at once, because Thread.sleep throws; the blocking
            // connector notices only after SerialPort.waitReady returns.
            readingThread.interrupt();
            boolean interrupted = Thread.interrupted();
            for (; ; ) {
                try {
                    readingThread.join();
                } catch (InterruptedException e) {
                    if (isEnabled())
                        e.printStackTrace();
                    interrupted = true;
                    continue;
                }
                if (interrupted)
                    Thread.currentThread().interrupt();
                break;
            }
        }
        // Runs after the reading thread has stopped, so nothing posts to a quitting looper.
        // Looper.quit drops messages still queued, so chunks not yet dispatched are discarded.
        if (handler != null) {
            handler.getLooper().quit();
            boolean interrupted = Thread.interrupted();
            for (; ; ) {
                try {
                    // Joins the looper thread with the same interrupt bookkeeping as the
                    // reading-thread join above.
                    handler.getLooper().getThread().join();
                } catch (InterruptedException e) {
                    if (isEnabled())
                        e.printStackTrace();
                    interrupted = true;
                    continue;
                }
                if (interrupted)
                    Thread.currentThread().interrupt();
                break;
            }
        }
        return this;
    }

    /**
     * 发送数据,同步阻塞
     */
    public synchronized void transmit(final byte[] bytes) throws IOException {
        // Null or empty input is ignored. This method holds the same lock as open() and close(),
        // so a transmit waits while close() is joining threads; before open(), the connector
        // throws IllegalStateException.
        if (bytes == null || bytes.length == 0)
            return;
        if (isEnabled())
            verbose(TAG, "Transceiver:transmite " + ByteUtils.toSpacedHex(bytes));
        connector.write(bytes);
    }

    /**
     * 创建串口收发器, 使用默认打开标志
     */
    public static final Transceiver openSerialPort(String ttyPath, int baudrate) {
        return new TransceiverImpl(ttyPath, baudrate);
    }

    /**
     * 创建串口收发器
     */
    public static final Transceiver openSerialPort(String ttyPath, int baudrate, int flags) {
        return new TransceiverImpl(ttyPath, baudrate, flags);
    }

    /**
     * 创建串口收发器
     */
    public static final Transceiver openSerialPort(String ttyPath, int baudrate, int flags, DataBits dataBits, Parity parity, StopBits stopBits) {
        return new TransceiverImpl(ttyPath, baudrate, flags, dataBits, parity, stopBits);
    }

    /**
     * 创建串口收发器
     */
    public static final Transceiver openSerialPort(PortConfig portConfig) {
        return new TransceiverImpl(portConfig.getPath(), portConfig.getBaudRate(), portConfig.getDataBits(), portConfig.getSize(), portConfig.getParity(), portConfig.getStopBits());
    }

    /**
     * The waitTimeInMs variants use SerialBlockConnector, where waitTimeInMs becomes the timeout
     * passed to each SerialPort.waitReady call.
     */
    public static final Transceiver openSerialPort(long waitTimeInMs, String ttyPath, int baudrate) {
        return new TransceiverImpl(waitTimeInMs, ttyPath, baudrate);
    }

    public static final Transceiver openSerialPort(long waitTimeInMs, String ttyPath, int baudrate, int flags) {
        return new TransceiverImpl(waitTimeInMs, ttyPath, baudrate, flags);
    }

    public static final Transceiver openSerialPort(long waitTimeInMs, String ttyPath, int baudrate, int flags, DataBits dataBits, Parity parity, StopBits stopBits) {
        return new TransceiverImpl(waitTimeInMs, ttyPath, baudrate, flags, dataBits, parity, stopBits);
    }

    public static final Transceiver openSerialPort(long waitTimeInMs, PortConfig portConfig) {
        return new TransceiverImpl(waitTimeInMs, portConfig.getPath(), portConfig.getBaudRate(), portConfig.getDataBits(), portConfig.getSize(), portConfig.getParity(), portConfig.getStopBits());
    }

    /**
     * Builds an instance whose reads and writes go through two files as hex text instead of a
     * serial port.
     */
    public static final Transceiver openFiles(String readFilePath, String writeFilePath) {
        return new TransceiverImpl(readFilePath, writeFilePath);
    }

    /**
     * The only concrete subclass; each constructor hands one freshly created connector to
     * openSerialPort.
     */
    private static final class TransceiverImpl extends Transceiver {
        public TransceiverImpl(String ttyPath, int baudrate) {
            super();
            openSerialPort(DataConnector.SerialConnector.create(ttyPath, baudrate));
        }

        public TransceiverImpl(String ttyPath, int baudrate, int flags) {
            super();
            openSerialPort(DataConnector.SerialConnector.create(ttyPath, baudrate, flags));
        }

        public TransceiverImpl(String ttyPath, int baudrate, int flags, DataBits dataBits, Parity parity, StopBits stopBits) {
            super();
            openSerialPort(DataConnector.SerialConnector.create(ttyPath, baudrate, flags, dataBits, parity, stopBits));
        }

        public TransceiverImpl(long waitTimeInMs, String ttyPath, int baudrate) {
            super();
            openSerialPort(DataConnector.SerialBlockConnector.create(waitTimeInMs, ttyPath, baudrate));
        }

        public TransceiverImpl(long waitTimeInMs, String ttyPath, int baudrate, int flags) {
            super();
            openSerialPort(DataConnector.SerialBlockConnector.create(waitTimeInMs, ttyPath, baudrate, flags));
        }

        public TransceiverImpl(long waitTimeInMs, String ttyPath, int baudrate, int flags, DataBits dataBits, Parity parity, StopBits stopBits) {
            super();
            openSerialPort(DataConnector.SerialBlockConnector.create(waitTimeInMs, ttyPath, baudrate, flags, dataBits, parity, stopBits));
        }

        public TransceiverImpl(String readFilePath, String writeFilePath) {
            super();
            openSerialPort(DataConnector.FileDataConnector.create(readFilePath, writeFilePath));
        }
    }

    /**
     * The reading thread calls waitForData, then read, in a loop and calls close when it stops,
     * while transmit calls write. open must succeed before read or write, which otherwise throw
     * IllegalStateException.
     */
    private static abstract class DataConnector {
        protected abstract void open() throws IOException, IllegalStateException;

        protected abstract boolean isOpen();

        protected abstract void close();

        /**
         * 不阻塞, 无数据时返回空数组或null
         */
        protected abstract byte[] read() throws IOException, IllegalStateException;

        protected abstract void write(final byte[] bytes) throws IOException, IllegalStateException;

        /**
         * 等待数据, 最长等待waitTimeInMs毫秒
         */
        protected abstract boolean waitForData(Thread thisThread, int waitTimeInMs) throws IllegalStateException, InterruptedException, IOException;

        /**
         * 通过读写文件以十六进制文本传输数据
         */
        public final static class FileDataConnector extends DataConnector {
            private static final String TAG = "Transceiver:DataConnectionSerialPortBlockBySelectSimple";
            private final String readFilePath;
            private final String writeFilePath;
            /**
             * Reopened on every read, so it is non-null only after the first read.
             */
            private InputStream inputStream;
            /**
             * Its being non-null is exactly what isOpen reports.
             */
            private OutputStream outputStream;

            private FileDataConnector(String readFilePath, String writeFilePath) {
                this.readFilePath = readFilePath;
                this.writeFilePath = writeFilePath;
            }

            public static final FileDataConnector create(String readFilePath, String writeFilePath) {
                return new FileDataConnector(readFilePath, writeFilePath);
            }

            @Override
            protected synchronized void open() throws IOException, IllegalStateException {
                if (isOpen())
                    throw new IllegalStateException("has been opened");
                // A FileOutputStream opened without append truncates the file, and all later
                // writes accumulate in it until close.
                outputStream = new FileOutputStream(new File(writeFilePath));
                if (isEnabled())
                    verbose(TAG, "open " + writeFilePath + " ok");
            }

            @Override
            protected synchronized boolean isOpen() {
                return outputStream != null;
            }

            @Override
            protected synchronized void close() {
                if (isOpen()) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                            inputStream = null;
                            if (isEnabled())
                                verbose(TAG, "close " + readFilePath + " ok");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        outputStream.close();
                        outputStream = null;
                        if (isEnabled())
                            verbose(TAG, "close " + writeFilePath + " ok");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected synchronized byte[] read() throws IOException, IllegalStateException {
                if (!isOpen())
                    throw new IllegalStateException("has not been opened");

                if (inputStream != null)
                    inputStream.close();

                inputStream = new FileInputStream(new File(readFilePath));

                byte[] buff = new byte[512];
                int rdlen;

                rdlen = inputStream.read(buff);
                if (rdlen > 0) {
                    byte[] buffLittle = Arrays.copyOfRange(buff, 0, rdlen);

                    // Trims the text, removes newlines and decodes it as hex. Decoding uses the
                    // platform default charset, and text longer than 512 bytes is cut off at that
                    // point.
                    String str = new String(buffLittle).trim().replace("\n", "");

                    return ByteUtils.hexToBytes(str);
                }
                return null;
            }

            @Override
            protected void write(byte[] bytes) throws IOException, IllegalStateException {
                if (!isOpen())
                    throw new IllegalStateException("has not been opened");

                // Encodes the bytes as hex text without separators before writing.
                bytes = ByteUtils.toSpacedHex(bytes).replace(" ", "").trim().getBytes();
                outputStream.write(bytes);
                outputStream.flush();
            }

            /**
             * 休眠10毫秒后返回true
             */
            @Override
            protected boolean waitForData(Thread thisThread, int waitTimeInMs) throws IllegalStateException, InterruptedException, IOException {
                // waitTimeInMs is ignored. Interruption is checked only before the sleep, because
                // SystemClock.sleep does not throw on interrupt, so the thread stops at its next
                // poll.
                if (thisThread.isInterrupted())
                    throw new InterruptedException();
                SystemClock.sleep(10);
                return true;
            }
        }

        /**
         * 对Android串口进行打开关闭读写,以阻塞的方式读取数据
         */
        public final static class SerialBlockConnector extends DataConnector {
            private static final String TAG = "Transceiver:DataConnectionSerialPortBlockBySelectSimple";
            private final String path;
            private final int baudRate;
            private final int flags;
            private final DataBits dataBits;
            private final Parity parity;
            private final StopBits stopBits;
            /**
             * Passed to each SerialPort.waitReady call; it bounds one wait round, not the whole
             * waitForData call.
             */
            private final long timeoutMs;
            private FileInputStream inputStream;
            private FileOutputStream outputStream;
            private FileDescriptor fileDescriptor;

            private SerialBlockConnector(long timeoutMs, String path, int baudRate, int flags, DataBits dataBits, Parity parity, StopBits stopBits) {
                this.path = path;
                this.baudRate = baudRate;
                this.flags = flags;
                this.dataBits = dataBits;
                this.parity = parity;
                this.stopBits = stopBits;
                this.timeoutMs = timeoutMs;
            }

            public static final SerialBlockConnector create(long timeoutMs, String ttyPath, int baudrate) {
                // Uses the same fixed default flags as SerialConnector.
                return create(timeoutMs, ttyPath, baudrate, 386);
            }

            public static final SerialBlockConnector create(long timeoutMs, String ttyPath, int baudrate, int flags) {
                // Passes null for data bits, parity and stop bits, leaving their handling to
                // SerialPort.openPortWithOptions.
                return create(timeoutMs, ttyPath, baudrate, flags, null, null, null);
            }

            public static final SerialBlockConnector create(long timeoutMs, String ttyPath, int baudrate, int flags, DataBits dataBits, Parity parity, StopBits stopBits) {
                return new SerialBlockConnector(timeoutMs, ttyPath, baudrate, flags, dataBits, parity, stopBits);
            }

            @Override
            protected synchronized void open() throws IOException, IllegalStateException {
                if (isOpen())
                    throw new IllegalStateException("has been opened");
                // A single descriptor backs both the input and the output stream.
                fileDescriptor = SerialPort.openPortWithOptions(path, baudRate, flags, dataBits, parity, stopBits);
                inputStream = new FileInputStream(fileDescriptor);
                outputStream = new FileOutputStream(fileDescriptor);
                if (isEnabled())
                    verbose(TAG, "open " + path + " ok");
            }

            @Override
            protected synchronized boolean isOpen() {
                return fileDescriptor != null;
            }

            @Override
            protected synchronized void close() {
                // Closes the descriptor through SerialPort and clears it, so later read and write
                // calls throw IllegalStateException and a new open() is allowed.
                if (isOpen()) {
                    SerialPort.closePort(fileDescriptor);
                    fileDescriptor = null;
                    if (isEnabled())
                        verbose(TAG, "close " + path + " ok");
                }
            }

            @Override
            protected synchronized byte[] read() throws IOException, IllegalStateException {
                if (!isOpen())
                    throw new IllegalStateException("has not been opened");
                // Sizes the buffer by available() and returns an empty array when nothing is
                // pending, which the reading thread skips.
                int length = inputStream.available();
                if (length > 0) {
                    byte[] buff = new byte[length];
                    inputStream.read(buff);
                    if (isEnabled()) {
                        String info = "read: " +
                                " time:" + SystemClock.elapsedRealtime() +
                                " length:" + length;
                        // 按数据长度选择日志级别
                        switch (length / 50) {
                            case 0:
                                verbose(TAG, info);
                                break;
                            case 1:
                            case 2:
                                debug(TAG, info);
                                break;
                            case 3:
                            case 4:
                            case 5:
                                info(TAG, info);
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                warn(TAG, info);
                                break;
                            default:
                                error(TAG, info);
                                break;
                        }
                    }
                    return buff;
                } else
                    return new byte[0];
            }

            @Override
            protected void write(byte[] bytes) throws IOException, IllegalStateException {
                if (!isOpen())
                    throw new IllegalStateException("has not been opened");
                outputStream.write(bytes);
                outputStream.flush();
            }

            /**
             * 将阻塞指定时间以等待串口数据
             */
            @Override
            protected boolean waitForData(Thread thisThread, int waitTimeInMs) throws IllegalStateException, InterruptedException, IOException {
                // Repeats rounds until data is available, the deadline passes (false), or the
                // interrupt flag is seen before a round (InterruptedException). A negative
                // available() count is turned into IOException. With Integer.MAX_VALUE, false
                // comes back after about 24.8 days.
                final long expectedTime = SystemClock.elapsedRealtime() + waitTimeInMs;
                while (!thisThread.isInterrupted()) {
                    // The interrupt is noticed only after this call returns, so close() can wait
                    // up to one round.
                    SerialPort.waitReady(fileDescriptor, timeoutMs);
                    final int length = inputStream.available();
                    if (length < 0)
                        throw new IOException("has not been opened or has been cloased ");
                    else if (length > 0)
                        return true;
                    if (SystemClock.elapsedRealtime() > expectedTime)
                        return false;
                }
                throw new InterruptedException();
            }
        }

        /**
         * 对Android串口进行打开关闭读写
         */
        public final static class SerialConnector extends DataConnector {
            private static final String TAG = "Transceiver:DataConnectionSerialPortSimple";
            private final String path;
            private final int baudRate;
            private final int flags;
            private final DataBits dataBits;
            private final Parity parity;
            private final StopBits stopBits;
            private FileInputStream inputStream;
            private FileOutputStream outputStream;
            private FileDescriptor fileDescriptor;

            private SerialConnector(String path, int baudRate, int flags, DataBits dataBits, Parity parity, StopBits stopBits) {
                this.path = path;
                this.baudRate = baudRate;
                this.flags = flags;
                this.dataBits = dataBits;
                this.parity = parity;
                this.stopBits = stopBits;
            }

            public static final SerialConnector create(String ttyPath, int baudrate) {
                return create(ttyPath, baudrate, 386);
            }

            public static final SerialConnector create(String ttyPath, int baudrate, int flags) {
                return create(ttyPath, baudrate, flags, null, null, null);
            }

            public static final SerialConnector create(String ttyPath, int baudrate, int flags, DataBits dataBits, Parity parity, StopBits stopBits) {
                return new SerialConnector(ttyPath, baudrate, flags, dataBits, parity, stopBits);
            }

            @Override
            protected synchronized void open() throws IOException, IllegalStateException {
                if (isOpen())
                    throw new IllegalStateException("has been opened");
                fileDescriptor = SerialPort.openPortWithOptions(path, baudRate, flags, dataBits, parity, stopBits);
                inputStream = new FileInputStream(fileDescriptor);
                outputStream = new FileOutputStream(fileDescriptor);
                if (isEnabled())
                    verbose(TAG, "open " + path + " ok");
            }

            @Override
            protected synchronized boolean isOpen() {
                return fileDescriptor != null;
            }

            @Override
            protected synchronized void close() {
                if (isOpen()) {
                    SerialPort.closePort(fileDescriptor);
                    fileDescriptor = null;
                    if (isEnabled())
                        verbose(TAG, "close " + path + " ok");
                }
            }

            @Override
            protected synchronized byte[] read() throws IOException, IllegalStateException {
                if (!isOpen())
                    throw new IllegalStateException("has not been opened");
                // Same as SerialBlockConnector.read: it reads exactly what available() reports and
                // picks the log level from length/50.
                int length = inputStream.available();
                if (length > 0) {
                    byte[] buff = new byte[length];
                    inputStream.read(buff);
                    if (isEnabled()) {
                        String info = "read: " +
                                " time:" + SystemClock.elapsedRealtime() +
                                " length:" + length;
                        // 按数据长度选择日志级别
                        switch (length / 50) {
                            case 0:
                                verbose(TAG, info);
                                break;
                            case 1:
                            case 2:
                                debug(TAG, info);
                                break;
                            case 3:
                            case 4:
                            case 5:
                                info(TAG, info);
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                warn(TAG, info);
                                break;
                            default:
                                error(TAG, info);
                                break;
                        }
                    }
                    return buff;
                } else
                    return new byte[0];
            }

            @Override
            protected void write(byte[] bytes) throws IOException, IllegalStateException {
                if (!isOpen())
                    throw new IllegalStateException("has not been opened");
                outputStream.write(bytes);
                outputStream.flush();
            }

            /**
             * 将阻塞指定时间以等待串口数据
             */
            @Override
            protected boolean waitForData(Thread thisThread, int waitTimeInMs) throws IllegalStateException, InterruptedException, IOException {
                // Polls available() every 10 ms instead of blocking in SerialPort.waitReady.
                // Returns true on data, false once past the deadline, and IOException for a
                // negative count.
                final long expectedTime = SystemClock.elapsedRealtime() + waitTimeInMs;
                while (!thisThread.isInterrupted()) {
                    final int length = inputStream.available();
                    if (length < 0)
                        throw new IOException("has not been opened or has been cloased ");
                    else if (length > 0)
                        return true;
                    if (SystemClock.elapsedRealtime() > expectedTime)
                        return false;
                    // Thread.sleep throws InterruptedException at once when the reading thread is
                    // interrupted, so close() does not wait for a full poll.
                    Thread.sleep(10);
                }
                throw new InterruptedException();
            }
        }
    }
}
