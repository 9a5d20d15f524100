/*
 * Serves one client connected over a local socket by running its requests against the shared
 * decoder library object. startListening puts a single loop on a pooled thread; the loop reads
 * each RequestData, picks the library call from the integer command in handleReceivedMessage,
 * packs any results into a Bundle, and sends a ResponseData back before it reads the next request.
 * Command 46 is the one exception: its blocking wait runs on a separate thread and replies later
 * on the same messenger. When the stream ends or an I/O error occurs, close() shuts the socket and
 * releases the BarcodeLock entry held for this socket. Two boolean fields are set by client
 * commands on the reader thread and returned through the listener that the constructor registers
 * with the library.
 */
package com.ralvivan.iot.support.barcode.n6603.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.LocalSocket;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.quarevel.barcode.HoneywellN6603;
import com.ralvivan.iot.support.barcode.n6603.transport.util.CommandNames;
import com.ralvivan.iot.support.barcode.n6603.transport.util.SocketMessenger;
import com.ralvivan.iot.support.barcode.n6603.transport.bean.RequestData;
import com.ralvivan.iot.support.barcode.n6603.transport.bean.ResponseData;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.obfuscation.KeepMarkerInterfaces;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 手持扫描模块HoneywellN6603库运行地点
 */
public class LocalServerControl implements KeepMarkerInterfaces.KeepJustThisClass {

    /**
     * Tag for the GatedLog debug lines written as requests arrive and finish.
     */
    private static final String TAG = "LocalServerControl_6603";
    /**
     * Runs the receive loop that startListening submits. That is the only task this class gives
     * it, so one instance uses one pooled thread for its whole connection.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Shared lock, fetched once in the constructor, that records which socket currently owns the
     * reader; isLockedBy and unlock both take this connection's socket as the owner key.
     */
    private BarcodeLock barcodeLock;
    private Context context;
    /**
     * Process-wide decoder object returned by getInstance(). Every connection's LocalServerControl
     * works on this same object, so a setting changed by one client is the state the next command
     * sees.
     */
    private HoneywellN6603 honeywellN6603;
    /**
     * Connection to one client. It is also the identity passed to BarcodeLock, so close() must
     * release the lock with this same object.
     */
    private LocalSocket localSocket;
    /**
     * Framing helper over localSocket: receive(RequestData.class) reads one request and send(...)
     * writes one response. Both the reader thread and any DecodeWaitTask threads send through this
     * one instance.
     */
    private SocketMessenger localSocketUtil;

    /**
     * Value returned by the listener's a(). It starts false; command 71 sets it to false and
     * command 73 sets it to true, both from the reader thread, with no library call.
     */
    private boolean honeywellN6603_onKeepGoingCallback = false;
    /**
     * Value returned by the listener's b(); it starts false.
     */
    private boolean honeywellN6603_onMultiReadCallback = false;

    /**
     * 响应HoneywellN6603库的回调
     */
    private HoneywellN6603.c decoderListener = new HoneywellN6603.c() {
        // Reports the current keep-going flag each time the library calls a(). No state is cached
        // here, so a client change through command 71 or 73 shows up at the next call.
        @Override
        public boolean a() {
            return honeywellN6603_onKeepGoingCallback;
        }

        // Reports the current multi-read flag each time the library calls b().
        @Override
        public boolean b() {
            return honeywellN6603_onMultiReadCallback;
        }
    };

    /**
     * 构造器
     */
    public LocalServerControl(Context context, LocalSocket localSocket) {
        // Only wiring happens here, and no socket I/O: the messenger is built on the socket, the
        // shared lock and decoder object are fetched, and this instance's listener is handed to
        // setDecoderListeners. No request is served until startListening() is called.
        this.context = context;
        this.localSocket = localSocket;
        localSocketUtil = new SocketMessenger((localSocket));
        barcodeLock = BarcodeLock.getInstance();
        honeywellN6603 = HoneywellN6603.getInstance();
        honeywellN6603.setDecoderListeners(decoderListener);

    }

    /**
     * 监听客户端消息, 执行客户端要求的操作
     */
    public void startListening() {
        // 接收信息的线程，连接断开则退出，退出前做资源清理
        executorService.submit(new Runnable() {

            // Serves requests strictly one at a time in arrival order. A synchronous command's
            // reply is fully sent before the next receive, so a client that waits for each reply
            // sees replies in the order it sent its requests.
            @Override
            public void run() {
                while (true) {
                    try {
                        // Blocks until a whole request arrives. The messenger returns null once
                        // the peer has closed its end, and the next check treats that as a
                        // disconnect.
                        RequestData requestData = localSocketUtil.receive(RequestData.class);
                        GatedLog.debug(TAG, ("server rece data"));
                        // A null request means the connection is gone. close() releases the socket
                        // and the lock, and the break ends this pooled task, so a connection is
                        // never served again after this point.
                        if (requestData == null) {// 通讯中断
                            close();
                            break;
                        }
                        // Any IOException here, from receiving or from sending the reply inside
                        // handleReceivedMessage, lands in the catch below. Library and decode
                        // errors do not: handleReceivedMessage turns them into result codes.
                        handleReceivedMessage(requestData);
                    } catch (IOException e) {
                        // An I/O failure is handled like a disconnect: the trace is printed, the
                        // socket is closed and the lock released, and the loop exits.
                        e.printStackTrace();
                        close();
                        break;
                    }
                }
            }
        });
    }

