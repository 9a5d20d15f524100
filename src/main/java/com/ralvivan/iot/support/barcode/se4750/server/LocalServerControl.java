/*
 * Serves one client connected over a LocalSocket by turning its requests into calls on the shared
 * barcode reader. A worker thread reads RequestData messages and dispatches each by command number
 * to the BarCodeReaderHandler singleton, then writes back a ResponseData holding a reply Bundle
 * and an optional error. Access is gated by the BarcodeLock singleton, keyed on this socket:
 * command 1 takes the lock and opens the reader, most other commands need both the lock and an
 * open reader, and command 4 or a dropped connection releases both. Callback commands install
 * listeners that push decode results, frames and events to the same socket under fixed response
 * codes. The static block loads native libraries picked by Android API level.
 */
package com.ralvivan.iot.support.barcode.se4750.server;

import android.content.Context;
import android.net.LocalSocket;
import android.os.Bundle;
import android.view.Surface;

import com.ralvivan.iot.support.barcode.se4750.transport.bean.RequestData;
import com.ralvivan.iot.support.barcode.se4750.transport.bean.ResponseData;
import com.ralvivan.iot.support.barcode.se4750.transport.utils.CommandCodes;
import com.ralvivan.iot.support.barcode.se4750.transport.utils.MessageSocketUtil;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.obfuscation.KeepMarkerInterfaces;
import com.zebra.adc.decoder.BarCodeReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalServerControl implements KeepMarkerInterfaces.KeepJustThisClass {
    private static final String TAG = "LocalServerControl";
    private Context context;
    private MessageSocketUtil localSocketUtil;
    private LocalSocket localSocket;
    /**
     * Singleton shared by every connection, so the reader it drives is one device whatever the
     * number of clients.
     */
    private BarCodeReaderHandler barCodeReaderHandler;
    private ExecutorService executorService;
    /**
     * Shared singleton; ownership is recorded per LocalSocket, which is how one connection is told
     * apart from another.
     */
    private BarcodeLock barcodeLock;
    /**
     * Per-connection flag: true only after this connection's command 1 opened the reader, and
     * cleared by command 4 or close(). Each command guarded by checkIsCameraInited() depends on
     * it.
     */
    private boolean isCameraInited;

    public LocalServerControl(Context context, LocalSocket localSocket) {
        // Only the single listening task is submitted here.
        this.executorService = Executors.newCachedThreadPool();
        this.context = context;
        this.localSocket = localSocket;
        this.localSocketUtil = new MessageSocketUtil(localSocket);
        this.barcodeLock = BarcodeLock.getInstance();
        this.barCodeReaderHandler = BarCodeReaderHandler.getInstance();
    }

    /**
     * Must be called once after construction; the submitted task owns the socket's read side until
     * the connection ends.
     */
    public void startListening() {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Blocks until a full message arrives; a null result is treated as the
                        // peer having closed the stream.
                        RequestData requestData = localSocketUtil.receive(RequestData.class);
                        if (requestData == null) {
                            close();
                            break;
                        }
                        // Requests are handled one at a time in arrival order, so each reply is
                        // sent before the next request is read.
                        handleReceivedMessage(requestData);
                    } catch (IOException e) {
                        e.printStackTrace();
                        close();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Shuts both directions before closing the socket. The nested finally blocks make the reader
     * release and the lock release run even if closing the socket or releasing the reader throws.
     */
    private void close() {
        if (localSocket != null) {
            try {
                localSocket.shutdownInput();
                localSocket.shutdownOutput();
                localSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The reader is released only when this connection both opened it and still
                    // holds the lock, so a client that never opened it cannot shut down another
                    // client's reader.
                    if (isCameraInited && barcodeLock.isLockedBy(localSocket)) {
                        isCameraInited = false;
                        barCodeReaderHandler.release();
                    }
                } finally {
                    // Reaches the same singleton as the barcodeLock field; it runs last so the
                    // lock is freed even if barCodeReaderHandler.release() throws.
                    BarcodeLock.getInstance().release(localSocket);
                }
            }
        }
    }

    /**
     * Runs one command and always tries to answer it. Any Exception, including those from the two
     * check methods, becomes the error text sent back with the reply. The response code comes from
     * CommandCodes.toResponseCode(cmd), and unknown commands fall to default and get an empty
     * reply.
     */
    private void handleReceivedMessage(RequestData requestData) throws IOException {
        Bundle replyData = new Bundle();
        // Non-null means the reply carries a Throwable built from this text instead of a plain
        // success.
        String errTips = null;
        int cmd = requestData.getCmd();

        GatedLog.debug(TAG, "server received cmd-->" + requestData.getCmd());

        try {
            switch (cmd) {
                case 1: {
                    // Fails when the lock is held elsewhere; the reader is left untouched and only
                    // the error is reported.
                    if (!barcodeLock.tryLock(localSocket)) {
                        errTips = "barcodeReader is locked by others";
                        break;
                    }
                    int id = getCamera4750Id();
                    // Stores the open result in the per-connection flag. On failure the lock is
                    // given back so another client can try.
                    if (!(isCameraInited = barCodeReaderHandler.open(id, context))) {
                        errTips = "open barcodeReader failed";
                        barcodeLock.release(localSocket);
                    }
                    break;
                }
                case 2: {
                    // Both checks throw rather than return false, so the call runs only when this
                    // socket holds the lock and opened the reader. Otherwise the thrown message
                    // reaches the client as the error.
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        barCodeReaderHandler.startDecode();
                    }
                    break;
                }
                case 3: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        barCodeReaderHandler.stopDecode();
                    }
                    break;
                }
                case 4: {
                    // Releases the reader before the lock and clears the flag in between, so a new
                    // owner never finds the reader still opened by this connection.
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        barCodeReaderHandler.release();
                        isCameraInited = false;
                        barcodeLock.release(localSocket);
                    }
                    break;
                }
                case 5: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        Bundle bundle = requestData.getParams();
                        // Only the first key of the params Bundle is used. The key is the
                        // parameter number in decimal text and its value is an int; for example
                        // {"12": 1} calls setIntParam(12, 1). With several keys the one picked
                        // follows the Bundle's key order. An empty Bundle leaves the reply without
                        // "result", and a non-numeric key throws NumberFormatException, which is
                        // reported as the error.
                        Iterator<String> iterator = bundle.keySet().iterator();
                        if (iterator.hasNext()) {
                            String key = iterator.next();
                            int paramNum = Integer.parseInt(key);
                            replyData.putInt("result", barCodeReaderHandler.setIntParam(paramNum, bundle.getInt(key)));
                        }
                    }
                    break;
                }
                case 6: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        Bundle bundle = requestData.getParams();
                        // Same first-key rule as command 5, but the value is read as a String and
                        // passed to setStringParam.
                        Iterator<String> iterator = bundle.keySet().iterator();
                        if (iterator.hasNext()) {
                            String key = iterator.next();
                            int paramNum = Integer.parseInt(key);
                            replyData.putInt("result", barCodeReaderHandler.setStringParam(paramNum, bundle.getString(key)));
                        }
                    }
                    break;
                }
                case 7: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        barCodeReaderHandler.enableAllCodeTypes();
                    }
                    break;
                }
                case 8: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        barCodeReaderHandler.disableAllCodeTypes();
                    }
                    break;
                }
                case 9: {
                    // Unlike most commands, this and command 10 skip the lock and open checks, so
                    // any connected client can query them before command 1.
                    replyData.putInt("result", barCodeReaderHandler.getCameraCount());
                    break;
                }
                case 10: {
                    // A missing "readerId" reads as 0, since Bundle.getInt returns 0 for absent
                    // keys.
                    int readerId = requestData.getParams().getInt("readerId");
                    // getReaderInfo fills this object in place; its facing and orientation fields
                    // are then copied into the reply.
                    BarCodeReader.ReaderInfo readerInfo = new BarCodeReader.ReaderInfo();
                    barCodeReaderHandler.getReaderInfo(readerId, readerInfo);
                    replyData.putInt("facing", readerInfo.facing);
                    replyData.putInt("orientation", readerInfo.orientation);
                    break;
                }
                case 11: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        barCodeReaderHandler.lock();
                    }
                    break;
                }
                case 12: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        barCodeReaderHandler.unlock();
                    }
                    break;
                }
                case 13: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        barCodeReaderHandler.resetDecode();
                    }
                    break;
                }
                case 14: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        int propNum = requestData.getParams().getInt("propNum");
                        replyData.putInt("result", barCodeReaderHandler.getPropInt(propNum));
                    }
                    break;
                }
                case 15: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        int propNum = requestData.getParams().getInt("propNum");
                        replyData.putString("result", barCodeReaderHandler.getPropString(propNum));
                    }
                    break;
                }
                case 16: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        int paramNum = requestData.getParams().getInt("paramNum");
                        replyData.putInt("result", barCodeReaderHandler.getParamInt(paramNum));
                    }
                    break;
                }
                case 17: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        int paramNum = requestData.getParams().getInt("paramNum");
                        replyData.putString("result", barCodeReaderHandler.getParamString(paramNum));
                    }
                    break;
                }
                case 18: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        barCodeReaderHandler.setDefaultParameters();
                    }
                    break;
                }
                case 19: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        // The byte array from the request is handed to the reader as-is.
                        byte[] bytes = requestData.getParams().getByteArray("callbackBuffer");
                        barCodeReaderHandler.setCallbackBuffer(bytes);
                    }
                    break;
                }
                case 20: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        Bundle bundle = requestData.getParams();
                        // Key names here are case sensitive and mixed ("FilePath",
                        // "forceDownload", "IgnoreSignature"), so the client must use exactly
                        // these spellings. Missing booleans read as false.
                        String filePath = bundle.getString("FilePath");
                        boolean forceDownload = bundle.getBoolean("forceDownload");
                        boolean ignoreSignature = bundle.getBoolean("IgnoreSignature");
                        replyData.putInt("result", barCodeReaderHandler.loadFile(filePath, forceDownload, ignoreSignature));
                    }
                    break;
                }
                case 21: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        // Registers a callback that streams each video frame to the client under
                        // response code 101.
                        addStartVideoCapture();
                    }
                    break;
                }
                case 22: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        // Registers a callback that streams viewfinder frames under response code
                        // 102.
                        addStartViewFinder();
                    }
                    break;
                }
                case 23: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        barCodeReaderHandler.startPreview();
                    }
                    break;
                }
                case 24: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        barCodeReaderHandler.stopPreview();
                    }
                    break;
                }
                case 25: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        int mode = requestData.getParams().getInt("mode");
                        replyData.putInt("result", barCodeReaderHandler.setScanMode(mode));
                    }
                    break;
                }
                case 26: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        replyData.putBoolean("result", barCodeReaderHandler.isReady());
                    }
                    break;
                }
                case 27: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        int value = requestData.getParams().getInt("value");
                        barCodeReaderHandler.setValue(value);
                    }
                    break;
                }
                case 28: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        barCodeReaderHandler.stopSmoothZoom();
                    }
                    break;
                }
                case 29: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        int degree = requestData.getParams().getInt("degrees");
                        barCodeReaderHandler.setRotation(degree);
                    }
                    break;
                }
                case 30: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        replyData.putInt("result", barCodeReaderHandler.getDecodeCount());
                    }
                    break;
                }
                case 31: {
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        replyData.putByteArray("result", barCodeReaderHandler.getImageBytes());
                    }
                    break;
                }
                case 32:{
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        // The Surface arrives as a Parcelable inside the request Bundle under the
                        // key "surface".
                        Surface surface = requestData.getParams().getParcelable("surface");
                        barCodeReaderHandler.setPreviewSurface(surface);
                    }
                    break;
                }
                case 33:{
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        addAutoFocus();
                    }
                    break;
                }
                case 34:{
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        barCodeReaderHandler.cancelAutoFocus();
                    }
                    break;
                }
                case 35:{
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        Bundle bundle = requestData.getParams();
                        int initialDelay = bundle.getInt("initialDelay");
                        int secondaryDelay = bundle.getInt("secondaryDelay");
                        barCodeReaderHandler.setDelays(initialDelay, secondaryDelay);
                    }
                    break;
                }
                case 36:{
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        // After this, decode results go out under code 100 and reader events under
                        // 104, independent of the request/reply flow.
                        addDecodeCallback();
                    }
                    break;
                }
                case 42:{
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        // Read-modify-write: the current Parameters are fetched, each request key
                        // is set, and the whole object is applied back. Keys not sent keep their
                        // values. Values are read with getString, so the client must send them as
                        // strings.
                        BarCodeReader.Parameters param = barCodeReaderHandler.getParameters();
                        Bundle bundle = requestData.getParams();
                        Iterator<String> iterator = bundle.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = bundle.getString(key);
                            param.set(key, value);
                        }
                        barCodeReaderHandler.setParameters(param);
                    }
                    break;
                }
                case 43:{
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        // The flattened parameter string is split into key/value pairs, and each
                        // pair becomes a String entry in the reply Bundle under its own key.
                        String flattened = barCodeReaderHandler.getParameters().flatten();
                        Map<String, String> params = parseFlattened(flattened);
                        Iterator<String> iterator = params.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = params.get(key);
                            replyData.putString(key, value);
                        }
                    }
                    break;
                }
                case 38:{
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        // Registers a one-shot preview callback; frames arrive under code 106.
                        addOneShotPreviewCallback();
                    }
                    break;
                }
                case 39:{
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        // Registers a buffered preview callback; frames arrive under code 107 and
                        // use the buffer supplied by command 19.
                        addPreviewCallbackWithBuffer();
                    }
                    break;
                }
                case 40:{
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        addZoomChangeListener();
                    }
                    break;
                }
                case 41:{
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        addErrorCallback();
                    }
                    break;
                }
                case 37:{
                    if (checkIsLockedByCurrent() && checkIsCameraInited()) {
                        addTakePicture();
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errTips = e.getMessage();
        } catch (Throwable t) {
            // still answer the client before passing the error on
            Throwable throwable = null;
            if (errTips != null) {
                throwable = new Throwable(errTips);
                throwable.printStackTrace();
                // Applies the same command 1 lock release as the normal path below.
                if (cmd == 1) {
                    barcodeLock.release(localSocket);
                }
            }
            sendData2Client(CommandCodes.toResponseCode(cmd), replyData, throwable);
            throw t;
        }

        Throwable throwable = null;
        if (errTips != null) {
            throwable = new Throwable(errTips);
            throwable.printStackTrace();
            if (cmd == 1) {
                barcodeLock.release(localSocket);
            }
        }
        sendData2Client(CommandCodes.toResponseCode(cmd), replyData, throwable);
    }

    /**
     * Returns true or throws, never returns false. The RuntimeException is caught in
     * handleReceivedMessage and its message is sent to the client.
     */
    private boolean checkIsLockedByCurrent() {
        if (!barcodeLock.isLockedBy(localSocket)) {
            throw new RuntimeException("BarcodeReader obj is not locked by current");
        }
        return true;
    }

    /**
     * Same pattern as checkIsLockedByCurrent: throws when this connection has not opened the
     * reader, or has released it.
     */
    private boolean checkIsCameraInited() {
        if (!isCameraInited) {
            throw new RuntimeException("BarcodeReader obj is null");
        }
        return true;
    }

    /**
     * Parses "key=value;key=value" text into a map. Each entry is split at its first '=', so
     * values may contain '='. Entries without '=' are skipped, and a repeated key keeps its last
     * value. For example "a=1;b=x=y;c" gives {a=1, b=x=y}, and an empty string gives an empty map.
     */
    private Map<String, String> parseFlattened(String flatten) {
        if (flatten == null) {
            // A null string is rejected with an exception, which handleReceivedMessage turns into
            // the command 43 error reply.
            throw new RuntimeException("parameters flattern str is null");
        }
        String[] strings = flatten.split(";");
        Map<String, String> maps = new HashMap<>();
        for (String string : strings) {
            int index = string.indexOf("=");
            if (index != -1) {
                maps.put(string.substring(0, index), string.substring(index + 1));
            }
        }
        return maps;
    }

    /**
     * Each callback installed below packs its arguments into a Bundle and sends it with a fixed
     * response code. Failures, including IOException from the socket, are caught and printed, so
     * they never propagate into the reader's callback.
     */
    private void addDecodeCallback() {
        barCodeReaderHandler.setDecodeCallback(new BarCodeReader.DecodeCallback() {
            @Override
            public void onDecodeComplete(int i, int i1, byte[] bytes, BarCodeReader reader) {
                try {
                    Bundle bundle = new Bundle();
                    // The first int is stored as "symbology" and the second as "length", next to
                    // the raw decoded bytes.
                    bundle.putInt("symbology", i);
                    bundle.putInt("length", i1);
                    bundle.putByteArray("data", bytes);
                    sendData2Client(100, bundle, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onEvent(int i, int i1, byte[] bytes, BarCodeReader reader) {
                try {
                    Bundle bundle = new Bundle();
                    // Events use the same three-argument shape as decode results but go out under
                    // a separate code, so the client can tell them apart.
                    bundle.putInt("event", i);
                    bundle.putInt("info", i1);
                    bundle.putByteArray("data", bytes);
                    sendData2Client(104, bundle, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registers the video callback for command 21; frames carry format, width and height alongside
     * the pixel data.
     */
    private void addStartVideoCapture() {
        barCodeReaderHandler.setVideoCallback(new BarCodeReader.VideoCallback() {
            @Override
            public void onVideoFrame(int i, int i1, int i2, byte[] bytes, BarCodeReader reader) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("format", i);
                    bundle.putInt("width", i1);
                    bundle.putInt("height", i2);
                    bundle.putByteArray("data", bytes);
                    sendData2Client(101, bundle, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same frame layout as video capture, but installed as the viewfinder callback and sent under
     * code 102 so the two streams stay distinct.
     */
    private void addStartViewFinder() {
        barCodeReaderHandler.setViewfinderCallback(new BarCodeReader.VideoCallback() {
            @Override
            public void onVideoFrame(int i, int i1, int i2, byte[] bytes, BarCodeReader reader) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("format", i);
                    bundle.putInt("width", i1);
                    bundle.putInt("height", i2);
                    bundle.putByteArray("data", bytes);
                    sendData2Client(102, bundle, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registered for command 33; the focus outcome goes out as "success" under code 103.
     */
    private void addAutoFocus() {
        barCodeReaderHandler.setAutoFocusCallback(new BarCodeReader.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean b, BarCodeReader reader) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("success", b);
                    sendData2Client(103, bundle, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registered for command 37; the picture goes out under code 105 with the same format, width,
     * height and data keys as video frames.
     */
    private void addTakePicture() {
        barCodeReaderHandler.setPictureCallback(new BarCodeReader.PictureCallback() {
            @Override
            public void onPictureTaken(int i, int i1, int i2, byte[] bytes, BarCodeReader reader) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("format", i);
                    bundle.putInt("width", i1);
                    bundle.putInt("height", i2);
                    bundle.putByteArray("data", bytes);
                    sendData2Client(105, bundle, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the preview bytes under code 106.
     */
    private void addOneShotPreviewCallback() {
        barCodeReaderHandler.setOneShotPreviewCallback(new BarCodeReader.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, BarCodeReader reader) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("data", bytes);
                    sendData2Client(106, bundle, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same shape as the one-shot callback but sent under code 107.
     */
    private void addPreviewCallbackWithBuffer() {
        barCodeReaderHandler.setPreviewCallbackWithBuffer(new BarCodeReader.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, BarCodeReader reader) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("data", bytes);
                    sendData2Client(107, bundle, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports the zoom value and the "stopped" flag under code 108.
     */
    private void addZoomChangeListener() {
        barCodeReaderHandler.setZoomChangeListener(new BarCodeReader.OnZoomChangeListener() {
            @Override
            public void onZoomChange(int i, boolean b, BarCodeReader reader) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("zoomValue", i);
                    bundle.putBoolean("stopped", b);
                    sendData2Client(108, bundle, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Forwards the reader's error number under code 109.
     */
    private void addErrorCallback() {
        barCodeReaderHandler.setErrorCallback(new BarCodeReader.ErrorCallback() {
            @Override
            public void onError(int i, BarCodeReader reader) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("error", i);
                    sendData2Client(109, bundle, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Shared by command replies and by every callback. An IOException thrown here ends the
     * listening loop when it comes from a reply, and is swallowed when it comes from a callback.
     */
    private void sendData2Client(int responseCode, Bundle bundle, Throwable tt) throws IOException {
        ResponseData responseData = new ResponseData(responseCode, bundle, tt);
        localSocketUtil.send(responseData);
    }

    static {
        // These two libraries load before the reader library, and the class is only usable after
        // all loads succeed.
        System.loadLibrary("IAL");
        System.loadLibrary("SDL");
        // Checks run from highest API level down, so exactly one reader library loads. For
        // example, API 23 fails the O check, passes KITKAT, and loads barcodereader44.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            System.loadLibrary("barcodereader80");
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            System.loadLibrary("barcodereader44");
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            System.loadLibrary("barcodereader43"); // for Android 4.3
        } else
            System.loadLibrary("barcodereader");
    }

    /**
     * Fixed reader id passed to open() by command 1; every connection opens the same id.
     */
    private int getCamera4750Id() {
        return 2;
    }

}
