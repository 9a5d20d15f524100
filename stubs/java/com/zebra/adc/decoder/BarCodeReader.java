// Stand-in for the camera-based barcode decoder of the scan engine's SDK (vendor code with native
// libraries and an imager, not to be had here). The imager's view is one luminance image, given
// through setScene; decodes of it are made for real with ZXing core and reported through the
// DecodeCallback, with the ZXing format's ordinal as the symbology number. Settings are kept and
// read back; the engine's own properties and firmware are reported as absent.
package com.zebra.adc.decoder;

import android.content.Context;
import android.graphics.ImageFormat;
import android.view.Surface;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BarCodeReader {
	private static byte[] scene;
	private static int sceneWidth, sceneHeight;

	private final Map<Integer, Object> parameters = new HashMap<>();
	private Parameters cameraParameters = new Parameters();
	private boolean previewing, released;
	private int decodeCount;
	private byte[] lastDecodeImage;
	private DecodeCallback decodeCallback;
	private VideoCallback videoCallback, viewFinderCallback;
	private PreviewCallback oneShotPreviewCallback, previewCallbackWithBuffer;
	private OnZoomChangeListener zoomChangeListener;
	private ErrorCallback errorCallback;
	private Surface previewDisplay;

	/** What the imager sees from now on: 8-bit luminance, one byte a pixel, row by row. */
	public static synchronized void setScene(byte[] luminance, int width, int height) {
		scene = luminance == null ? null : luminance.clone();
		sceneWidth = width;
		sceneHeight = height;
	}

	private BarCodeReader() {
	}

	/** The one imager opens under any id. */
	public static BarCodeReader open(int readerId, Context context) {
		return new BarCodeReader();
	}

	public static int getNumberOfReaders() {
		return 1;
	}

	public static void getReaderInfo(int readerId, ReaderInfo info) {
		info.facing = 0;
		info.orientation = 0;
	}

	public void release() {
		released = true;
		previewing = false;
	}

	public void reconnect() {
		released = false;
	}

	public void lock() {
	}

	public void unlock() {
	}

	/**
	 * Decodes what the imager sees now. A decode is reported at once; when nothing is found
	 * nothing is reported, as with an imager that keeps looking until stopDecode.
	 */
	public void startDecode() {
		byte[] image;
		int width, height;
		synchronized (BarCodeReader.class) {
			image = scene;
			width = sceneWidth;
			height = sceneHeight;
		}
		if (image == null || released)
			return;
		Result result;
		try {
			result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(image, width, height, 0, 0, width, height, false))),
					Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
		} catch (NotFoundException e) {
			return;
		}
		decodeCount++;
		lastDecodeImage = image;
		byte[] data = result.getText().getBytes(StandardCharsets.UTF_8);
		if (decodeCallback != null)
			decodeCallback.onDecodeComplete(result.getBarcodeFormat().ordinal(), data.length, data, this);
	}

	public void stopDecode() {
	}

	/** Hands-free modes decode as a triggered read does here. */
	public int startHandsFreeDecode(int mode) {
		startDecode();
		return 0;
	}

	public int getDecodeCount() {
		return decodeCount;
	}

	public byte[] getLastDecImage() {
		return lastDecodeImage;
	}

	public void startPreview() {
		previewing = true;
		byte[] frame = scene;
		if (frame == null)
			return;
		for (VideoCallback callback : new VideoCallback[] { videoCallback, viewFinderCallback })
			if (callback != null)
				callback.onVideoFrame(ImageFormat.Y8, sceneWidth, sceneHeight, frame, this);
		for (PreviewCallback callback : new PreviewCallback[] { oneShotPreviewCallback, previewCallbackWithBuffer })
			if (callback != null)
				callback.onPreviewFrame(frame, this);
		oneShotPreviewCallback = null;
	}

	public void stopPreview() {
		previewing = false;
	}

	public boolean previewEnabled() {
		return previewing;
	}

	public void setPreviewDisplay(Surface surface) {
		previewDisplay = surface;
	}

	public int setParameter(int id, int value) {
		parameters.put(id, value);
		return 0;
	}

	public int setParameter(int id, String value) {
		parameters.put(id, value);
		return 0;
	}

	public int getNumParameter(int id) {
		Object value = parameters.get(id);
		return value instanceof Integer ? (Integer) value : -1;
	}

	public String getStrParameter(int id) {
		Object value = parameters.get(id);
		return value instanceof String ? (String) value : null;
	}

	public void setDefaultParameters() {
		parameters.clear();
	}

	/** Every code type decodes here, so these change nothing. */
	public void enableAllCodeTypes() {
	}

	public void disableAllCodeTypes() {
	}

	/** The engine's own properties are not known here. */
	public int getNumProperty(int propNum) {
		return -1;
	}

	public String getStrProperty(int propNum) {
		return null;
	}

	/** No engine firmware can be loaded here. */
	public int FWUpdate(String filePath, boolean forceDownload, boolean ignoreSignature) {
		return -1;
	}

	public void addCallbackBuffer(byte[] buffer) {
	}

	public void setDisplayOrientation(int degrees) {
	}

	/** The imager has a fixed focus, so focusing succeeds at once. */
	public void autoFocus(AutoFocusCallback callback) {
		if (callback != null)
			callback.onAutoFocus(true, this);
	}

	public void cancelAutoFocus() {
	}

	public void setAutoFocusDelay(int initialDelay, int secondaryDelay) {
	}

	public void startSmoothZoom(int value) {
		if (zoomChangeListener != null)
			zoomChangeListener.onZoomChange(value, true, this);
	}

	public void stopSmoothZoom() {
	}

	public void takePicture(PictureCallback callback) {
		if (callback != null && scene != null)
			callback.onPictureTaken(ImageFormat.Y8, sceneWidth, sceneHeight, scene, this);
	}

	public void setDecodeCallback(DecodeCallback callback) {
		decodeCallback = callback;
	}

	public void startVideoCapture(VideoCallback callback) {
		videoCallback = callback;
	}

	public void startViewFinder(VideoCallback callback) {
		viewFinderCallback = callback;
	}

	public void setOneShotPreviewCallback(PreviewCallback callback) {
		oneShotPreviewCallback = callback;
	}

	public void setPreviewCallbackWithBuffer(PreviewCallback callback) {
		previewCallbackWithBuffer = callback;
	}

	public void setZoomChangeListener(OnZoomChangeListener listener) {
		zoomChangeListener = listener;
	}

	public void setErrorCallback(ErrorCallback callback) {
		errorCallback = callback;
	}

	public Parameters getParameters() {
		Parameters copy = new Parameters();
		copy.values.putAll(cameraParameters.values);
		return copy;
	}

	/**
	 * The caller's object is kept as it is, so later edits to it show in getParameters here. The
	 * SDK, like Android's Camera that its API follows, instead passes the flattened text on to the
	 * engine during this call.
	 */
	public void setParameters(Parameters parameters) {
		cameraParameters = parameters;
	}

	public static class ReaderInfo {
		public int facing;
		public int orientation;
	}

	/** Camera settings as text, flattened to "k=v;k=v". */
	public static class Parameters {
		private final Map<String, String> values = new LinkedHashMap<>();

		public void set(String key, String value) {
			values.put(key, value);
		}

		public String flatten() {
			StringBuilder flattened = new StringBuilder();
			for (Map.Entry<String, String> entry : values.entrySet())
				flattened.append(flattened.length() == 0 ? "" : ";").append(entry.getKey()).append('=')
						.append(entry.getValue());
			return flattened.toString();
		}
	}

	public interface DecodeCallback {
		void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

		void onEvent(int event, int info, byte[] data, BarCodeReader reader);
	}

	public interface VideoCallback {
		void onVideoFrame(int format, int width, int height, byte[] data, BarCodeReader reader);
	}

	public interface AutoFocusCallback {
		void onAutoFocus(boolean success, BarCodeReader reader);
	}

	public interface PictureCallback {
		void onPictureTaken(int format, int width, int height, byte[] data, BarCodeReader reader);
	}

	public interface PreviewCallback {
		void onPreviewFrame(byte[] data, BarCodeReader reader);
	}

	public interface OnZoomChangeListener {
		void onZoomChange(int zoomValue, boolean stopped, BarCodeReader reader);
	}

	public interface ErrorCallback {
		void onError(int error, BarCodeReader reader);
	}
}