    /**
     * 服务器响应客户端下达的指令集中于此
     */
    private void handleReceivedMessage(RequestData requestData) throws IOException {
        // The command number chooses the switch branch. Several branches read their arguments
        // again through requestData.getParams() rather than the params local; both refer to the
        // same request Bundle.
        int cmd = requestData.getCmd();
        Bundle params = requestData.getParams();

        // Commands that only perform an action leave this Bundle empty, so their reply carries
        // just the command, the code and the message.
        Bundle resultData = new Bundle();
        // Stays -1 when no exception is thrown, so -1 is the code a client receives on success.
        // Example: command 57 returns normally, and the reply carries resultCode -1 with a null
        // message.
        int resultCode = -1;
        String resultMessage = null;
        // Logs the command number and the request Bundle's contents before any library call, so a
        // failing request is still visible in the log.
        GatedLog.debug(TAG, ("Server received client "
                + " cmd->" + cmd + " content->" + requestData.getParams()));
        // Every branch runs inside this try. A library failure or a bad argument therefore becomes
        // a result code in the reply instead of ending the reader thread; only an IOException from
        // the final send escapes.
        try {
            switch (cmd) {

                // Commands 1 and 2 only call the library and return no data; the client learns the
                // outcome from the result code alone.
                case 1://connectDecoder
                    honeywellN6603.connectDecoderLibrary();
                    break;
                case 2://disconnectDecoder
                    honeywellN6603.disconnectDecoderLibrary();
                    break;
                case 3://getErrorMessage
                    // The client sends a ResultID enum value under "error". It is cast back from
                    // Serializable, and the library's text for it is returned under the same key.
                    // A value of another type fails the cast and is reported as -100.
                    resultData.putString("error", honeywellN6603.getErrorMessage((HoneywellN6603.DecoderException.ResultID) params.getSerializable("error")));
                    break;
                case 4://getMaxMessageLength
                    // Commands 4 to 13 each forward one getter. The ints and strings go into typed
                    // keys, and engine ID and type go in as Serializable objects the client must
                    // be able to deserialize.
                    resultData.putInt("maxMessageLength", honeywellN6603.getMaxMessageLength());
                    break;
                case 5://getEngineID
                    resultData.putSerializable("engineId", honeywellN6603.getEngineID());
                    break;
                case 6://getPSOCMajorRev
                    resultData.putInt("PSOCMajorRev", honeywellN6603.getPSOCMajorRev());
                    break;
                case 7://getPSOCMinorRev
                    resultData.putInt("PSOCMinorRev", honeywellN6603.getPSOCMinorRev());
                    break;
                case 8://getEngineSerialNumber
                    resultData.putString("number", honeywellN6603.getEngineSerialNumber());
                    break;
                case 9://getEngineType
                    resultData.putSerializable("type", honeywellN6603.getEngineType());
                    break;
                case 10://getAPIRevision
                    // Commands 10 to 13 all reply under the same key "revision". The client tells
                    // them apart only by the response command that CommandNames.responseCmdOf
                    // derives from each request number.
                    resultData.putString("revision", honeywellN6603.getAPIRevision());
                    break;
                case 11://getDecoderRevision
                    resultData.putString("revision", honeywellN6603.getDecoderRevision());
                    break;
                case 12://getControlLogicRevision
                    resultData.putString("revision", honeywellN6603.getControlLogicRevision());
                    break;
                case 13://getScanDriverRevision
                    resultData.putString("revision", honeywellN6603.getScanDriverRevision());
                    break;
                case 14://getImagerProperties
                    // The properties object is flattened. Its toString() goes under "properties",
                    // and each of its single-letter getters, a() through t(), is copied into its
                    // own named key, so the client rebuilds the object from the keys listed here.
                    // Keys must stay in step with the client reader.
                    HoneywellN6603.e imagerProperties = honeywellN6603.getImagerProperties();
                    resultData.putString("properties", (imagerProperties == null ? null : imagerProperties.toString()));
                    resultData.putInt("Size", imagerProperties.a());
                    resultData.putSerializable("EngineID", imagerProperties.b());
                    resultData.putInt("Rows", imagerProperties.c());
                    resultData.putInt("Columns", imagerProperties.d());
                    resultData.putInt("BitsPerPixel", imagerProperties.e());
                    resultData.putInt("Rotation", imagerProperties.f());
                    resultData.putInt("AimerXoffset", imagerProperties.g());
                    resultData.putInt("AimerYoffset", imagerProperties.h());
                    resultData.putInt("YDepth", imagerProperties.i());
                    resultData.putInt("ColorFormat", imagerProperties.j());
                    resultData.putInt("NumBuffers", imagerProperties.k());
                    resultData.putInt("PSOCMajorRev", imagerProperties.l());
                    resultData.putInt("PSOCMinorRev", imagerProperties.m());
                    resultData.putString("EngineSerialNum", imagerProperties.n());
                    resultData.putInt("FirmwareEngineID", imagerProperties.o());
                    resultData.putInt("AimerType", imagerProperties.p());
                    resultData.putInt("AimerColor", imagerProperties.q());
                    resultData.putInt("IllumColor", imagerProperties.r());
                    resultData.putInt("Optics", imagerProperties.s());
                    resultData.putString("EnginePartNum", imagerProperties.t());
                    break;
                case 15://getLastImage
                    // Five ints read from the request build the argument for getLastImage.
                    // Bundle.getInt yields 0 for a key the client left out, so a missing value
                    // goes to the library as 0 rather than failing. The returned bytes go back
                    // under "bytes".
                    HoneywellN6603.d imageAttributeValues = new HoneywellN6603.d(requestData.getParams().getInt("ImageSize"), requestData.getParams().getInt("ExposureValue"), requestData.getParams().getInt("GainValue"), requestData.getParams().getInt("IlluminationValue"), requestData.getParams().getInt("IlluminationMaxValue"));
                    byte[] lastImage = honeywellN6603.getLastImage(imageAttributeValues);
                    resultData.putByteArray("bytes", lastImage);
                    break;
                case 16://setLastImage
                    // The client supplies the image bytes with their width and height. No result
                    // data is returned, only the status code.
                    byte[] img = requestData.getParams().getByteArray("img");
                    int w = requestData.getParams().getInt("w");
                    int h = requestData.getParams().getInt("h");
                    honeywellN6603.setLastImage(img, w, h);
                    break;
                case 17://getIQImage
                    // Seven ints from the request build the imaging properties. The optional
                    // "bitmap" parcelable is passed as null when absent. The reply holds no image
                    // data, only the status code, so nothing written into this Bitmap reaches the
                    // client.
                    HoneywellN6603.IQImagingProperties iqImagingProperties = new HoneywellN6603.IQImagingProperties(requestData.getParams().getInt("AspectRatio"), requestData.getParams().getInt("X_Offset"), requestData.getParams().getInt("Y_Offset"), requestData.getParams().getInt("Width"), requestData.getParams().getInt("Height"), requestData.getParams().getInt("Resolution"), requestData.getParams().getInt("Format"));
                    Parcelable parcelable = requestData.getParams().getParcelable("bitmap");
                    Bitmap bitmap = parcelable == null ? null : (Bitmap) parcelable;
                    honeywellN6603.getIQImage(iqImagingProperties, bitmap);
                    break;
                case 18://setDecodeWindowMode
                    // The mode arrives as a Serializable and is cast to DecodeWindowMode. A null
                    // value passes through to the library, and a value of another type raises
                    // ClassCastException, which becomes code -100.
                    Serializable modeS = requestData.getParams().getSerializable("mode");
                    honeywellN6603.setDecodeWindowMode((HoneywellN6603.DecodeWindowing.DecodeWindowMode) modeS);
                    break;
                case 19://getDecodeWindowMode
                    resultData.putSerializable("mode", honeywellN6603.getDecodeWindowMode());
                    break;
                case 20://setDecodeWindow
                    // Four corner coordinates from the request build the a_2 window. A coordinate
                    // the client omitted arrives as 0.
                    HoneywellN6603.DecodeWindowing.a_2 decodeWindow = new HoneywellN6603.DecodeWindowing.a_2(requestData.getParams().getInt("UpperLeftX"), requestData.getParams().getInt("UpperLeftY"), requestData.getParams().getInt("LowerRightX"), requestData.getParams().getInt("LowerRightY"));
                    honeywellN6603.setDecodeWindow(decodeWindow);
                    break;
                case 21://getDecodeWindow
                    // Reads the window back with a() to d() into the same four key names that
                    // command 20 reads. A client can therefore send a command 21 reply straight
                    // back as a command 20 request.
                    HoneywellN6603.DecodeWindowing.a_2 decodeWindow1 = honeywellN6603.getDecodeWindow();
                    resultData.putInt("UpperLeftX", decodeWindow1.a());
                    resultData.putInt("UpperLeftY", decodeWindow1.b());
                    resultData.putInt("LowerRightX", decodeWindow1.c());
                    resultData.putInt("LowerRightY", decodeWindow1.d());
                    break;
                case 22://getDecodeWindowLimits
                    // Eight bounds are copied from a() to h() into min/max key pairs for the
                    // upper-left and lower-right corners, in that order.
                    HoneywellN6603.DecodeWindowing.b decodeWindowLimits = honeywellN6603.getDecodeWindowLimits();
                    resultData.putInt("UpperLeft_X_Min", decodeWindowLimits.a());
                    resultData.putInt("UpperLeft_X_Max", decodeWindowLimits.b());
                    resultData.putInt("UpperLeft_Y_Min", decodeWindowLimits.c());
                    resultData.putInt("UpperLeft_Y_Max", decodeWindowLimits.d());
                    resultData.putInt("LowerRight_X_Min", decodeWindowLimits.e());
                    resultData.putInt("LowerRight_X_Max", decodeWindowLimits.f());
                    resultData.putInt("LowerRight_Y_Min", decodeWindowLimits.g());
                    resultData.putInt("LowerRight_Y_Max", decodeWindowLimits.h());
                    break;
                case 23://setShowDecodeWindow
                    // Uses the key "mode", the same key as command 18, but casts the value to
                    // DecodeWindowShowWindow. The client must send that enum type for this
                    // command.
                    Serializable showDecodeWindow = requestData.getParams().getSerializable("mode");
                    honeywellN6603.setShowDecodeWindow((HoneywellN6603.DecodeWindowing.DecodeWindowShowWindow) showDecodeWindow);
                    break;
                case 24://getShowDecodeWindow
                    resultData.putSerializable("mode", honeywellN6603.getShowDecodeWindow());
                    break;
                case 25://enableSymbology
                    Serializable serializable = requestData.getParams().getSerializable("symID");
                    // The ternary yields the same value in both branches, so a missing "symID"
                    // simply reaches enableSymbology as null.
                    honeywellN6603.enableSymbology((HoneywellN6603.DecoderConfigValues.SymbologyID) (serializable == null ? null : serializable));
                    break;
                case 26://enableSymbologyAll
                    // Commands 26, 28 and 30 act on every symbology at once and take no
                    // parameters.
                    honeywellN6603.enableSymbologyAll();
                    break;
                case 27://disableSymbology
                    // Commands 27 and 29 read the same "symID" key as command 25 and cast it to
                    // SymbologyID. A wrong type is reported as -100.
                    Serializable s2 = requestData.getParams().getSerializable("symID");
                    honeywellN6603.disableSymbology((HoneywellN6603.DecoderConfigValues.SymbologyID) s2);
                    break;
                case 28://disableSymbologyAll
                    honeywellN6603.disableSymbologyAll();
                    break;
                case 29://setSymbologyDefaults
                    Serializable s3 = requestData.getParams().getSerializable("symID");
                    honeywellN6603.setSymbologyDefaults((HoneywellN6603.DecoderConfigValues.SymbologyID) s3);
                    break;
                case 30://setSymbologyDefaultsAll
                    honeywellN6603.setSymbologyDefaultsAll();
                    break;
                case 31://setSymbologyConfig
                    // The client sends the mask and flag lists as Serializable ArrayLists. The
                    // cast is unchecked, so a wrong element type only fails when an element is
                    // used. A missing list makes the for-each throw NullPointerException, reported
                    // as -100.
                    HoneywellN6603.DecoderConfigValues.SymbologyID symbologyID1 = (HoneywellN6603.DecoderConfigValues.SymbologyID) requestData.getParams().getSerializable("symID");
                    ArrayList<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> masks = (ArrayList<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag>) requestData.getParams().getSerializable("masks");
                    ArrayList<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> flags = (ArrayList<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag>) requestData.getParams().getSerializable("flags");
                    // The lists are copied into HashSets because the f constructor takes sets.
                    // Duplicate entries collapse, so ["A","A"] arrives at the library as a
                    // one-element set.
                    HashSet<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> mm = new HashSet<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag>();
                    HashSet<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> ff = new HashSet<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag>();
                    for (HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag f : masks) {
                        mm.add(f);
                    }
                    for (HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag f : flags) {
                        ff.add(f);
                    }
                    // Argument order is symbology, mask set, flag set, minLength, maxLength, the
                    // same order SetSymbologySetting uses. Missing length keys become 0.
                    HoneywellN6603.f symbologyConfiguration1 = new HoneywellN6603.f(symbologyID1, mm, ff, requestData.getParams().getInt("minLength")
                            , requestData.getParams().getInt("maxLength"));
                    honeywellN6603.setSymbologyConfig(symbologyConfiguration1);
                    break;
                case 32://getSymbologyConfig
                    HoneywellN6603.DecoderConfigValues.SymbologyID symbologyID = (HoneywellN6603.DecoderConfigValues.SymbologyID) requestData.getParams().getSerializable("symID");
                    // The library's config for one symbology is read back. Its b() and c() sets
                    // are copied into ArrayLists, the list shape command 31 accepts as input. A
                    // null set is sent as an empty list, not as a missing key.
                    HoneywellN6603.f symbologyConfiguration = honeywellN6603.getSymbologyConfig(symbologyID);
                    Set<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> mMask = symbologyConfiguration.b();
                    ArrayList<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> mask = new ArrayList<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag>();
                    if (mMask != null)
                        for (HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag sf : mMask) mask.add(sf);

                    Set<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> fMask = symbologyConfiguration.c();

                    ArrayList<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> flag = new ArrayList<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag>();
                    if (fMask != null)
                        for (HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag sf : fMask) flag.add(sf);
                    // a() goes back as "symID", e() as "maxLength" and d() as "minLength". These
                    // pair with the constructor's fourth (min) and fifth (max) arguments, so a
                    // command 32 reply can be fed straight into command 31.
                    resultData.putSerializable("symID", symbologyConfiguration.a());
                    resultData.putSerializable("masks", mask);
                    resultData.putSerializable("flags", flag);
                    resultData.putInt("maxLength", symbologyConfiguration.e());
                    resultData.putInt("minLength", symbologyConfiguration.d());

                    break;
                case 33://getSymbologyConfigDefaults
                    // Same conversion as command 32, but it reads the library's default
                    // configuration for the symbology rather than the current one.
                    HoneywellN6603.DecoderConfigValues.SymbologyID symbologyID2 = (HoneywellN6603.DecoderConfigValues.SymbologyID) requestData.getParams().getSerializable("symID");
                    HoneywellN6603.f symbologyConfiguration2 = honeywellN6603.getSymbologyConfigDefaults(symbologyID2);
                    Set<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> mMask2 = symbologyConfiguration2.b();
                    ArrayList<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> mask2 = new ArrayList<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag>();
                    if (mMask2 != null)
                        for (HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag sf : mMask2) mask2.add(sf);

                    Set<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> fMask2 = symbologyConfiguration2.c();
                    ArrayList<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> flag2 = new ArrayList<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag>();
                    if (fMask2 != null)
                        for (HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag sf : fMask2) flag2.add(sf);
                    resultData.putSerializable("symID", symbologyConfiguration2.a());
                    resultData.putSerializable("masks", mask2);
                    resultData.putSerializable("flags", flag2);
                    resultData.putInt("maxLength", symbologyConfiguration2.e());
                    resultData.putInt("minLength", symbologyConfiguration2.d());

                    break;
                case 34://getSymbologyMinRange
                    Serializable sid = requestData.getParams().getSerializable("symID");
                    // Commands 34 and 35 both reply under the key "range". The response command
                    // tells the client whether it received the minimum or the maximum.
                    resultData.putInt("range", honeywellN6603.getSymbologyMinRange((HoneywellN6603.DecoderConfigValues.SymbologyID) sid));
                    break;
                case 35://getSymbologyMaxRange
                    Serializable sym = requestData.getParams().getSerializable("symID");
                    resultData.putInt("range", honeywellN6603.getSymbologyMaxRange((HoneywellN6603.DecoderConfigValues.SymbologyID) sym));
                    break;
                case 36://setLightsMode
                    // Commands 36 and 37 move the lights mode as a Serializable LightsMode enum in
                    // both directions under "mode".
                    Serializable s = requestData.getParams().getSerializable("mode");
                    honeywellN6603.setLightsMode((HoneywellN6603.DecoderConfigValues.LightsMode) s);
                    break;
                case 37://getLightsMode
                    resultData.putSerializable("mode", honeywellN6603.getLightsMode());
                    break;
                case 38://setDecodeAttemptLimit
                    // Takes the limit as an int; a missing "limit" key sends 0.
                    honeywellN6603.setDecodeAttemptLimit(requestData.getParams().getInt("limit"));
                    break;
                case 39://setOCRTemplates
                    // The template list is copied into a HashSet, which drops duplicates. A
                    // missing "templateList" raises NullPointerException in the loop, and the
                    // client receives -100.
                    ArrayList<HoneywellN6603.DecoderConfigValues.OCRTemplate> ocrTemplates = (ArrayList<HoneywellN6603.DecoderConfigValues.OCRTemplate>) requestData.getParams().getSerializable("templateList");
                    HashSet<HoneywellN6603.DecoderConfigValues.OCRTemplate> oc = new HashSet<HoneywellN6603.DecoderConfigValues.OCRTemplate>();
                    for (HoneywellN6603.DecoderConfigValues.OCRTemplate ocr : ocrTemplates) {
                        oc.add(ocr);
                    }
                    honeywellN6603.setOCRTemplates(oc);
                    break;
                case 40://getOCRTemplates
                    Set<HoneywellN6603.DecoderConfigValues.OCRTemplate> ocrTemplates1 = honeywellN6603.getOCRTemplates();
                    ArrayList<HoneywellN6603.DecoderConfigValues.OCRTemplate> oct = new ArrayList<HoneywellN6603.DecoderConfigValues.OCRTemplate>();
                    // When the library returns null, "templateList" is left out of the reply
                    // entirely. The client gets an absent key here, whereas command 32 would have
                    // sent an empty list.
                    if (ocrTemplates1 != null) {
                        for (HoneywellN6603.DecoderConfigValues.OCRTemplate ocr : ocrTemplates1) {
                            oct.add(ocr);
                        }
                        resultData.putSerializable("templateList", oct);
                    }
                    break;
                case 41://setOCRUserTemplate
                    // Commands 41 and 42 carry the user template as a raw byte array under
                    // "template", unchanged in either direction.
                    honeywellN6603.setOCRUserTemplate(requestData.getParams().getByteArray("template"));
                    break;
                case 42://getOCRUserTemplate
                    resultData.putByteArray("template", honeywellN6603.getOCRUserTemplate());
                    break;
                case 43://setOCRMode
                    // The mode cast happens inline, so a value of another type fails before
                    // setOCRMode runs and is reported as -100.
                    honeywellN6603.setOCRMode((HoneywellN6603.DecoderConfigValues.OCRMode) requestData.getParams().getSerializable("mode"));
                    break;
                case 44://getOCRMode
                    resultData.putSerializable("mode", honeywellN6603.getOCRMode());
                    break;
                case 46://waitForDecodeTwo, 结果由DecodeWaitTask异步回复
                    // Each command 46 gets its own new thread, so the reader loop returns to
                    // receive() at once and can serve other commands while the decode wait blocks.
                    // The reply comes later from DecodeWaitTask, and the finally block below skips
                    // its usual send for this command.
                    new Thread(new DecodeWaitTask(requestData)).start();
                    break;
                case 48://getBarcodeByteData
                    // Commands 48 to 54 return the current decode result piece by piece: bytes,
                    // the three single-byte IDs through putByte, the length, the text and the last
                    // decode time.
                    resultData.putByteArray("bytes", honeywellN6603.getBarcodeByteData());
                    break;
                case 49://getBarcodeCodeID
                    resultData.putByte("codeId", honeywellN6603.getBarcodeCodeID());
                    break;
                case 50://getBarcodeAimID
                    resultData.putByte("aimId", honeywellN6603.getBarcodeAimID());
                    break;
                case 51://getBarcodeAimModifier
                    resultData.putByte("aimModifier", honeywellN6603.getBarcodeAimModifier());
                    break;
                case 52://getBarcodeLength
                    resultData.putInt("length", honeywellN6603.getBarcodeLength());
                    break;
                case 53://getBarcodeData
                    resultData.putString("data", honeywellN6603.getBarcodeData());
                    break;
                case 54://getLastDecodeTime
                    resultData.putInt("lastDecodeTime", honeywellN6603.getLastDecodeTime());
                    break;
                case 55://getSingleFrame
                    // Commands 55 and 56 pass the client's unparcelled Bitmap, cast without a null
                    // check, to the library. The reply carries only the status, with no frame
                    // data.
                    honeywellN6603.getSingleFrame((Bitmap) requestData.getParams().getParcelable("bitmap"));
                    break;
                case 56://getPreviewFrame
                    honeywellN6603.getPreviewFrame((Bitmap) requestData.getParams().getParcelable("bitmap"));

                    break;
                case 57://startScanning
                    // Commands 57 and 58 start and stop scanning with no arguments and no result
                    // data.
                    honeywellN6603.startScanning();
                    break;
                case 58://stopScanning
                    honeywellN6603.stopScanning();
                    break;
                case 59://getImageWidth
                    resultData.putInt("width", honeywellN6603.getImageWidth());
                    break;
                case 60://getImageHeight
                    resultData.putInt("height", honeywellN6603.getImageHeight());

                    break;
                case 61://setExposureMode
                    // The mode is cast to ExposureValues.b; commands 61 and 62 use the key "mode"
                    // for it.
                    honeywellN6603.setExposureMode((HoneywellN6603.ExposureValues.b) requestData.getParams().getSerializable("mode"));
                    break;
                case 62://getExposureMode
                    resultData.putSerializable("mode", honeywellN6603.getExposureMode());
                    break;
                case 63://setExposureSettings
                    // Ten named exposure values are read from the request; missing ints become 0
                    // and a missing boolean becomes false. They are then written through the
                    // single-letter setters below.
                    boolean dec_es_conform_image = requestData.getParams().getBoolean("dec_es_conform_image");
                    int dec_es_conform_tries = requestData.getParams().getInt("dec_es_conform_tries");
                    int dec_es_fixed_exp = requestData.getParams().getInt("dec_es_fixed_exp");
                    int dec_es_fixed_frame_rate = requestData.getParams().getInt("dec_es_fixed_frame_rate");
                    int dec_es_fixed_gain = requestData.getParams().getInt("dec_es_fixed_gain");
                    int dec_es_target_accept_gap = requestData.getParams().getInt("dec_es_target_accept_gap");
                    int dec_es_target_percentile = requestData.getParams().getInt("dec_es_target_percentile");
                    int dec_es_target_value = requestData.getParams().getInt("dec_es_target_value");
                    int dec_es_max_exp = requestData.getParams().getInt("dec_es_max_exp");
                    int dec_es_max_gain = requestData.getParams().getInt("dec_es_max_gain");
                    HoneywellN6603.ExposureValues.c exposureSettings1 = new HoneywellN6603.ExposureValues.c();
                    // Setter mapping, kept as written: conform_image→a, conform_tries→h,
                    // fixed_exp→l, fixed_frame_rate→n, fixed_gain→m, target_accept_gap→d,
                    // target_percentile→c, target_value→b, max_exp→e, max_gain→f. Any change must
                    // stay in step with the getter mapping used by command 64.
                    exposureSettings1.a(dec_es_conform_image);
                    exposureSettings1.h(dec_es_conform_tries);
                    exposureSettings1.l(dec_es_fixed_exp);
                    exposureSettings1.n(dec_es_fixed_frame_rate);
                    exposureSettings1.m(dec_es_fixed_gain);
                    exposureSettings1.d(dec_es_target_accept_gap);
                    exposureSettings1.c(dec_es_target_percentile);
                    exposureSettings1.b(dec_es_target_value);
                    exposureSettings1.e(dec_es_max_exp);
                    exposureSettings1.f(dec_es_max_gain);
                    honeywellN6603.setExposureSettings(exposureSettings1);
                    break;
                case 64://getExposureSettings
                    // Getter mapping, kept as written: conform_image←h, conform_tries←i,
                    // fixed_exp←m, fixed_frame_rate←o, fixed_gain←n, target_accept_gap←d,
                    // target_percentile←c, target_value←b, max_exp←e, max_gain←f. The letters
                    // differ from the setters, so each key must be checked on both sides.
                    HoneywellN6603.ExposureValues.c exposureSettings = honeywellN6603.getExposureSettings();
                    boolean conformImage = exposureSettings.h();
                    int conformTries = exposureSettings.i();
                    int fixedExp = exposureSettings.m();
                    int fixedFrameRate = exposureSettings.o();
                    int fixedGain = exposureSettings.n();
                    int targetAcceptGap = exposureSettings.d();
                    int targetPercentile = exposureSettings.c();
                    int targetValue = exposureSettings.b();
                    int maxExp = exposureSettings.e();
                    int maxGain = exposureSettings.f();
                    resultData.putBoolean("dec_es_conform_image", conformImage);
                    resultData.putInt("dec_es_conform_tries", conformTries);
                    resultData.putInt("dec_es_fixed_exp", fixedExp);
                    resultData.putInt("dec_es_fixed_frame_rate", fixedFrameRate);
                    resultData.putInt("dec_es_fixed_gain", fixedGain);
                    resultData.putInt("dec_es_target_accept_gap", targetAcceptGap);
                    resultData.putInt("dec_es_target_percentile", targetPercentile);
                    resultData.putInt("dec_es_target_value", targetValue);
                    resultData.putInt("dec_es_max_exp", maxExp);
                    resultData.putInt("dec_es_max_gain", maxGain);
                    break;
                case 65://getDecodeOptions
                    int videoReverse1 = requestData.getParams().getInt("videoReverse");
                    int decAttemptLimit1 = requestData.getParams().getInt("decAttemptLimit");
                    int multiReadCount1 = requestData.getParams().getInt("multiReadCount");
                    // An a_2 object is built from the client's three values and passed to
                    // getDecodeOptions. The three replies are then read from that same object
                    // through d(), e() and h(), so the client receives whatever the object holds
                    // after the call.
                    HoneywellN6603.a_2 decodeOptionValues1 = new HoneywellN6603.a_2(videoReverse1, decAttemptLimit1, multiReadCount1);
                    honeywellN6603.getDecodeOptions(decodeOptionValues1);
                    resultData.putInt("videoReverse", decodeOptionValues1.d());
                    resultData.putInt("decAttemptLimit", decodeOptionValues1.e());
                    resultData.putInt("multiReadCount", decodeOptionValues1.h());
                    break;
                case 66://setDecodeOptions
                    int videoReverse = requestData.getParams().getInt("videoReverse");
                    int decAttemptLimit = requestData.getParams().getInt("decAttemptLimit");
                    int multiReadCount = requestData.getParams().getInt("multiReadCount");
                    // The same three keys and the same constructor as command 65, but handed to
                    // setDecodeOptions; no data is returned.
                    HoneywellN6603.a_2 decodeOptionValues = new HoneywellN6603.a_2(videoReverse, decAttemptLimit, multiReadCount);
                    honeywellN6603.setDecodeOptions(decodeOptionValues);
                    break;
                case 68://setDecodeParameter
                    // Commands 68 and 69 address a decoder parameter by its int "tag". Command 68
                    // also sends "value", and command 69 returns the current value under "value".
                    honeywellN6603.setDecodeParameter(requestData.getParams().getInt("tag"), requestData.getParams().getInt("value"));
                    break;
                case 69://getDecodeParameter
                    resultData.putInt("value", honeywellN6603.getDecodeParameter(requestData.getParams().getInt("tag")));
                    break;
                case 70://Thrower
                    // Passes "errnum" through to Thrower. If it throws DecoderException, that
                    // exception's a() ordinal becomes the reply code exactly as for any other
                    // command.
                    honeywellN6603.Thrower(requestData.getParams().getInt("errnum"));
                    break;
                case 71:
                    // Commands 71 and 73 change only the flag that the listener's a() returns. No
                    // library call is made, and the reply is empty with code -1.
                    honeywellN6603_onKeepGoingCallback = false;
                    break;
                case 73:
                    honeywellN6603_onKeepGoingCallback = true;
                    break;
                case 74:
                    // Applies the fixed per-symbology table in SetSymbologySettings. Failures for
                    // single symbologies are printed there and not rethrown, so this reply reports
                    // -1 even when some entries were rejected.
                    SetSymbologySettings();
                    break;
                // An unknown command number calls nothing. It still receives a reply, with an
                // empty Bundle and code -1, under responseCmdOf(cmd).
                default:
                    break;
            }
        } catch (HoneywellN6603.DecoderException e) {
            e.printStackTrace();
            // The reply code is the ordinal of the enum returned by e.a(). Example: an a() value
            // declared third in its enum is sent as 2. The client's mapping therefore depends on
            // the enum's declaration order.
            resultCode = e.a().ordinal();
            resultMessage = e.getMessage();
        } catch (Exception e) {
            // Any other exception becomes -100 with its message, for example a ClassCastException
            // from a wrong parameter type or a NullPointerException from a missing list.
            resultCode = -100;
            resultMessage = e.getMessage();
        } finally {
            // Because this is a finally block, a reply is sent on success and on both failure
            // paths. Command 46 is excluded because DecodeWaitTask sends its own reply. An
            // IOException thrown here escapes to the reader loop and ends the connection.
            if (cmd != 46)
                sendData2Client(CommandNames.responseCmdOf(cmd), resultData, resultCode, resultMessage);
        }
        // Written only after the reply has been sent, so a failed send skips this line.
        GatedLog.debug(TAG, "服务器执行完成->" + cmd);
    }

