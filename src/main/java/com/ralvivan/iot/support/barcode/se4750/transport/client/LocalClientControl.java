/*
 * Lets the calling process drive a barcode reader served by another process, by exchanging request
 * and reply messages over a named Android local socket. Each public command method packs its
 * arguments into a Bundle, and sendMessage writes it tagged with a command code and then blocks
 * for up to 3000 ms on a one-slot queue kept for that code. One background reader thread, started
 * by init, reads every incoming message. Replies with codes 1 to 43 are mapped back to their
 * request code and placed in the waiting queue, while codes 100 to 109 are events handed to
 * whichever callback is registered. init must run before any command, and uninit stops the reader,
 * forgets the callbacks and closes the socket; nested types hold the callback interfaces, a string
 * map of camera settings with its parsers, and numeric constants.
 */
package com.ralvivan.iot.support.barcode.se4750.transport.client;

import android.graphics.ImageFormat;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.util.Log;

import com.ralvivan.iot.support.barcode.se4750.transport.bean.RequestData;
import com.ralvivan.iot.support.barcode.se4750.transport.bean.ResponseData;
import com.ralvivan.iot.support.barcode.se4750.transport.utils.CommandCodes;
import com.ralvivan.iot.support.barcode.se4750.transport.utils.MessageSocketUtil;
import com.ralvivan.iot.support.barcode.se4750.transport.utils.ResponseChecker;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.obfuscation.KeepMarkerInterfaces;
import com.zebra.adc.decoder.BarCodeReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Holds one shared connection, the per-command reply queues and the registered callbacks. The
 * caller's thread and the reader thread both touch this state.
 */
public class LocalClientControl implements KeepMarkerInterfaces.KeepJustThisClass {

    /**
     * Log tag shared by the reader loop and by the nested CameraParameters, whose dump and set
     * methods reach it directly.
     */
    private static final String TAG = "LocalClientControl";
    /**
     * Instance created lazily by getInstance.
     */
    private static LocalClientControl control;

    /**
     * Socket created anew on every init; uninit shuts down both directions and closes it.
     */
    private LocalSocket localSocket;

    /**
     * Wraps localSocket. The caller's thread writes RequestData through it while the reader thread
     * reads ResponseData, so one socket carries both directions.
     */
    private MessageSocketUtil localSocketUtil;

    /**
     * One-slot reply queue per request command code, filled by the reader thread and drained by
     * the thread that sent the request. Entries are created on the first send of each code, and
     * uninit drops all of them.
     */
    private Map<Integer, BlockingQueue<ResponseData>> deliveryData = new HashMap<>();

    /**
     * Each callback below is stored only after the server accepts the matching registration
     * command. The reader thread reads them when events 100 to 109 arrive, and a null callback
     * makes its event be ignored.
     */
    private FrameCallback videoCaptureCallback;
    private FrameCallback viewFinderCallback;
    private AutoFocusCallback autoFocusCallback;
    private DecodeCallback mDecodeCallBack;
    private PictureCallback pictureCallback;
    private PreviewCallback oneShotPreviewCallback;
    private PreviewCallback previewWithBufferCallback;
    private ZoomChangeListener onZoomChangeListener;
    private ErrorCallback errorCallback;

    /**
     * Runs the reader task that startReadListening submits.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Handle to the running reader task, kept so that uninit can cancel it with an interrupt.
     */
    private Future readFuture = null;

    private LocalClientControl() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; init must
     * still be called before any command is sent.
     */
    public static LocalClientControl getInstance() {
        if (control == null) {
            control = new LocalClientControl();
        }
        return control;
    }

    /**
     * Creates a new socket and its message wrapper, then connects to the server name in Android's
     * default abstract namespace. The reader starts only after connect, so it never reads from an
     * unconnected socket. If connect throws, the IOException reaches the caller and no reader is
     * started.
     */
    public void init() throws IOException {
        localSocket = new LocalSocket();
        localSocketUtil = new MessageSocketUtil(localSocket);
        localSocket.connect(new LocalSocketAddress("com.ralvivan.support.iot.barcode.se4750.server.remote.node"));

        //start message read listening
        startReadListening();
    }

    /**
     * Stops delivery first and then the transport. The reader is interrupted, the reply queues are
     * dropped so the next session starts with fresh ones, the callbacks are cleared so no event
     * reaches an old listener, and finally the socket is shut down and closed. Nothing is sent to
     * the server; release is a separate command.
     */
    public void uninit() throws IOException {
        // cancel(true) interrupts the reader thread, whose loop checks the interrupt flag before
        // each read.
        if (readFuture != null && !readFuture.isDone()) {
            readFuture.cancel(true);
        }

        deliveryData.clear();
        videoCaptureCallback = null;
        viewFinderCallback = null;

        autoFocusCallback = null;
        mDecodeCallBack = null;
        pictureCallback = null;
        oneShotPreviewCallback = null;
        previewWithBufferCallback = null;
        onZoomChangeListener = null;
        errorCallback = null;

        // Null only when init was never called on this instance.
        if (localSocket != null) {
            localSocket.shutdownInput();
            localSocket.shutdownOutput();
            localSocket.close();
        }
    }

    /**
     * Sends CMD_OPEN with no arguments and waits for the reply. A reply that carries a throwable
     * surfaces as BarcodeException from getMessageFromQueue, while a timeout returns silently;
     * every void command below follows the same pattern.
     */
    public void open() throws IOException, BarcodeException {
        sendMessage(CommandCode.CMD_OPEN, null);
    }

    /**
     * Decoded results do not come in this reply; they arrive later as event 100 to the
     * DecodeCallback.
     */
    public void startDecode() throws IOException, BarcodeException {
        sendMessage(CommandCode.CMD_START_DECODE, null);
    }

    public void stopDecode() throws IOException, BarcodeException {
        sendMessage(CommandCode.CMD_STOP_DECODE, null);
    }

    /**
     * Asks the server to release the reader. The socket and the reader thread stay up until
     * uninit.
     */
    public void release() throws IOException, BarcodeException {
        sendMessage(CommandCode.CMD_RELEASE, null);
    }

