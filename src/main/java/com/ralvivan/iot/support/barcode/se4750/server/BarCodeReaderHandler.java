/*
 * Keeps one BarCodeReader in a single field of a process-wide instance. open and release replace
 * or clear that field under synchronization; the other methods that use the field read it without
 * synchronization and forward to the reader, returning its status where it has one. Before open
 * succeeds, or after release, those forwarding calls find a null reader and throw
 * NullPointerException. Several methods forward under other names: the video, viewfinder,
 * autofocus and picture setters start the action rather than only registering a callback.
 */
package com.ralvivan.iot.support.barcode.se4750.server;

import android.content.Context;
import android.view.Surface;

import com.zebra.adc.decoder.BarCodeReader;

/**
 * The one scan engine of the device, shared by the server's connections: it opens the engine's
 * BarCodeReader and passes each command on to it. Every call but open, getCameraCount and
 * getReaderInfo needs the reader opened first.
 */
public class BarCodeReaderHandler {
    private static final BarCodeReaderHandler instance = new BarCodeReaderHandler();
    /**
     * Null while no engine is open; only open sets it, and release or a failed open clears it.
     */
    private BarCodeReader reader;

    private BarCodeReaderHandler() {
    }

    public static BarCodeReaderHandler getInstance() {
        return instance;
    }

    /** Returns false when the engine cannot be opened. */
    public synchronized boolean open(int readerId, Context context) {
        // An engine already open is released first, so a second open switches to the new readerId
        // instead of holding two handles.
        if (reader != null) {
            reader.release();
            reader = null;
        }
        try {
            reader = BarCodeReader.open(readerId, context);
        } catch (RuntimeException e) {
            // A RuntimeException from the engine counts as failure, and the method then reports
            // false.
            reader = null;
        }
        // Also false when open returns null without throwing.
        return reader != null;
    }

    public synchronized void release() {
        // Throws NullPointerException when nothing is open, including on a second release.
        reader.release();
        reader = null;
    }

    public int getCameraCount() {
        // Static calls: this and getReaderInfo work whether or not a reader is open.
        return BarCodeReader.getNumberOfReaders();
    }

    public void getReaderInfo(int readerId, BarCodeReader.ReaderInfo readerInfo) {
        BarCodeReader.getReaderInfo(readerId, readerInfo);
    }

    public void startDecode() {
        reader.startDecode();
    }

    public void stopDecode() {
        reader.stopDecode();
    }

    /** Ends a decode in progress by reconnecting to the engine. */
    public void resetDecode() {
        reader.reconnect();
    }

    /** Starts a hands-free decode in the given mode. */
    public int setScanMode(int mode) {
        // The engine's status code is returned unchanged.
        return reader.startHandsFreeDecode(mode);
    }

    public int getDecodeCount() {
        return reader.getDecodeCount();
    }

    /** The image of the last decode. */
    public byte[] getImageBytes() {
        return reader.getLastDecImage();
    }

    public void startPreview() {
        reader.startPreview();
    }

    public void stopPreview() {
        reader.stopPreview();
    }

    /** Whether the preview is running. */
    public boolean isReady() {
        return reader.previewEnabled();
    }

    public void setPreviewSurface(Surface surface) {
        reader.setPreviewDisplay(surface);
    }

    public void lock() {
        reader.lock();
    }

    public void unlock() {
        reader.unlock();
    }

    /**
     * Both overloads go to setParameter, and the int returned is the engine's status.
     */
    public int setIntParam(int paramNum, int value) {
        return reader.setParameter(paramNum, value);
    }

    public int setStringParam(int paramNum, String value) {
        return reader.setParameter(paramNum, value);
    }

    public int getParamInt(int paramNum) {
        return reader.getNumParameter(paramNum);
    }

    public String getParamString(int paramNum) {
        return reader.getStrParameter(paramNum);
    }

    public void setDefaultParameters() {
        reader.setDefaultParameters();
    }

    public void enableAllCodeTypes() {
        reader.enableAllCodeTypes();
    }

    public void disableAllCodeTypes() {
        reader.disableAllCodeTypes();
    }

    public int getPropInt(int propNum) {
        return reader.getNumProperty(propNum);
    }

    public String getPropString(int propNum) {
        return reader.getStrProperty(propNum);
    }

    /** Loads an engine firmware file. */
    public int loadFile(String filePath, boolean forceDownload, boolean ignoreSignature) {
        // Both flags go straight to FWUpdate, whose status is returned.
        return reader.FWUpdate(filePath, forceDownload, ignoreSignature);
    }

    public void setCallbackBuffer(byte[] buffer) {
        reader.addCallbackBuffer(buffer);
    }

    public void setRotation(int degrees) {
        // The degrees are passed unchecked to setDisplayOrientation.
        reader.setDisplayOrientation(degrees);
    }

    /** Starts a smooth zoom to the given value. */
    public void setValue(int value) {
        reader.startSmoothZoom(value);
    }

    public void stopSmoothZoom() {
        reader.stopSmoothZoom();
    }

    public void cancelAutoFocus() {
        reader.cancelAutoFocus();
    }

    public void setDelays(int initialDelay, int secondaryDelay) {
        reader.setAutoFocusDelay(initialDelay, secondaryDelay);
    }

    public BarCodeReader.Parameters getParameters() {
        return reader.getParameters();
    }

    public void setParameters(BarCodeReader.Parameters parameters) {
        reader.setParameters(parameters);
    }

    public void setDecodeCallback(BarCodeReader.DecodeCallback callback) {
        reader.setDecodeCallback(callback);
    }

    public void setVideoCallback(BarCodeReader.VideoCallback callback) {
        // Passing the callback starts video capture at once.
        reader.startVideoCapture(callback);
    }

    public void setViewfinderCallback(BarCodeReader.VideoCallback callback) {
        // Likewise starts the viewfinder with the callback.
        reader.startViewFinder(callback);
    }

    /** Starts focusing; the callback hears the outcome. */
    public void setAutoFocusCallback(BarCodeReader.AutoFocusCallback callback) {
        reader.autoFocus(callback);
    }

    /** Takes a picture; the callback receives it. */
    public void setPictureCallback(BarCodeReader.PictureCallback callback) {
        reader.takePicture(callback);
    }

    public void setOneShotPreviewCallback(BarCodeReader.PreviewCallback callback) {
        reader.setOneShotPreviewCallback(callback);
    }

    public void setPreviewCallbackWithBuffer(BarCodeReader.PreviewCallback callback) {
        reader.setPreviewCallbackWithBuffer(callback);
    }

    public void setZoomChangeListener(BarCodeReader.OnZoomChangeListener listener) {
        reader.setZoomChangeListener(listener);
    }

    public void setErrorCallback(BarCodeReader.ErrorCallback callback) {
        reader.setErrorCallback(callback);
    }
}