    /**
     * Throws RuntimeException unless BarcodeLock reports this connection's socket as the owner;
     * otherwise it returns true.
     */
    private boolean checkIsLockedByCurrent() {
        if (!barcodeLock.isLockedBy(localSocket))
            throw new RuntimeException("BarcodeReader obj is not locked by current");
        return true;
    }

    /**
     * 释放资源，关闭socket
     */
    private void close() {
        // With a null socket nothing runs, including the unlock. Otherwise both directions are
        // shut down before close(), and the finally block releases the lock even if one of those
        // steps throws IOException.
        if (localSocket != null)
            try {
                localSocket.shutdownInput();
                localSocket.shutdownOutput();
                localSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                // Releases the entry held by this socket through the singleton, the same object
                // the barcodeLock field holds.
                BarcodeLock.getInstance().unlock(localSocket);
            }
    }

    /**
     * 响应客户端  函数调用
     */
    private void sendData2Client(int cmd, Bundle resultData, int resultCode, String resultMessage) throws IOException {
        // Wraps the command, data, code and message in one ResponseData. This method is called
        // from the reader thread and from DecodeWaitTask threads, and all of them write through
        // localSocketUtil.
        ResponseData responseData = new ResponseData(cmd, resultData, resultCode, resultMessage);
        localSocketUtil.send(responseData);
    }