    /**
     * Sends the value under a key that is the parameter id written in decimal, so setParameter(5,
     * 1) puts int 1 under key "5". Returns the server's "result" int, or -1 when the reply times
     * out, fails ResponseChecker.isValid, has no data, or lacks "result".
     */
    public int setParameter(int id, int value) throws IOException, BarcodeException {
        Bundle bundle = new Bundle();
        bundle.putInt(String.valueOf(id), value);
        ResponseData responseData = sendMessage(CommandCode.CMD_SET_PARAMETER, bundle);
        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                return data.getInt("result", -1);
            }
        }
        return -1;
    }

    /**
     * String variant that uses CMD_SET_PARAMETER_STRING. The key is built the same way and the
     * same -1 fallbacks apply.
     */
    public int setParameter(int id, String value) throws IOException, BarcodeException {
        Bundle bundle = new Bundle();
        bundle.putString(String.valueOf(id), value);
        ResponseData responseData = sendMessage(CommandCode.CMD_SET_PARAMETER_STRING, bundle);
        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                return data.getInt("result", -1);
            }
        }
        return -1;
    }

    public void enableAllCodeTypes() throws IOException, BarcodeException {
        sendMessage(CommandCode.CMD_ENABLE_ALL_CODE_TYPES, null);
    }

    /**
     * Uses command code 8 as a literal. The reader routes its reply through the same 1 to 43 range
     * as the named codes.
     */
    public void disableAllCodeTypes() throws IOException, BarcodeException {
        sendMessage(8, null);
    }

    /**
     * Bundle.getInt returns 0 for a missing "result". Because 0 is also returned on timeout or an
     * invalid reply, zero readers and no answer look the same to the caller.
     */
    public int getNumberOfReaders() throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(9, null);
        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                return data.getInt("result");
            }
        }
        return 0;
    }

    /**
     * Fills the caller's ReaderInfo in place. A null holder throws before anything is sent. The
     * fields are overwritten only when a valid reply with data arrives, otherwise they keep their
     * previous values; missing keys read as 0.
     */
    public void getReaderInfo(int readerId, ReaderInfo readerInfo) throws IOException, BarcodeException {
        if (readerInfo == null) {
            throw new RuntimeException("ReaderInfo obj is null");
        }

        Bundle bundle = new Bundle();
        bundle.putInt("readerId", readerId);

        ResponseData responseData = sendMessage(10, bundle);

        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                int facing = data.getInt("facing");
                int orientation = data.getInt("orientation");
                readerInfo.facing = facing;
                readerInfo.orientation = orientation;
            }
        }
    }

    public void lock() throws IOException, BarcodeException {
        sendMessage(CommandCode.CMD_LOCK, null);
    }

    public void unlock() throws IOException, BarcodeException {
        // Code 12 has no named constant and pairs with CMD_LOCK, which is 11.
        sendMessage(12, null);
    }

    /**
     * Sends only code 13 to the server. It neither recreates nor reconnects the local socket
     * itself.
     */
    public void reconnect() throws IOException, BarcodeException {
        sendMessage(13, null);
    }

    /**
     * Sends the property number under "propNum" and returns "result". It falls back to 0 the same
     * way as getNumberOfReaders.
     */
    public int getNumProperty(int propNum) throws IOException, BarcodeException {
        Bundle bundle = new Bundle();
        bundle.putInt("propNum", propNum);

        ResponseData responseData = sendMessage(14, bundle);
        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                return data.getInt("result");
            }
        }
        return 0;
    }

    /**
     * String counterpart of getNumProperty, using command 15. It returns null on timeout, on an
     * invalid reply, on missing data or on a missing "result" key.
     */
    public String getStrProperty(int propNum) throws IOException, BarcodeException {
        Bundle bundle = new Bundle();
        bundle.putInt("propNum", propNum);

        ResponseData responseData = sendMessage(15, bundle);
        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                return data.getString("result");
            }
        }
        return null;
    }

    /**
     * Same shape as getNumProperty, but the number goes under "paramNum" with command 16.
     */
    public int getNumParameter(int paramNum) throws IOException, BarcodeException {
        Bundle bundle = new Bundle();
        bundle.putInt("paramNum", paramNum);

        ResponseData responseData = sendMessage(16, bundle);
        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                return data.getInt("result");
            }
        }
        return 0;
    }

    /**
     * String counterpart of getNumParameter, using command 17. It returns null under the same
     * conditions as getStrProperty.
     */
    public String getStrParameter(int paramNum) throws IOException, BarcodeException {
        Bundle bundle = new Bundle();
        bundle.putInt("paramNum", paramNum);

        ResponseData responseData = sendMessage(17, bundle);
        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                return data.getString("result");
            }
        }
        return null;
    }

    /**
     * Code 18 with no arguments; no reply data is read.
     */
    public void setDefaultParameters() throws IOException, BarcodeException {
        sendMessage(18, null);
    }

    /**
     * Sends a copy of the buffer's bytes inside the request under "callbackBuffer". Nothing from
     * the reply is written back into buffer; preview bytes arrive later as event 107.
     */
    public void addCallbackBuffer(byte[] buffer) throws IOException, BarcodeException {
        Bundle bundle = new Bundle();
        bundle.putByteArray("callbackBuffer", buffer);
        sendMessage(CommandCode.CMD_ADD_CALLBACK_BUFFER, bundle);
    }

    /**
     * Sends the path and two flags under "FilePath", "forceDownload" and "IgnoreSignature".
     * Returns "result", or 0 on timeout or an invalid reply.
     */
    public int FWUpdate(String filePath, boolean forceDownload, boolean ignoreSignature) throws IOException, BarcodeException {
        Bundle bundle = new Bundle();
        bundle.putString("FilePath", filePath);
        bundle.putBoolean("forceDownload", forceDownload);
        bundle.putBoolean("IgnoreSignature", ignoreSignature);

        ResponseData responseData = sendMessage(20, bundle);
        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                return data.getInt("result");
            }
        }
        return 0;
    }

    /**
     * Stores frameCallback only after the server accepts command 21. Frames then arrive as event
     * 101 on the reader thread; if the reply is invalid or times out, the previous callback stays
     * in place.
     */
    public void startVideoCapture(FrameCallback frameCallback) throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(21, null);
        if (ResponseChecker.isValid(responseData)) {
            videoCaptureCallback = frameCallback;
        }
    }

    /**
     * Same as startVideoCapture, but uses command 22, and its frames arrive as event 102.
     */
    public void startViewFinder(FrameCallback frameCallback) throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(22, null);
        if (ResponseChecker.isValid(responseData)) {
            viewFinderCallback = frameCallback;
        }
    }

    public void startPreview() throws IOException, BarcodeException {
        sendMessage(23, null);
    }

    public void stopPreview() throws IOException, BarcodeException {
        sendMessage(24, null);
    }

    /**
     * Sends the mode and returns "result". It falls back to -1 when the key is absent, the reply
     * is invalid or it timed out.
     */
    public int startHandsFreeDecode(int mode) throws IOException, BarcodeException {
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        ResponseData responseData = sendMessage(25, bundle);
        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                return data.getInt("result", -1);
            }
        }
        return -1;
    }

    /**
     * Returns false both when the server reports false and when no valid reply arrives.
     */
    public boolean previewEnabled() throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(26, null);
        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                return data.getBoolean("result", false);
            }
        }
        return false;
    }

    /**
     * Zoom progress comes back later as event 108 to the ZoomChangeListener, not in this reply.
     */
    public void startSmoothZoom(int value) throws IOException, BarcodeException {
        Bundle bundle = new Bundle();
        bundle.putInt("value", value);
        sendMessage(27, bundle);
    }

    public void stopSmoothZoom() throws IOException, BarcodeException {
        sendMessage(28, null);
    }

    /**
     * Passes degrees as given; no range check is made on this side.
     */
    public void setDisplayOrientation(int degrees) throws IOException, BarcodeException {
        Bundle bundle = new Bundle();
        bundle.putInt("degrees", degrees);
        sendMessage(29, bundle);
    }

    public int getDecodeCount() throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(30, null);
        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                return data.getInt("result", 0);
            }
        }
        return 0;
    }

    /**
     * Returns the raw bytes under "result" without parsing them. Returns null when no valid reply
     * arrives or the key is missing.
     */
    public byte[] getLastDecImage() throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(31, null);
        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                return data.getByteArray("result");
            }
        }
        return null;
    }

    /**
     * Registers the callback only if command 33 is accepted. The focus outcome arrives as event
     * 103 with a "success" flag.
     */
    public void autoFocus(AutoFocusCallback callback) throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(33, null);
        if (ResponseChecker.isValid(responseData)) {
            autoFocusCallback = callback;
        }
    }

    public void cancelAutoFocus() throws IOException, BarcodeException {
        sendMessage(34, null);
    }

    public void setAutoFocusDelay(int initialDelay, int secondaryDelay) throws IOException, BarcodeException {
        Bundle bundle = new Bundle();
        bundle.putInt("initialDelay", initialDelay);
        bundle.putInt("secondaryDelay", secondaryDelay);
        sendMessage(35, bundle);
    }

    /**
     * The request carries no arguments. The registered callback serves both event 100 (decoded
     * data) and event 104 (reader events).
     */
    public void setDecodeCallback(DecodeCallback decodeCallBack) throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(36, null);
        if (ResponseChecker.isValid(responseData)) {
            mDecodeCallBack = decodeCallBack;
        }
    }

    /**
     * Command 37 starts the capture. The image arrives as event 105 to pictureCallback with its
     * format, width and height.
     */
    public void takePicture(PictureCallback callback) throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(37, null);
        if (ResponseChecker.isValid(responseData)) {
            pictureCallback = callback;
        }
    }

    /**
     * Frames arrive as event 106. The reader does not clear this callback after a frame, so it
     * stays until it is replaced or uninit runs.
     */
    public void setOneShotPreviewCallback(PreviewCallback callback) throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(38, null);
        if (ResponseChecker.isValid(responseData)) {
            oneShotPreviewCallback = callback;
        }
    }

    /**
     * Frames arrive as event 107 and carry only the data bytes.
     */
    public void setPreviewCallbackWithBuffer(PreviewCallback callback) throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(39, null);
        if (ResponseChecker.isValid(responseData)) {
            previewWithBufferCallback = callback;
        }
    }

    /**
     * Zoom changes arrive as event 108 with the zoom value and a stopped flag.
     */
    public void setZoomChangeListener(ZoomChangeListener callback) throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(40, null);
        if (ResponseChecker.isValid(responseData)) {
            onZoomChangeListener = callback;
        }
    }

    /**
     * Errors arrive as event 109 with a single "error" int.
     */
    public void setErrorCallback(ErrorCallback callback) throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(41, null);
        if (ResponseChecker.isValid(responseData)) {
            errorCallback = callback;
        }
    }

    /**
     * Flattens the parameters to text and splits that text back into a map, so each setting
     * travels as its own String entry in the Bundle; for example, "zoom=2;effect=mono" becomes the
     * keys zoom and effect. A null argument throws before anything is sent, and flatten requires
     * at least one entry.
     */
    public void setParameters(CameraParameters parameters) throws IOException, BarcodeException {
        if (parameters == null) {
            throw new RuntimeException("Parameters is null");
        }
        String flatten = parameters.flatten();
        Map<String, String> parametersFlattern = getParametersFlattern(flatten);
        Bundle bundle = new Bundle();
        for (String key : parametersFlattern.keySet()) {
            bundle.putString(key, parametersFlattern.get(key));
        }
        sendMessage(42, bundle);
    }

    /**
     * Builds a new CameraParameters from every key in the reply Bundle, read with getString. set
     * drops, with a log line, any pair whose key or value contains '=' or ';'. Returns null on
     * timeout or an invalid reply.
     */
    public CameraParameters getParameters() throws IOException, BarcodeException {
        ResponseData responseData = sendMessage(43, null);
        if (ResponseChecker.isValid(responseData)) {
            Bundle data = responseData.getData();
            if (data != null) {
                CameraParameters parameters = new CameraParameters();
                Set<String> keys = data.keySet();
                for (String key : keys) {
                    parameters.set(key, data.getString(key));
                }
                return parameters;
            }
        }
        return null;
    }

    /**
     * Splits on ';' and then at the first '=' of each piece. Pieces without '=' are skipped, a
     * later duplicate key replaces an earlier one, and a value may still contain '=', so "a=b=c"
     * gives key a and value b=c. A null string throws.
     */
    private Map<String, String> getParametersFlattern(String parameters) {
        if (parameters == null) {
            throw new RuntimeException("parameters flattern str is null");
        }
        String[] split = parameters.split(";");
        Map<String, String> retParameters = new HashMap<>();
        for (String str : split) {
            int index = str.indexOf("=");
            if (index != -1) {
                String key = str.substring(0, index);
                String value = str.substring(index + 1);
                retParameters.put(key, value);
            }
        }
        return retParameters;
    }

    /**
     * Request path shared by every command: make sure a queue exists for cmd, empty it, write the
     * request, then block the calling thread on that queue. The queue has to exist before the
     * write so that the reply has a place to land. Returns null when no reply arrives in time.
     */
    private ResponseData sendMessage(int cmd, Bundle bundle) throws IOException, BarcodeException {
        BlockingQueue<ResponseData> messageQueue = deliveryData.get(cmd);
        if (messageQueue == null) {
            // Capacity 1 holds a single reply per code, matching one outstanding request per code.
            ArrayBlockingQueue<ResponseData> queue = new ArrayBlockingQueue<>(1);
            deliveryData.put(cmd, queue);
        }
        // A reply that came after its own request had timed out is dropped, so it is not taken
        // for the reply to this request.
        deliveryData.get(cmd).clear();
        RequestData requestData = new RequestData(cmd, bundle);
        // Written on the caller's thread; the reply is read by the reader thread, not here.
        localSocketUtil.write(requestData);
        return getMessageFromQueue(cmd);
    }

    /**
     * Runs on the reader thread, keyed by the request code derived from the reply code. It throws
     * if this client has not sent that command since the last uninit, and that exception ends the
     * reader loop. A reply that finds an unconsumed one for the same code is dropped.
     */
    private void addMessageIntoQueue(int cmd, ResponseData data) {
        BlockingQueue<ResponseData> messageQueue = deliveryData.get(cmd);
        if (messageQueue == null) {
            throw new RuntimeException("message queue is null");
        }
        messageQueue.offer(data);
    }

    /**
     * Waits up to 3000 ms. A reply whose throwable is set becomes a BarcodeException that wraps
     * it. An interrupt during the wait is printed and treated like a timeout, returning null, and
     * because the exception clears it, the thread's interrupt flag is no longer set afterwards.
     */
    private ResponseData getMessageFromQueue(int cmd) throws BarcodeException {
        BlockingQueue<ResponseData> messageQueue = deliveryData.get(cmd);
        if (messageQueue == null) {
            throw new RuntimeException("message queue is null");
        }
        ResponseData poll = null;
        try {
            poll = messageQueue.poll(3000, TimeUnit.MILLISECONDS);
            if (poll != null && poll.getThrowable() != null) {
                throw new BarcodeException(poll.getThrowable());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return poll;
    }

    /**
     * Submits the loop that owns every read from the socket. It runs until its thread is
     * interrupted or a read returns null; an IOException is logged and the next read is tried.
     * Callbacks run on this thread, so a slow callback also holds back replies that sendMessage is
     * waiting for and can make it time out.
     */
    private void startReadListening() {
        readFuture = executorService.submit(new Runnable() {
            @Override
            public void run() {
                Thread thread = Thread.currentThread();
                while (!thread.isInterrupted()) {
                    try {
                        // Blocks until MessageSocketUtil returns one whole message.
                        ResponseData data = localSocketUtil.read(ResponseData.class);
                        if (data != null) {
                            // Codes 1 to 43 are replies to requests and 100 to 109 are events
                            // pushed by the server. Any other code matches no case and is ignored.
                            int replyCmd = data.getReplyCmd();

                            GatedLog.error(TAG, "client received cmd-->" + replyCmd);

                            switch (replyCmd) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                case 29:
                                case 30:
                                case 31:
                                case 32:
                                case 33:
                                case 34:
                                case 35:
                                case 36:
                                case 37:
                                case 38:
                                case 39:
                                case 40:
                                case 41:
                                case 42:
                                case 43:
                                    // CommandCodes.toRequestCmd turns the reply code back into the
                                    // request code, so the reply lands in the queue that
                                    // sendMessage is polling.
                                    addMessageIntoQueue(CommandCodes.toRequestCmd(replyCmd), data);
                                    break;
                                case 100:
                                    // Reads symbology, length and the data bytes from the event
                                    // Bundle; missing ints read as 0 and a missing array as null.
                                    if (mDecodeCallBack != null) {
                                        Bundle bundle = data.getData();
                                        int symbology = bundle.getInt("symbology");
                                        int length = bundle.getInt("length");
                                        byte[] bytes = bundle.getByteArray("data");
                                        mDecodeCallBack.onDecode(symbology, length, bytes);
                                    }
                                    break;
                                case 101:
                                    // Frame events carry format, width, height and data. Event 101
                                    // feeds the video-capture callback and event 102 the
                                    // view-finder callback.
                                    if (videoCaptureCallback != null) {
                                        Bundle bundle = data.getData();
                                        int format = bundle.getInt("format");
                                        int width = bundle.getInt("width");
                                        int height = bundle.getInt("height");
                                        byte[] bytes = bundle.getByteArray("data");
                                        videoCaptureCallback.onFrame(format, width, height, bytes);
                                    }
                                    break;
                                case 102:
                                    if (viewFinderCallback != null) {
                                        Bundle bundle = data.getData();
                                        int format = bundle.getInt("format");
                                        int width = bundle.getInt("width");
                                        int height = bundle.getInt("height");
                                        byte[] bytes = bundle.getByteArray("data");
                                        viewFinderCallback.onFrame(format, width, height, bytes);
                                    }
                                    break;
                                case 103:
                                    // Event 103 carries only a "success" flag, which reads as
                                    // false if absent.
                                    if (autoFocusCallback != null) {
                                        Bundle bundle = data.getData();
                                        boolean success = bundle.getBoolean("success");
                                        autoFocusCallback.onAutoFocus(success);
                                    }
                                    break;
                                case 104:
                                    // Shares the DecodeCallback with event 100, but calls onEvent
                                    // with the event, info and data values.
                                    if (mDecodeCallBack != null) {
                                        Bundle bundle = data.getData();
                                        int event = bundle.getInt("event");
                                        int info = bundle.getInt("info");
                                        byte[] bytes = bundle.getByteArray("data");
                                        mDecodeCallBack.onEvent(event, info, bytes);
                                    }
                                    break;
                                case 105:
                                    // Same four fields as the frame events, delivered to the
                                    // picture callback.
                                    if (pictureCallback != null) {
                                        Bundle bundle = data.getData();
                                        int format = bundle.getInt("format");
                                        int width = bundle.getInt("width");
                                        int height = bundle.getInt("height");
                                        byte[] bytes = bundle.getByteArray("data");
                                        pictureCallback.onPictureTaken(format, width, height, bytes);
                                    }
                                    break;
                                case 106:
                                    // Event 106 carries only data bytes.
                                    if (oneShotPreviewCallback != null) {
                                        Bundle bundle = data.getData();
                                        byte[] bytes = bundle.getByteArray("data");
                                        oneShotPreviewCallback.onPreviewFrame(bytes);
                                    }
                                    break;
                                case 107:
                                    // Event 107 feeds the callback set by
                                    // setPreviewCallbackWithBuffer.
                                    if (previewWithBufferCallback != null) {
                                        Bundle bundle = data.getData();
                                        byte[] bytes = bundle.getByteArray("data");
                                        previewWithBufferCallback.onPreviewFrame(bytes);
                                    }
                                    break;
                                case 108:
                                    // Reads the zoom value and the stopped flag for the zoom
                                    // listener.
                                    if (onZoomChangeListener != null) {
                                        Bundle bundle = data.getData();
                                        int zoomValue = bundle.getInt("zoomValue");
                                        boolean stopped = bundle.getBoolean("stopped");
                                        onZoomChangeListener.onZoomChanged(zoomValue, stopped);
                                    }
                                    break;
                                case 109:
                                    // Passes the single "error" int to the error callback.
                                    if (errorCallback != null) {
                                        Bundle bundle = data.getData();
                                        int error = bundle.getInt("error");
                                        errorCallback.onError(error);
                                    }
                                    break;
                            }
                        } else {
                            // no message could be read: stop listening
                            break;
                        }
                    } catch (IOException e) {
                        // The loop goes on after this, so a failed read does not stop the reader;
                        // only a null read or an interrupt does.
                        e.printStackTrace();
                        GatedLog.error(TAG, "client read msg exception");
                    }
                }
            }
        });
    }

    /**
     * Called on the reader thread with a frame's format, width, height and bytes, for events 101
     * and 102.
     */
    public interface FrameCallback {
        void onFrame(int format, int width, int height, byte[] frame);
    }

    /**
     * Called on the reader thread for event 103 with the focus outcome.
     */
    public interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }

    /**
     * onDecode serves event 100 and onEvent serves event 104, both on the reader thread.
     */
    public interface DecodeCallback {
        void onDecode(int symbology, int length, byte[] data);

        void onEvent(int event, int info, byte[] data);
    }

    /**
     * Called on the reader thread for event 105 with the captured image and its dimensions.
     */
    public interface PictureCallback {
        void onPictureTaken(int format, int width, int height, byte[] data);
    }

    /**
     * Shared by the one-shot preview callback (event 106) and the buffered preview callback (event
     * 107).
     */
    public interface PreviewCallback {
        void onPreviewFrame(byte[] data);
    }

    /**
     * Called on the reader thread for event 108.
     */
    public interface ZoomChangeListener {
        void onZoomChanged(int zoomValue, boolean stopped);
    }

    /**
     * Called on the reader thread for event 109.
     */
    public interface ErrorCallback {
        void onError(int error);
    }

    /**
     * Mutable holder that getReaderInfo fills. FACING_BACK and FACING_FRONT name the two values
     * that facing is compared against.
     */
    public static class ReaderInfo {
        public static final int FACING_BACK = 0;
        public static final int FACING_FRONT = 1;

        public int facing;
        public int orientation;
    }

    /**
     * String-keyed map of camera settings that moves to and from the server as
     * "key=value;key=value" text. Setters store text forms and typed getters parse them back,
     * returning defaults or null when a key is missing. The constructor is private, so only code
     * in LocalClientControl can create one, which getParameters does.
     */
    public class CameraParameters {
        /**
         * Public value names for the string setters; set stores them unchanged.
         */
        public static final String WHITE_BALANCE_AUTO = "auto";
        public static final String WHITE_BALANCE_INCANDESCENT = "incandescent";
        public static final String WHITE_BALANCE_FLUORESCENT = "fluorescent";
        public static final String WHITE_BALANCE_WARM_FLUORESCENT = "warm-fluorescent";
        public static final String WHITE_BALANCE_DAYLIGHT = "daylight";
        public static final String WHITE_BALANCE_CLOUDY_DAYLIGHT = "cloudy-daylight";
        public static final String WHITE_BALANCE_TWILIGHT = "twilight";
        public static final String WHITE_BALANCE_SHADE = "shade";
        public static final String EFFECT_NONE = "none";
        public static final String EFFECT_MONO = "mono";
        public static final String EFFECT_NEGATIVE = "negative";
        public static final String EFFECT_SOLARIZE = "solarize";
        public static final String EFFECT_SEPIA = "sepia";
        public static final String EFFECT_POSTERIZE = "posterize";
        public static final String EFFECT_WHITEBOARD = "whiteboard";
        public static final String EFFECT_BLACKBOARD = "blackboard";
        public static final String EFFECT_AQUA = "aqua";
        public static final String ANTIBANDING_AUTO = "auto";
        public static final String ANTIBANDING_50HZ = "50hz";
        public static final String ANTIBANDING_60HZ = "60hz";
        public static final String ANTIBANDING_OFF = "off";
        public static final String FLASH_MODE_OFF = "off";
        public static final String FLASH_MODE_AUTO = "auto";
        public static final String FLASH_MODE_ON = "on";
        public static final String FLASH_MODE_RED_EYE = "red-eye";
        public static final String FLASH_MODE_TORCH = "torch";
        public static final String SCENE_MODE_AUTO = "auto";
        public static final String SCENE_MODE_ACTION = "action";
        public static final String SCENE_MODE_PORTRAIT = "portrait";
        public static final String SCENE_MODE_LANDSCAPE = "landscape";
        public static final String SCENE_MODE_NIGHT = "night";
        public static final String SCENE_MODE_NIGHT_PORTRAIT = "night-portrait";
        public static final String SCENE_MODE_THEATRE = "theatre";
        public static final String SCENE_MODE_BEACH = "beach";
        public static final String SCENE_MODE_SNOW = "snow";
        public static final String SCENE_MODE_SUNSET = "sunset";
        public static final String SCENE_MODE_STEADYPHOTO = "steadyphoto";
        public static final String SCENE_MODE_FIREWORKS = "fireworks";
        public static final String SCENE_MODE_SPORTS = "sports";
        public static final String SCENE_MODE_PARTY = "party";
        public static final String SCENE_MODE_CANDLELIGHT = "candlelight";
        public static final String SCENE_MODE_BARCODE = "barcode";
        public static final String FOCUS_MODE_AUTO = "auto";
        public static final String FOCUS_MODE_INFINITY = "infinity";
        public static final String FOCUS_MODE_MACRO = "macro";
        public static final String FOCUS_MODE_FIXED = "fixed";
        public static final String FOCUS_MODE_EDOF = "edof";
        public static final String FOCUS_MODE_CONTINUOUS_VIDEO = "continuous-video";

        /**
         * Positions in the arrays filled by getFocusDistances, which has three slots, and
         * getPreviewFpsRange, which has two.
         */
        public static final int FOCUS_DISTANCE_NEAR_INDEX = 0;
        public static final int FOCUS_DISTANCE_OPTIMAL_INDEX = 1;
        public static final int FOCUS_DISTANCE_FAR_INDEX = 2;
        public static final int PREVIEW_FPS_MIN_INDEX = 0;
        public static final int PREVIEW_FPS_MAX_INDEX = 1;

        /**
         * Map keys. The supported-values list for a key is stored under the key plus
         * SUPPORTED_VALUES_SUFFIX, for example "preview-size-values".
         */
        private static final String KEY_PREVIEW_SIZE = "preview-size";
        private static final String KEY_PREVIEW_FORMAT = "preview-format";
        private static final String KEY_PREVIEW_FRAME_RATE = "preview-frame-rate";
        private static final String KEY_PREVIEW_FPS_RANGE = "preview-fps-range";
        private static final String KEY_PICTURE_SIZE = "picture-size";
        private static final String KEY_PICTURE_FORMAT = "picture-format";
        private static final String KEY_JPEG_THUMBNAIL_SIZE = "jpeg-thumbnail-size";
        private static final String KEY_JPEG_THUMBNAIL_WIDTH = "jpeg-thumbnail-width";
        private static final String KEY_JPEG_THUMBNAIL_HEIGHT = "jpeg-thumbnail-height";
        private static final String KEY_JPEG_THUMBNAIL_QUALITY = "jpeg-thumbnail-quality";
        private static final String KEY_JPEG_QUALITY = "jpeg-quality";
        private static final String KEY_ROTATION = "rotation";
        private static final String KEY_GPS_LATITUDE = "gps-latitude";
        private static final String KEY_GPS_LONGITUDE = "gps-longitude";
        private static final String KEY_GPS_ALTITUDE = "gps-altitude";
        private static final String KEY_GPS_TIMESTAMP = "gps-timestamp";
        private static final String KEY_GPS_PROCESSING_METHOD = "gps-processing-method";
        private static final String KEY_WHITE_BALANCE = "whitebalance";
        private static final String KEY_EFFECT = "effect";
        private static final String KEY_ANTIBANDING = "antibanding";
        private static final String KEY_SCENE_MODE = "scene-mode";
        private static final String KEY_FLASH_MODE = "flash-mode";
        private static final String KEY_FOCUS_MODE = "focus-mode";
        private static final String KEY_FOCAL_LENGTH = "focal-length";
        private static final String KEY_HORIZONTAL_VIEW_ANGLE = "horizontal-view-angle";
        private static final String KEY_VERTICAL_VIEW_ANGLE = "vertical-view-angle";
        private static final String KEY_EXPOSURE_COMPENSATION = "exposure-compensation";
        private static final String KEY_MAX_EXPOSURE_COMPENSATION = "max-exposure-compensation";
        private static final String KEY_MIN_EXPOSURE_COMPENSATION = "min-exposure-compensation";
        private static final String KEY_EXPOSURE_COMPENSATION_STEP = "exposure-compensation-step";
        private static final String KEY_ZOOM = "zoom";
        private static final String KEY_MAX_ZOOM = "max-zoom";
        private static final String KEY_ZOOM_RATIOS = "zoom-ratios";
        private static final String KEY_ZOOM_SUPPORTED = "zoom-supported";
        private static final String KEY_SMOOTH_ZOOM_SUPPORTED = "smooth-zoom-supported";
        private static final String KEY_FOCUS_DISTANCES = "focus-distances";
        private static final String SUPPORTED_VALUES_SUFFIX = "-values";
        private static final String TRUE = "true";
        /**
         * Text forms of pixel formats; formatPixelFormat and parseFormat convert between these and
         * ImageFormat ints.
         */
        private static final String PIXEL_FORMAT_YUV422SP = "yuv422sp";
        private static final String PIXEL_FORMAT_YUV420SP = "yuv420sp";
        private static final String PIXEL_FORMAT_YUV422I = "yuv422i-yuyv";
        private static final String PIXEL_FORMAT_RGB565 = "rgb565";
        private static final String PIXEL_FORMAT_JPEG = "jpeg";

        /**
         * Backing store. Because it is a HashMap, flatten and dump emit entries in no fixed order.
         */
        private HashMap<String, String> parameterMap = new HashMap<>();

        private CameraParameters() {

        }

        /**
         * Logs the entry count and then each pair at error level under the outer TAG.
         */
        public void dump() {
            Log.e(TAG, "dump: size=" + parameterMap.size());
            for (String key : parameterMap.keySet()) {
                Log.e(TAG, "dump: " + key + "=" + parameterMap.get(key));
            }
        }

        /**
         * Appends key=value plus ';' for each entry and then deletes the last ';', so {zoom=2,
         * effect=mono} gives "zoom=2;effect=mono" in map order. The deletion requires at least one
         * entry, since an empty map leads to deleteCharAt(-1), which throws
         * StringIndexOutOfBoundsException.
         */
        public String flatten() {
            StringBuilder result = new StringBuilder();
            for (String key : parameterMap.keySet()) {
                result.append(key).append("=").append(parameterMap.get(key)).append(";");
            }
            result.deleteCharAt(result.length() - 1);
            return result.toString();
        }

        /**
         * Replaces all contents with the pairs in flattened. StringTokenizer skips empty pieces
         * such as the one in "a=1;;b=2", pieces without '=' are ignored, and each key ends at the
         * first '='.
         */
        public void unflatten(String flattened) {
            parameterMap.clear();
            StringTokenizer st = new StringTokenizer(flattened, ";");
            while (st.hasMoreElements()) {
                String s = st.nextToken();
                int index = s.indexOf('=');
                if (index == -1) {
                    continue;
                }
                String k = s.substring(0, index);
                String v = s.substring(index + 1);
                parameterMap.put(k, v);
            }
        }

        public void remove(String key) {
            parameterMap.remove(key);
        }

        /**
         * Rejects a key or value containing '=' or ';', because those characters separate entries
         * in the flattened form. A rejection only logs and leaves the map unchanged; it does not
         * throw.
         */
        public void set(String key, String value) {
            if (key.indexOf('=') != -1 || key.indexOf(';') != -1) {
                Log.e(TAG, "Key \"" + key + "\" contains invalid character (= or ;)");
                return;
            }
            if (value.indexOf('=') != -1 || value.indexOf(';') != -1) {
                Log.e(TAG, "Value \"" + value + "\" contains invalid character (= or ;)");
                return;
            }
            parameterMap.put(key, value);
        }

        /**
         * Only the key is checked, because Integer.toString yields only digits and an optional
         * '-', neither of which can break the format.
         */
        public void set(String key, int value) {
            if (key.indexOf('=') != -1 || key.indexOf(';') != -1) {
                Log.e(TAG, "Key \"" + key + "\" contains invalid character (= or ;)");
                return;
            }
            parameterMap.put(key, Integer.toString(value));
        }

        public String get(String key) {
            return parameterMap.get(key);
        }

        /**
         * Returns -1 when the key is missing or is not an integer.
         */
        public int getInt(String key) {
            return getIntOrDefault(key, -1);
        }

        // Splits a comma delimited string to an ArrayList of String.
        // Return null if the passing string is null.
        private ArrayList<String> parseStringList(String sizeString) {
            if (sizeString == null) {
                return null;
            }

            // An empty string gives an empty list rather than null.
            StringTokenizer st = new StringTokenizer(sizeString, ",");
            ArrayList<String> list = new ArrayList<>();
            while (st.hasMoreElements()) {
                list.add(st.nextToken());
            }

            return list;
        }

        // Splits a comma delimited string to an ArrayList of Integer.
        // Return null if the passing string is null or the size is 0.
        private ArrayList<Integer> parseIntList(String sizeString) {
            if (sizeString == null) {
                return null;
            }

            StringTokenizer st = new StringTokenizer(sizeString, ",");
            ArrayList<Integer> list = new ArrayList<>();
            while (st.hasMoreElements()) {
                // A non-numeric token throws NumberFormatException out of this method, since
                // nothing here catches it.
                list.add(Integer.parseInt(st.nextToken()));
            }
            // Return null if there is no elements found.
            if (list.size() == 0) {
                return null;
            }
            return list;
        }

        /**
         * Writes each comma-separated token into range in order, so "15000,30000" sets
         * range[0]=15000 and range[1]=30000. A null string leaves the array untouched, more tokens
         * than slots throw ArrayIndexOutOfBoundsException, and fewer tokens leave the remaining
         * slots unchanged.
         */
        private void parseRange(String rangeString, int[] range) {
            if (rangeString == null) {
                return;
            }

            int index = 0;
            StringTokenizer st = new StringTokenizer(rangeString, ",");
            while (st.hasMoreElements()) {
                range[index++] = Integer.parseInt(st.nextToken());
            }
        }

        /**
         * Fills the array the same way as parseRange, but with floats; it serves the focus
         * distances.
         */
        private void parseFloatArray(String arrayString, float[] array) {
            if (arrayString == null) {
                return;
            }

            int index = 0;
            StringTokenizer st = new StringTokenizer(arrayString, ",");
            while (st.hasMoreElements()) {
                array[index++] = Float.parseFloat(st.nextToken());
            }
        }

        /**
         * Catches Throwable, so a missing key (Float.parseFloat(null) throws NullPointerException)
         * and unparsable text both give defaultValue.
         */
        private float getFloat(String key, float defaultValue) {
            try {
                return Float.parseFloat(parameterMap.get(key));
            } catch (Throwable e) {
                return defaultValue;
            }
        }

        /**
         * A missing key makes Integer.parseInt(null) throw NumberFormatException, which is caught
         * here and gives defaultValue, as does unparsable text.
         */
        private int getIntOrDefault(String key, int defaultValue) {
            try {
                return Integer.parseInt(parameterMap.get(key));
            } catch (Throwable e) {
                return defaultValue;
            }
        }


        /**
         * Parses "640x480,320x240" into two Size objects. Tokens without an 'x' are skipped, and
         * the result is null if none remain.
         */
        private ArrayList<Size> parseSizeList(String sizeString) {
            if (sizeString == null) {
                return null;
            }

            StringTokenizer st = new StringTokenizer(sizeString, ",");
            ArrayList<Size> siezeList = new ArrayList<>();
            while (st.hasMoreElements()) {
                Size size = parseSize(st.nextToken());
                if (size != null) {
                    siezeList.add(size);
                }
            }
            // Return null if there is no elements found.
            if (siezeList.size() == 0) {
                return null;
            }
            return siezeList;
        }

        /**
         * Splits at the first 'x', so "640x480" gives width 640 and height 480. A string with no
         * 'x' yields null, and non-numeric halves throw NumberFormatException.
         */
        private Size parseSize(String sizeString) {
            if (sizeString == null) {
                return null;
            }
            int pos = sizeString.indexOf('x');
            if (pos != -1) {
                String width = sizeString.substring(0, pos);
                String height = sizeString.substring(pos + 1);
                return new Size(Integer.parseInt(width),
                        Integer.parseInt(height));
            }
            return null;
        }

        /**
         * Parses parenthesised pairs such as "(1,2),(3,4)", each into a new int[2] through
         * parseRange. Returns null unless the text starts with '(' and ends with ')'.
         */
        private ArrayList<int[]> parseRangeList(String rangeString) {
            if (rangeString == null ||
                    rangeString.charAt(0) != '(' ||
                    rangeString.charAt(rangeString.length() - 1) != ')') {
                return null;
            }

            ArrayList<int[]> rangeList = new ArrayList<>();
            int fromIndex = 1, endIndex = 0;
            do {
                int range[] = new int[2];
                // For "(1,2),(3,4)", which has length 11: searching from 1 finds "),(" at 4, so
                // "1,2" is parsed and fromIndex becomes 7. The next search fails, endIndex becomes
                // 10, "3,4" is parsed, and the loop stops because 10 is the last index.
                endIndex = rangeString.indexOf("),(", fromIndex);
                if (endIndex == -1) {
                    endIndex = rangeString.length() - 1;
                }
                parseRange(rangeString.substring(fromIndex, endIndex), range);
                rangeList.add(range);
                // Adding 3 steps over the "),(" separator to the first character of the next pair.
                fromIndex = endIndex + 3;
            } while (endIndex != rangeString.length() - 1);

            if (rangeList.size() == 0) {
                return null;
            }
            return rangeList;
        }

        /**
         * Maps an ImageFormat int to its text form. Any format not listed gives null, which the
         * format setters turn into IllegalArgumentException.
         */
        private String formatPixelFormat(int pixelFormat) {
            String pixelFormatString = null;
            switch (pixelFormat) {
                case ImageFormat.YUY2:
                    pixelFormatString = PIXEL_FORMAT_YUV422I;
                    break;

                case ImageFormat.NV21:
                    pixelFormatString = PIXEL_FORMAT_YUV420SP;
                    break;

                case ImageFormat.JPEG:
                    pixelFormatString = PIXEL_FORMAT_JPEG;
                    break;

                case ImageFormat.RGB_565:
                    pixelFormatString = PIXEL_FORMAT_RGB565;
                    break;

                case ImageFormat.NV16:
                    pixelFormatString = PIXEL_FORMAT_YUV422SP;
                    break;
            }
            return pixelFormatString;
        }

        /**
         * Inverse of formatPixelFormat. Null or unknown text gives 0, the value of
         * ImageFormat.UNKNOWN, which the supported-format lists filter out.
         */
        private int parseFormat(String format) {
            if (format == null) {
                return 0;
            }
            if(format.equals(PIXEL_FORMAT_YUV422SP)){
                return ImageFormat.NV16;
            }else if(format.equals(PIXEL_FORMAT_YUV420SP)){
                return ImageFormat.NV21;
            }else if(format.equals(PIXEL_FORMAT_YUV422I)){
                return ImageFormat.YUY2;
            }else if(format.equals(PIXEL_FORMAT_RGB565)){
                return ImageFormat.RGB_565;
            }else if(format.equals(PIXEL_FORMAT_JPEG)){
                return ImageFormat.JPEG;
            }else {
                return 0;
            }
        }

        /**
         * Stores the size as "WxH", so 640 and 480 become "640x480", the form that parseSize reads
         * back.
         */
        public void setPreviewSize(int width, int height) {
            String v = Integer.toString(width) + "x" + Integer.toString(height);
            set(KEY_PREVIEW_SIZE, v);
        }

        /**
         * Returns null when no preview size is set.
         */
        public Size getPreviewSize() {
            return parseSize(get(KEY_PREVIEW_SIZE));
        }

        /**
         * Reads the list from "preview-size-values". Returns null when that key is absent or no
         * entry parses.
         */
        public List<Size> getSupportedPreviewSizes() {
            String str = get(KEY_PREVIEW_SIZE + SUPPORTED_VALUES_SUFFIX);
            return parseSizeList(str);
        }

        /**
         * Width and height are kept under two separate keys, unlike the preview and picture sizes,
         * which each use one "WxH" value.
         */
        public void setJpegThumbnailSize(int width, int height) {
            set(KEY_JPEG_THUMBNAIL_WIDTH, width);
            set(KEY_JPEG_THUMBNAIL_HEIGHT, height);
        }

        /**
         * Each missing half reads as -1 through getInt, so an unset thumbnail size gives Size(-1,
         * -1) rather than null.
         */
        public Size getJpegThumbnailSize() {
            return new Size(getInt(KEY_JPEG_THUMBNAIL_WIDTH), getInt(KEY_JPEG_THUMBNAIL_HEIGHT));
        }

        /**
         * Reads the supported list from "jpeg-thumbnail-size-values", a combined key that the
         * setter above does not write.
         */
        public List<Size> getSupportedJpegThumbnailSizes() {
            String str = get(KEY_JPEG_THUMBNAIL_SIZE + SUPPORTED_VALUES_SUFFIX);
            return parseSizeList(str);
        }

        public void setJpegThumbnailQuality(int quality) {
            set(KEY_JPEG_THUMBNAIL_QUALITY, quality);
        }

        /**
         * Returns -1 when unset or unparsable; getJpegQuality behaves the same way.
         */
        public int getJpegThumbnailQuality() {
            return getInt(KEY_JPEG_THUMBNAIL_QUALITY);
        }

        public void setJpegQuality(int quality) {
            set(KEY_JPEG_QUALITY, quality);
        }

        public int getJpegQuality() {
            return getInt(KEY_JPEG_QUALITY);
        }

        /**
         * Stores a single frame rate under "preview-frame-rate"; the fps range below uses a
         * separate key.
         */
        @Deprecated
        public void setPreviewFrameRate(int fps) {
            set(KEY_PREVIEW_FRAME_RATE, fps);
        }

        @Deprecated
        public int getPreviewFrameRate() {
            return getInt(KEY_PREVIEW_FRAME_RATE);
        }

        /**
         * Returns null when the supported list is missing or empty.
         */
        @Deprecated
        public List<Integer> getSupportedPreviewFrameRates() {
            String str = get(KEY_PREVIEW_FRAME_RATE + SUPPORTED_VALUES_SUFFIX);
            return parseIntList(str);
        }

        /**
         * Stored as "min,max", so 15000 and 30000 become "15000,30000"; no check is made that min
         * is not above max.
         */
        public void setPreviewFpsRange(int min, int max) {
            set(KEY_PREVIEW_FPS_RANGE, min + "," + max);
        }

        /**
         * Requires an array of exactly two elements, indexed by PREVIEW_FPS_MIN_INDEX and
         * PREVIEW_FPS_MAX_INDEX. If no range is stored, the array keeps its contents.
         */
        public void getPreviewFpsRange(int[] range) {
            if (range == null || range.length != 2) {
                throw new IllegalArgumentException(
                        "range must be an array with two elements.");
            }
            parseRange(get(KEY_PREVIEW_FPS_RANGE), range);
        }

        /**
         * Expects the "(min,max),(min,max)" form that parseRangeList handles.
         */
        public List<int[]> getSupportedPreviewFpsRanges() {
            String str = get(KEY_PREVIEW_FPS_RANGE + SUPPORTED_VALUES_SUFFIX);
            return parseRangeList(str);
        }

        /**
         * Accepts only the five ImageFormat values known to formatPixelFormat and throws for any
         * other.
         */
        public void setPreviewFormat(int pixel_format) {
            String s = formatPixelFormat(pixel_format);
            if (s == null) {
                throw new IllegalArgumentException("Invalid pixel_format=" + pixel_format);
            }

            set(KEY_PREVIEW_FORMAT, s);
        }

        /**
         * Returns 0 when the format is unset or unrecognised.
         */
        public int getPreviewFormat() {
            return parseFormat(get(KEY_PREVIEW_FORMAT));
        }

        /**
         * Builds the list from "preview-format-values", dropping names that parseFormat does not
         * recognise.
         */
        public List<Integer> getSupportedPreviewFormats() {
            String str = get(KEY_PREVIEW_FORMAT + SUPPORTED_VALUES_SUFFIX);
            ArrayList<String> strList = parseStringList(str);
            ArrayList<Integer> formatList = new ArrayList<>();
            for (String s : strList) {
                int f = parseFormat(s);
                if (f == 0) {
                    continue;
                }
                formatList.add(f);
            }
            return formatList;
        }

        /**
         * Uses the same "WxH" form as setPreviewSize.
         */
        public void setPictureSize(int width, int height) {
            String v = Integer.toString(width) + "x" + Integer.toString(height);
            set(KEY_PICTURE_SIZE, v);
        }

        public Size getPictureSize() {
            return parseSize(get(KEY_PICTURE_SIZE));
        }

        public List<Size> getSupportedPictureSizes() {
            String str = get(KEY_PICTURE_SIZE + SUPPORTED_VALUES_SUFFIX);
            return parseSizeList(str);
        }

        /**
         * Same rule as setPreviewFormat, applied to the picture format key.
         */
        public void setPictureFormat(int pixel_format) {
            String s = formatPixelFormat(pixel_format);
            if (s == null) {
                throw new IllegalArgumentException("Invalid pixel_format=" + pixel_format);
            }
            set(KEY_PICTURE_FORMAT, s);
        }

        public int getPictureFormat() {
            return parseFormat(get(KEY_PICTURE_FORMAT));
        }

        /**
         * Same filtering as getSupportedPreviewFormats, reading "picture-format-values".
         */
        public List<Integer> getSupportedPictureFormats() {
            String str = get(KEY_PICTURE_FORMAT + SUPPORTED_VALUES_SUFFIX);
            ArrayList<String> strList = parseStringList(str);
            ArrayList<Integer> formatList = new ArrayList<>();
            for (String s : strList) {
                int f = parseFormat(s);
                if (f == 0) {
                    continue;
                }
                formatList.add(f);
            }
            return formatList;
        }

        /**
         * Accepts only 0, 90, 180 or 270; any other value, such as 45, throws
         * IllegalArgumentException.
         */
        public void setRotation(int rotation) {
            if (rotation == 0 || rotation == 90 || rotation == 180
                    || rotation == 270) {
                set(KEY_ROTATION, Integer.toString(rotation));
            } else {
                throw new IllegalArgumentException("Invalid rotation=" + rotation);
            }
        }

        /**
         * Stored in Double.toString form, so 12.5 becomes "12.5". That form contains no '=' or
         * ';', so set always accepts it.
         */
        public void setGpsLatitude(double latitude) {
            set(KEY_GPS_LATITUDE, Double.toString(latitude));
        }

        public void setGpsLongitude(double longitude) {
            set(KEY_GPS_LONGITUDE, Double.toString(longitude));
        }

        public void setGpsAltitude(double altitude) {
            set(KEY_GPS_ALTITUDE, Double.toString(altitude));
        }

        /**
         * Stores the long in decimal.
         */
        public void setGpsTimestamp(long timestamp) {
            set(KEY_GPS_TIMESTAMP, Long.toString(timestamp));
        }

        /**
         * A processing method that contains '=' or ';' is dropped by set with a log line.
         */
        public void setGpsProcessingMethod(String processing_method) {
            set(KEY_GPS_PROCESSING_METHOD, processing_method);
        }

        /**
         * Removes all five GPS keys; HashMap.remove ignores any key that was never set.
         */
        public void removeGpsData() {
            remove(KEY_GPS_LATITUDE);
            remove(KEY_GPS_LONGITUDE);
            remove(KEY_GPS_ALTITUDE);
            remove(KEY_GPS_TIMESTAMP);
            remove(KEY_GPS_PROCESSING_METHOD);
        }

        /**
         * The string-mode getters return the stored text as is, or null when it is unset.
         */
        public String getWhiteBalance() {
            return get(KEY_WHITE_BALANCE);
        }

        public void setWhiteBalance(String value) {
            set(KEY_WHITE_BALANCE, value);
        }

        /**
         * The supported lists are comma-separated and stored under the key plus "-values". Each
         * one returns null when its key is absent.
         */
        public List<String> getSupportedWhiteBalance() {
            String str = get(KEY_WHITE_BALANCE + SUPPORTED_VALUES_SUFFIX);
            return parseStringList(str);
        }

        public String getEffect() {
            return get(KEY_EFFECT);
        }

        public void setEffect(String value) {
            set(KEY_EFFECT, value);
        }

        public List<String> getSupportedEffects() {
            String str = get(KEY_EFFECT + SUPPORTED_VALUES_SUFFIX);
            return parseStringList(str);
        }

        public String getAntibanding() {
            return get(KEY_ANTIBANDING);
        }

        public void setAntibanding(String antibanding) {
            set(KEY_ANTIBANDING, antibanding);
        }

        public List<String> getSupportedAntibanding() {
            String str = get(KEY_ANTIBANDING + SUPPORTED_VALUES_SUFFIX);
            return parseStringList(str);
        }

        public String getSceneMode() {
            return get(KEY_SCENE_MODE);
        }

        public void setSceneMode(String value) {
            set(KEY_SCENE_MODE, value);
        }

        public List<String> getSupportedSceneModes() {
            String str = get(KEY_SCENE_MODE + SUPPORTED_VALUES_SUFFIX);
            return parseStringList(str);
        }

        public String getFlashMode() {
            return get(KEY_FLASH_MODE);
        }

        public void setFlashMode(String value) {
            set(KEY_FLASH_MODE, value);
        }

        public List<String> getSupportedFlashModes() {
            String str = get(KEY_FLASH_MODE + SUPPORTED_VALUES_SUFFIX);
            return parseStringList(str);
        }

        public String getFocusMode() {
            return get(KEY_FOCUS_MODE);
        }

        public void setFocusMode(String value) {
            set(KEY_FOCUS_MODE, value);
        }

        public List<String> getSupportedFocusModes() {
            String str = get(KEY_FOCUS_MODE + SUPPORTED_VALUES_SUFFIX);
            return parseStringList(str);
        }

        /**
         * Parses directly instead of going through getFloat, so a missing key throws
         * NullPointerException and bad text throws NumberFormatException; the two view-angle
         * getters behave the same way.
         */
        public float getFocalLength() {
            return Float.parseFloat(get(KEY_FOCAL_LENGTH));
        }

        public float getHorizontalViewAngle() {
            return Float.parseFloat(get(KEY_HORIZONTAL_VIEW_ANGLE));
        }

        public float getVerticalViewAngle() {
            return Float.parseFloat(get(KEY_VERTICAL_VIEW_ANGLE));
        }

        /**
         * Defaults to 0 when unset or unparsable, as do the min and max exposure getters and the
         * zoom integer getters.
         */
        public int getExposureCompensation() {
            return getIntOrDefault(KEY_EXPOSURE_COMPENSATION, 0);
        }

        public void setExposureCompensation(int value) {
            set(KEY_EXPOSURE_COMPENSATION, value);
        }

        public int getMaxExposureCompensation() {
            return getIntOrDefault(KEY_MAX_EXPOSURE_COMPENSATION, 0);
        }

        public int getMinExposureCompensation() {
            return getIntOrDefault(KEY_MIN_EXPOSURE_COMPENSATION, 0);
        }

        /**
         * Reads through getFloat with a default of 0.
         */
        public float getExposureCompensationStep() {
            return getFloat(KEY_EXPOSURE_COMPENSATION_STEP, 0);
        }

        public int getZoom() {
            return getIntOrDefault(KEY_ZOOM, 0);
        }

        public void setZoom(int value) {
            set(KEY_ZOOM, value);
        }

        /**
         * True only when the stored text is exactly "true"; a missing key or any other text gives
         * false.
         */
        public boolean isZoomSupported() {
            String str = get(KEY_ZOOM_SUPPORTED);
            return TRUE.equals(str);
        }

        public int getMaxZoom() {
            return getIntOrDefault(KEY_MAX_ZOOM, 0);
        }

        /**
         * Parses comma-separated ints and returns null if the key is unset or yields no entries.
         */
        public List<Integer> getZoomRatios() {
            return parseIntList(get(KEY_ZOOM_RATIOS));
        }

        public boolean isSmoothZoomSupported() {
            String str = get(KEY_SMOOTH_ZOOM_SUPPORTED);
            return TRUE.equals(str);
        }

        /**
         * Requires exactly three slots, indexed by the FOCUS_DISTANCE index constants. Unset
         * distances leave the array unchanged.
         */
        public void getFocusDistances(float[] output) {
            if (output == null || output.length != 3) {
                throw new IllegalArgumentException(
                        "output must be an float array with three elements.");
            }
            parseFloatArray(get(KEY_FOCUS_DISTANCES), output);
        }
    }

    /**
     * Width and height pair produced by the size parsers. As a non-static inner class, each
     * instance is tied to a LocalClientControl instance.
     */
    public class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Equal when both fields match; null or any object that is not a Size gives false.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Size)) {
                return false;
            }
            Size s = (Size) obj;
            return width == s.width && height == s.height;
        }

        /**
         * Equal sizes give equal hashes; 640x480 gives 640*32713+480 = 20936800.
         */
        @Override
        public int hashCode() {
            return width * 32713 + height;
        }
    }

    /**
     * Names for part of the request codes; the other command methods pass their codes as literals.
     * In the reader loop, a reply code is converted back to one of these request codes by
     * CommandCodes.toRequestCmd.
     */
    public static class CommandCode {
        public static final int CMD_OPEN = 1;
        public static final int CMD_START_DECODE = 2;
        public static final int CMD_STOP_DECODE = 3;
        public static final int CMD_RELEASE = 4;
        public static final int CMD_SET_PARAMETER = 5;
        public static final int CMD_SET_PARAMETER_STRING = 6;
        public static final int CMD_ENABLE_ALL_CODE_TYPES = 7;
        public static final int CMD_LOCK = 11;
        public static final int CMD_ADD_CALLBACK_BUFFER = 19;
        public static final int CMD_DEBUG = 99;
    }

    // Byte values for reader parameters, grouped in declaration order.
    public static class ParamValues {
        /**
         * Several groups reuse the same numbers, such as 0 and 1, so constants from different
         * groups can compare equal. As bytes, they widen to int when passed as the value to
         * setParameter(int, int).
         */
        public static final byte GROUP1_VALUE_0 = 0;
        public static final byte GROUP1_VALUE_1 = 1;
        public static final byte GROUP1_VALUE_2 = 2;
        public static final byte GROUP1_VALUE_3 = 3;
        public static final byte GROUP1_VALUE_4 = 4;
        public static final byte GROUP1_VALUE_5 = 5;
        public static final byte GROUP1_VALUE_6 = 6;
        public static final byte GROUP1_VALUE_7 = 7;
        public static final byte GROUP1_VALUE_8 = 8;
        public static final byte GROUP1_VALUE_9 = 9;
        public static final byte GROUP1_VALUE_10 = 10;
        public static final byte GROUP1_VALUE_11 = 11;
        public static final byte GROUP1_VALUE_12 = 12;
        public static final byte GROUP2_VALUE_0 = 0;
        public static final byte GROUP2_VALUE_7 = 7;
        public static final byte GROUP2_VALUE_9 = 9;
        public static final byte GROUP3_VALUE_0 = 0;
        public static final byte GROUP3_VALUE_1 = 1;
        public static final byte GROUP3_VALUE_2 = 2;
        public static final byte GROUP4_VALUE_1 = 1;
        public static final byte GROUP4_VALUE_3 = 3;
        public static final byte GROUP4_VALUE_4 = 4;
        public static final byte GROUP5_VALUE_0 = 0;
        public static final byte GROUP5_VALUE_1 = 1;
        public static final byte GROUP5_VALUE_2 = 2;
        public static final byte GROUP5_VALUE_3 = 3;
        public static final byte GROUP6_VALUE_0 = 0;
        public static final byte GROUP6_VALUE_1 = 1;
        public static final byte GROUP6_VALUE_2 = 2;
        public static final byte GROUP7_VALUE_0 = 0;
        public static final byte GROUP7_VALUE_1 = 1;
        public static final byte GROUP7_VALUE_2 = 2;
        public static final byte GROUP8_VALUE_0 = 0;
        public static final byte GROUP8_VALUE_1 = 1;
        public static final byte GROUP9_VALUE_1 = 1;
        public static final byte GROUP10_VALUE_0 = 0;
        public static final byte GROUP10_VALUE_1 = 1;
        public static final byte GROUP10_VALUE_2 = 2;
        public static final byte GROUP11_VALUE_0 = 0;
        public static final byte GROUP11_VALUE_1 = 1;
        public static final byte GROUP11_VALUE_2 = 2;
        public static final byte GROUP11_VALUE_3 = 3;
        public static final byte GROUP11_VALUE_4 = 4;
        public static final byte GROUP12_VALUE_0 = 0;
        public static final byte GROUP12_VALUE_1 = 1;
        public static final byte GROUP12_VALUE_2 = 2;
        public static final byte GROUP13_VALUE_0 = 0;
        public static final byte GROUP13_VALUE_1 = 1;
        public static final byte GROUP13_VALUE_2 = 2;
        public static final byte GROUP14_VALUE_0 = 0;
        public static final byte GROUP14_VALUE_1 = 1;
    }

    // Reader parameter numbers, named by their value.
    public static class ParamNumbers {
        /**
         * Shorts that cover every value up to 1168. Passed to setParameter, they widen to int and
         * become the decimal key, so PARAM_5 is sent under key "5".
         */
        public static final short PARAM_0 = 0;
        public static final short PARAM_1 = 1;
        public static final short PARAM_2 = 2;
        public static final short PARAM_3 = 3;
        public static final short PARAM_4 = 4;
        public static final short PARAM_5 = 5;
        public static final short PARAM_6 = 6;
        public static final short PARAM_7 = 7;
        public static final short PARAM_8 = 8;
        public static final short PARAM_9 = 9;
        public static final short PARAM_10 = 10;
        public static final short PARAM_11 = 11;
        public static final short PARAM_12 = 12;
        public static final short PARAM_13 = 13;
        public static final short PARAM_14 = 14;
        public static final short PARAM_15 = 15;
        public static final short PARAM_16 = 16;
        public static final short PARAM_17 = 17;
        public static final short PARAM_18 = 18;
        public static final short PARAM_19 = 19;
        public static final short PARAM_20 = 20;
        public static final short PARAM_21 = 21;
        public static final short PARAM_22 = 22;
        public static final short PARAM_23 = 23;
        public static final short PARAM_24 = 24;
        public static final short PARAM_25 = 25;
        public static final short PARAM_26 = 26;
        public static final short PARAM_27 = 27;
        public static final short PARAM_28 = 28;
        public static final short PARAM_29 = 29;
        public static final short PARAM_30 = 30;
        public static final short PARAM_31 = 31;
        public static final short PARAM_34 = 34;
        public static final short PARAM_35 = 35;
        public static final short PARAM_36 = 36;
        public static final short PARAM_37 = 37;
        public static final short PARAM_38 = 38;
        public static final short PARAM_39 = 39;
        public static final short PARAM_40 = 40;
        public static final short PARAM_41 = 41;
        public static final short PARAM_42 = 42;
        public static final short PARAM_43 = 43;
        public static final short PARAM_44 = 44;
        public static final short PARAM_45 = 45;
        public static final short PARAM_46 = 46;
        public static final short PARAM_47 = 47;
        public static final short PARAM_48 = 48;
        public static final short PARAM_49 = 49;
        public static final short PARAM_50 = 50;
        public static final short PARAM_51 = 51;
        public static final short PARAM_52 = 52;
        public static final short PARAM_54 = 54;
        public static final short PARAM_55 = 55;
        public static final short PARAM_77 = 77;
        public static final short PARAM_78 = 78;
        public static final short PARAM_80 = 80;
        public static final short PARAM_82 = 82;
        public static final short PARAM_83 = 83;
        public static final short PARAM_84 = 84;
        public static final short PARAM_85 = 85;
        public static final short PARAM_86 = 86;
        public static final short PARAM_89 = 89;
        public static final short PARAM_90 = 90;
        public static final short PARAM_91 = 91;
        public static final short PARAM_93 = 93;
        public static final short PARAM_94 = 94;
        public static final short PARAM_95 = 95;
        public static final short PARAM_96 = 96;
        public static final short PARAM_123 = 123;
        public static final short PARAM_136 = 136;
        public static final short PARAM_137 = 137;
        public static final short PARAM_138 = 138;
        public static final short PARAM_209 = 209;
        public static final short PARAM_210 = 210;
        public static final short PARAM_223 = 223;
        public static final short PARAM_227 = 227;
        public static final short PARAM_231 = 231;
        public static final short PARAM_290 = 290;
        public static final short PARAM_291 = 291;
        public static final short PARAM_292 = 292;
        public static final short PARAM_293 = 293;
        public static final short PARAM_294 = 294;
        public static final short PARAM_298 = 298;
        public static final short PARAM_300 = 300;
        public static final short PARAM_301 = 301;
        public static final short PARAM_302 = 302;
        public static final short PARAM_303 = 303;
        public static final short PARAM_304 = 304;
        public static final short PARAM_305 = 305;
        public static final short PARAM_306 = 306;
        public static final short PARAM_313 = 313;
        public static final short PARAM_314 = 314;
        public static final short PARAM_315 = 315;
        public static final short PARAM_316 = 316;
        public static final short PARAM_317 = 317;
        public static final short PARAM_318 = 318;
        public static final short PARAM_323 = 323;
        public static final short PARAM_324 = 324;
        public static final short PARAM_326 = 326;
        public static final short PARAM_338 = 338;
        public static final short PARAM_339 = 339;
        public static final short PARAM_340 = 340;
        public static final short PARAM_341 = 341;
        public static final short PARAM_342 = 342;
        public static final short PARAM_344 = 344;
        public static final short PARAM_361 = 361;
        public static final short PARAM_366 = 366;
        public static final short PARAM_367 = 367;
        public static final short PARAM_371 = 371;
        public static final short PARAM_381 = 381;
        public static final short PARAM_397 = 397;
        public static final short PARAM_402 = 402;
        public static final short PARAM_408 = 408;
        public static final short PARAM_421 = 421;
        public static final short PARAM_427 = 427;
        public static final short PARAM_537 = 537;
        public static final short PARAM_564 = 564;
        public static final short PARAM_573 = 573;
        public static final short PARAM_574 = 574;
        public static final short PARAM_576 = 576;
        public static final short PARAM_577 = 577;
        public static final short PARAM_578 = 578;
        public static final short PARAM_579 = 579;
        public static final short PARAM_580 = 580;
        public static final short PARAM_581 = 581;
        public static final short PARAM_586 = 586;
        public static final short PARAM_587 = 587;
        public static final short PARAM_588 = 588;
        public static final short PARAM_589 = 589;
        public static final short PARAM_590 = 590;
        public static final short PARAM_592 = 592;
        public static final short PARAM_611 = 611;
        public static final short PARAM_617 = 617;
        public static final short PARAM_618 = 618;
        public static final short PARAM_619 = 619;
        public static final short PARAM_620 = 620;
        public static final short PARAM_621 = 621;
        public static final short PARAM_622 = 622;
        public static final short PARAM_623 = 623;
        public static final short PARAM_672 = 672;
        public static final short PARAM_716 = 716;
        public static final short PARAM_718 = 718;
        public static final short PARAM_728 = 728;
        public static final short PARAM_730 = 730;
        public static final short PARAM_761 = 761;
        public static final short PARAM_762 = 762;
        public static final short PARAM_900 = 900;
        public static final short PARAM_901 = 901;
        public static final short PARAM_902 = 902;
        public static final short PARAM_905 = 905;
        public static final short PARAM_1121 = 1121;
        public static final short PARAM_1167 = 1167;
        public static final short PARAM_1168 = 1168;
    }

}