    /**
     * 添加该符号条码则识别这种条码
     */
    void SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID symbologyID,
                             HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[] mask,
                             HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[] flags, int minLength, int maxLength) {
        // Builds one f configuration from the two flag arrays and the length range, then applies
        // it. A DecoderException is printed and ignored, so one rejected symbology does not stop
        // the others in SetSymbologySettings. An IllegalArgumentException from a null flag is not
        // caught here.
        HoneywellN6603.f config1 = new HoneywellN6603.f(symbologyID, hashsetOfSymbologyFlag(mask), hashsetOfSymbologyFlag(flags), minLength, maxLength);
        try {
            honeywellN6603.setSymbologyConfig(config1);
        } catch (HoneywellN6603.DecoderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a flag array into the HashSet that the f constructor takes. A null element throws
     * IllegalArgumentException before anything is applied. Duplicates collapse, and an empty array
     * gives an empty set.
     */
    HashSet<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> hashsetOfSymbologyFlag(HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[] symbologyFlags) {
        HashSet<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag> hashSet = new HashSet<HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag>();

        for (HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag symbologyFlag : symbologyFlags) {
            if (symbologyFlag == null)
                throw new IllegalArgumentException();
            hashSet.add(symbologyFlag);
        }
        return hashSet;
    }

    /**
     * Applies one fixed configuration per symbology in the order written; each call is independent
     * of the others. For example, the Aztec entry below sends mask {MIN_LEN, MAX_LEN, FLAGS},
     * flags {ENABLE, MASK_FLAGS} and the range 1 to 3832.
     */
    void SetSymbologySettings() {
       SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_AZTEC, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{
                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}, 1, 3832);

        // Codabar gets the same three mask entries and two flags as Aztec, but a range of 2 to 60.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_CODABAR, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{
                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}, 2, 60);

        // Code 11 is the first entry whose flag set adds SYMBOLOGY_CHECK_ENABLE and
        // SYM_MASK_MIN_LEN; its range is 4 to 80.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_CODE11, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE,}, 4, 80);

        // Code 128 uses the Code 11 mask and flags with a minimum of 0 and a maximum of 80.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_CODE128, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE,}, 0, 80);

        // Code 39 sends only SYMBOLOGY_ENABLE in its flag set, with the full three-entry mask and
        // the range 2 to 48.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_CODE39, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE,}, 2, 48);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_CODE93, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE,}, 0, 80);

        // The composite entry keeps the four-flag pattern used since Code 11 and widens the range
        // to 1 to 300.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_COMPOSITE, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE,}, 1, 300);

        // Data Matrix uses the four-flag pattern with the range 1 to 3166.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_DATAMATRIX, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE,}, 1, 3166);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_DATAMATRIX, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE,}, 1, 3166);

        // EAN-8's mask holds only SYM_MASK_FLAGS, unlike the entries that also list MIN_LEN and
        // MAX_LEN, while minLength 1 and maxLength 3166 are still passed. Its flags add
        // SYMBOLOGY_CHECK_TRANSMIT.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_EAN8, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_TRANSMIT,}, 1, 3166);

        // EAN-13 gets the same mask, the same five flags (in a different array order, which the
        // HashSet makes irrelevant) and the same 1 to 3166 range as EAN-8.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_EAN13, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_TRANSMIT, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE,}, 1, 3166);

        // Interleaved 2 of 5 sends just ENABLE and CHECK_TRANSMIT as flags, with the full mask and
        // the range 4 to 80.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_INT25, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_TRANSMIT,}, 4, 80);

        // MaxiCode uses the four-flag pattern and the range 1 to 150.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_MAXICODE, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE,}, 1, 150);

        // MicroPDF and PDF417 share the four-flag pattern and the range 1 to 2750.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_MICROPDF, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE,}, 1, 2750);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_PDF417, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE,}, 1, 2750);

        // POSTNET uses the single-entry mask with four flags and the range 1 to 2750.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_POSTNET, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE,}, 1, 2750);

        // QR gets the largest maximum in this table, 7089, with the full mask and the four-flag
        // pattern.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_QR, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE,}, 1, 7089);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_RSS, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE,}, 1, 80);

        // UPC-A sends ENABLE, NUM_SYS_TRANSMIT and CHECK_TRANSMIT as flags, without CHECK_ENABLE,
        // under the single-entry mask, with the range 1 to 80.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_UPCA, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_TRANSMIT,}, 1, 80);

        // From UPC-E0 onward most entries share one five-flag set: ENABLE, CHECK_ENABLE,
        // MASK_MIN_LEN, MASK_FLAGS and NUM_SYS_TRANSMIT. Only the mask and the range change
        // between them.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_UPCE0, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 1, 80);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_UPCE1, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 1, 80);

        // ISBT, BPO, Canada Post and Australia Post repeat the UPC-E pattern exactly: single-entry
        // mask, five flags, range 1 to 80.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_ISBT, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 1, 80);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_BPO, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 1, 80);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_CANPOST, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 1, 80);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_AUSPOST, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 1, 80);

        // IATA 2 of 5 switches to the full three-entry mask, keeps the five flags and raises the
        // minimum to 4.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_IATA25, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 4, 80);

        // Codablock and the Japan, Planet and Dutch postal entries after it use a minimum of 0 and
        // a maximum of 2048.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_CODABLOCK, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 0, 2048);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_JAPOST, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 0, 2048);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_PLANET, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 0, 2048);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_DUTCHPOST, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 0, 2048);

        // MSI and the entries through Code 32 use the range 4 to 48. MSI keeps the full mask, and
        // Telepen-style entries such as TLCODE39, Trioptic and Code 32 use the single-entry mask.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_MSI, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 4, 48);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_TLCODE39, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 4, 48);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_TRIOPTIC, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 4, 48);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_CODE32, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 4, 48);

        // Straight 2 of 5, Matrix 2 of 5, China Post and Korea Post use the full mask with the
        // five flags. Matrix 2 of 5 and China Post allow up to 80, and the other two stop at 48.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_STRT25, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 4, 48);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_MATRIX25, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 4, 80);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_CHINAPOST, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 4, 80);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_KOREAPOST, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 4, 48);

        // Telepen, coupon code, USPS 4CB and ID tag all use the range 1 to 60. Telepen keeps the
        // full mask, and the three after it use the single-entry mask.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_TELEPEN, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 1, 60);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_COUPONCODE, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 1, 60);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_USPS4CB, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 1, 60);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_IDTAG, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 1, 60);

        // GS1-128 allows a minimum of 0 and a maximum of 80 with the full mask.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_GS1_128, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 0, 80);

        // Han Xin gets a range of 1 to 6000, second only to QR's maximum in this table.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_HANXIN, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 1, 6000);

        // Grid Matrix and the final US postal entry both use the range 1 to 2751. Grid Matrix has
        // the full mask and the postal entry the single-entry mask.
        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_GRIDMATRIX, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MAX_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 1, 2751);

        SetSymbologySetting(HoneywellN6603.DecoderConfigValues.SymbologyID.SYM_US_POSTALS1, new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS,}
                , new HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag[]{

                        HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_CHECK_ENABLE, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_MIN_LEN, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYM_MASK_FLAGS, HoneywellN6603.DecoderConfigValues.SymbologyFlags.SymbologyFlag.SYMBOLOGY_NUM_SYS_TRANSMIT,}, 1, 2751);

    }

    /**
     * Performs one command 46 request off the reader thread. It waits for a decode result, copies
     * the result into a Bundle and sends the reply itself, so the reader can keep handling other
     * commands meanwhile.
     */
    private class DecodeWaitTask implements Runnable {
        /**
         * The original request. Only its "dwTimeout" parameter is read.
         */
        private RequestData request;

        public DecodeWaitTask(RequestData request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Uses the same code scheme as the synchronous path: -1 when no exception occurs, the
            // enum ordinal for a DecoderException, and -100 for anything else.
            int resultCode = -1;
            String resultMessage = null;

            // The timeout comes from the request. A missing "dwTimeout" key gives 0.
            int timeout = request.getParams().getInt("dwTimeout");
            // Holder passed into waitForDecodeTwo. After the call returns, its a() to f() are read
            // into the reply keys.
            HoneywellN6603.b decodeResultData = new HoneywellN6603.b();
            Bundle resultData = new Bundle();
            try {
                // Blocks only this dedicated thread. The reply Bundle is filled only when the call
                // returns normally; on an exception the reply goes out with an empty Bundle.
                honeywellN6603.waitForDecodeTwo(timeout, decodeResultData);
                Log.d("mine", "waitForDecodeTwo 完成");
                // Text, the three ID bytes, the length and the raw bytes are copied under keys
                // matching commands 48 to 53, plus "barcodeData" and "byteBarcodeData".
                resultData.putString("barcodeData", decodeResultData.a());
                resultData.putByte("codeId", decodeResultData.b());
                resultData.putByte("aimId", decodeResultData.c());
                resultData.putByte("aimModifier", decodeResultData.d());
                resultData.putInt("length", decodeResultData.e());
                resultData.putByteArray("byteBarcodeData", decodeResultData.f());
            } catch (HoneywellN6603.DecoderException e) {
                e.printStackTrace();
                // As in handleReceivedMessage, the ordinal of e.a() becomes the code, so the
                // enum's declaration order decides the number the client sees.
                resultCode = e.a().ordinal();
                resultMessage = e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                resultMessage = e.getMessage();
                resultCode = -100;
            }
            try {
                // Replies with the raw value 46 rather than CommandNames.responseCmdOf(46), and
                // the client must match that number. A send failure here is only printed; this
                // thread does not call close().
                sendData2Client(46, resultData, resultCode, resultMessage);//async callback
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
