// Stand-in for the imager decoder library (vendor code with native libraries and an imager, not
// to be had here). It holds one luminance image, the one last given through setLastImage, and
// decodes it for real with ZXing core. Settings are kept and read back; the imager's own
// identity (engine id, serial number) is reported as absent.
package com.quarevel.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Decoder {
	static final int RESULT_ERR_NODECODE = 5;
	static final int RESULT_ERR_NOIMAGE = 6;
	private static final int SYM_ALL = 100;
	private static final int SYMBOLOGY_ENABLE = 0x1;
	private static final String REVISION = "stand-in (ZXing core)";

	private byte[] image;
	private int width, height;
	private Result last;
	private int lastDecodeTime;
	private boolean scanning;
	private NativeDecoderListener listener;
	private int windowMode, showWindow, lightsMode, ocrTemplates, ocrMode, exposureMode, attemptLimit;
	private byte[] ocrUserTemplate;
	private final DecodeWindowing.Window window = new DecodeWindowing.Window();
	private final DecodeOptions options = new DecodeOptions();
	private final Map<Integer, SymbologyConfig> symbologies = new HashMap<>();
	private final Map<Integer, Integer> exposure = new HashMap<>();
	private final Map<Integer, Integer> parameters = new HashMap<>();

	public void connectDecoderLibrary() throws DecoderException {
	}

	public void disconnectDecoderLibrary() throws DecoderException {
		scanning = false;
	}

	public String getErrorMessage(int code) throws DecoderException {
		return "decoder result " + code;
	}

	public int getMaxMessageLength() throws DecoderException {
		return Integer.MAX_VALUE;
	}

	public int getEngineID() throws DecoderException {
		return 0;
	}

	public int getEngineType() throws DecoderException {
		return 0;
	}

	public int getPSOCMajorRev() throws DecoderException {
		return 0;
	}

	public int getPSOCMinorRev() throws DecoderException {
		return 0;
	}

	public String getEngineSerialNumber() throws DecoderException {
		return null;
	}

	public String getAPIRevision() throws DecoderException {
		return REVISION;
	}

	public String getDecoderRevision() throws DecoderException {
		return REVISION;
	}

	public String getSecondaryDecoderRevision() throws DecoderException {
		return REVISION;
	}

	public String getControlLogicRevision() throws DecoderException {
		return REVISION;
	}

	public String getDecThreadsRevision() throws DecoderException {
		return REVISION;
	}

	public String getScanDriverRevision() throws DecoderException {
		return REVISION;
	}

	public void getImagerProperties(ImagerProperties properties) throws DecoderException {
		properties.Rows = height;
		properties.Columns = width;
		properties.BitsPerPixel = 8;
		properties.Size = width * height;
	}

	/** The image is 8-bit luminance, one byte a pixel, row by row. */
	public void setLastImage(byte[] img, int width, int height) throws DecoderException {
		if (img == null || width <= 0 || height <= 0 || img.length < width * height)
			throw new DecoderException(RESULT_ERR_NOIMAGE, "no image");
		this.image = img.clone();
		this.width = width;
		this.height = height;
	}

	public byte[] getLastImage(ImageAttributes attributes) throws DecoderException {
		if (image == null)
			throw new DecoderException(RESULT_ERR_NOIMAGE, "no image");
		attributes.ImageSize = image.length;
		return image.clone();
	}

	public void getIQImage(IQImagingProperties properties, Bitmap bitmap) throws DecoderException {
		drawInto(bitmap);
	}

	public void getSingleFrame(Bitmap bitmap) throws DecoderException {
		drawInto(bitmap);
	}

	public void getPreviewFrame(Bitmap bitmap) throws DecoderException {
		drawInto(bitmap);
	}

	private void drawInto(Bitmap bitmap) throws DecoderException {
		if (image == null)
			throw new DecoderException(RESULT_ERR_NOIMAGE, "no image");
		for (int y = 0; y < Math.min(height, bitmap.getHeight()); y++)
			for (int x = 0; x < Math.min(width, bitmap.getWidth()); x++) {
				int luma = image[y * width + x] & 0xff;
				bitmap.setPixel(x, y, Color.rgb(luma, luma, luma));
			}
	}

	public int getImageWidth() throws DecoderException {
		return width;
	}

	public int getImageHeight() throws DecoderException {
		return height;
	}

	public void setDecodeWindowMode(int mode) throws DecoderException {
		windowMode = mode;
	}

	public int getDecodeWindowMode() throws DecoderException {
		return windowMode;
	}

	public void setDecodeWindow(DecodeWindowing.Window w) throws DecoderException {
		copy(w, window);
	}

	public void getDecodeWindow(DecodeWindowing.Window w) throws DecoderException {
		copy(window, w);
	}

	private static void copy(DecodeWindowing.Window from, DecodeWindowing.Window to) {
		to.upperLeftX = from.upperLeftX;
		to.upperLeftY = from.upperLeftY;
		to.lowerRightX = from.lowerRightX;
		to.lowerRightY = from.lowerRightY;
	}

	/** Any corner may lie anywhere on the image. */
	public void getDecodeWindowLimits(DecodeWindowing.WindowLimits limits) throws DecoderException {
		limits.upperLeftXMax = limits.lowerRightXMax = Math.max(0, width - 1);
		limits.upperLeftYMax = limits.lowerRightYMax = Math.max(0, height - 1);
	}

	public void setShowDecodeWindow(int show) throws DecoderException {
		showWindow = show;
	}

	public int getShowDecodeWindow() throws DecoderException {
		return showWindow;
	}

	public void enableSymbology(int symID) throws DecoderException {
		for (SymbologyConfig config : configsOf(symID))
			config.Flags |= SYMBOLOGY_ENABLE;
	}

	public void disableSymbology(int symID) throws DecoderException {
		for (SymbologyConfig config : configsOf(symID))
			config.Flags &= ~SYMBOLOGY_ENABLE;
	}

	private Iterable<SymbologyConfig> configsOf(int symID) {
		if (symID == SYM_ALL)
			return symbologies.values();
		if (!symbologies.containsKey(symID))
			symbologies.put(symID, new SymbologyConfig(symID));
		return Collections.singleton(symbologies.get(symID));
	}

	public void setSymbologyDefaults(int symID) throws DecoderException {
		if (symID == SYM_ALL)
			symbologies.clear();
		else
			symbologies.remove(symID);
	}

	public void setSymbologyConfig(SymbologyConfig config) throws DecoderException {
		SymbologyConfig kept = new SymbologyConfig(config.symID);
		copy(config, kept);
		symbologies.put(config.symID, kept);
	}

	public void getSymbologyConfig(SymbologyConfig config) throws DecoderException {
		SymbologyConfig kept = symbologies.get(config.symID);
		copy(kept == null ? new SymbologyConfig(config.symID) : kept, config);
	}

	public void getSymbologyConfigDefaults(SymbologyConfig config) throws DecoderException {
		copy(new SymbologyConfig(config.symID), config);
	}

	private static void copy(SymbologyConfig from, SymbologyConfig to) {
		to.Mask = from.Mask;
		to.Flags = from.Flags;
		to.MinLength = from.MinLength;
		to.MaxLength = from.MaxLength;
	}

	public int getSymbologyMinRange(int symID) throws DecoderException {
		SymbologyConfig kept = symbologies.get(symID);
		return kept == null ? 0 : kept.MinLength;
	}

	public int getSymbologyMaxRange(int symID) throws DecoderException {
		SymbologyConfig kept = symbologies.get(symID);
		return kept == null ? 0 : kept.MaxLength;
	}

	public void setLightsMode(int mode) throws DecoderException {
		lightsMode = mode;
	}

	public int getLightsMode() throws DecoderException {
		return lightsMode;
	}

	public void setDecodeAttemptLimit(int limit) throws DecoderException {
		attemptLimit = limit;
	}

	public void setOCRTemplates(int templates) throws DecoderException {
		ocrTemplates = templates;
	}

	public int getOCRTemplates() throws DecoderException {
		return ocrTemplates;
	}

	public void setOCRUserTemplate(byte[] template) throws DecoderException {
		ocrUserTemplate = template;
	}

	public byte[] getOCRUserTemplate() throws DecoderException {
		return ocrUserTemplate;
	}

	public void setOCRMode(int mode) throws DecoderException {
		ocrMode = mode;
	}

	public int getOCRMode() throws DecoderException {
		return ocrMode;
	}

	/**
	 * Decodes the held image. When it holds no barcode, the call waits out the timeout, as an
	 * imager that sees nothing does, and ends with RESULT_ERR_NODECODE.
	 */
	public void waitForDecode(int timeout) throws DecoderException {
		long start = System.currentTimeMillis();
		Result result = decodeImage();
		if (result == null) {
			try {
				Thread.sleep(Math.max(0, timeout - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			throw new DecoderException(RESULT_ERR_NODECODE, "no barcode decoded");
		}
		last = result;
		lastDecodeTime = (int) (System.currentTimeMillis() - start);
	}

	private Result decodeImage() {
		if (image == null)
			return null;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image, width, height, 0, 0,
				width, height, false);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
					Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
		} catch (NotFoundException e) {
			return null;
		}
	}

	public void waitForDecodeTwo(int timeout, DecodeResult result) throws DecoderException {
		waitForDecode(timeout);
		result.barcodeData = getBarcodeData();
		result.byteBarcodeData = getBarcodeByteData();
		result.length = getBarcodeLength();
		result.codeId = getBarcodeCodeID();
		result.aimId = getBarcodeAimID();
		result.aimModifier = getBarcodeAimModifier();
	}

	/** One image holds one barcode here, so a multiple decode reports one read. */
	public void waitMultipleDecode(int timeout) throws DecoderException {
		waitForDecode(timeout);
		if (listener != null)
			listener.onMultiReadCallback();
	}

	public String getBarcodeData() throws DecoderException {
		return last == null ? null : last.getText();
	}

	public byte[] getBarcodeByteData() throws DecoderException {
		return last == null ? null : last.getText().getBytes(StandardCharsets.UTF_8);
	}

	public int getBarcodeLength() throws DecoderException {
		return last == null ? 0 : getBarcodeByteData().length;
	}

	/** The library's own code letters are not known here; 0 stands for none. */
	public byte getBarcodeCodeID() throws DecoderException {
		return 0;
	}

	/** From the AIM symbology identifier ("]" + letter + modifier) that ZXing reports. */
	public byte getBarcodeAimID() throws DecoderException {
		String aim = aimIdentifier();
		return aim.length() > 1 ? (byte) aim.charAt(1) : 0;
	}

	public byte getBarcodeAimModifier() throws DecoderException {
		String aim = aimIdentifier();
		return aim.length() > 2 ? (byte) aim.charAt(2) : 0;
	}

	private String aimIdentifier() {
		Map<ResultMetadataType, Object> metadata = last == null ? null : last.getResultMetadata();
		Object aim = metadata == null ? null : metadata.get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
		return aim == null ? "" : aim.toString();
	}

	public int getLastDecodeTime() throws DecoderException {
		return lastDecodeTime;
	}

	public void startScanning() throws DecoderException {
		scanning = true;
	}

	public void stopScanning() throws DecoderException {
		scanning = false;
	}

	public void getDecodeOptions(DecodeOptions o) throws DecoderException {
		copy(options, o);
	}

	public void setDecodeOptions(DecodeOptions o) throws DecoderException {
		copy(o, options);
	}

	private static void copy(DecodeOptions from, DecodeOptions to) {
		to.PrintWeight = from.PrintWeight;
		to.DecodeMode = from.DecodeMode;
		to.LinearRange = from.LinearRange;
		to.VideoReverse = from.VideoReverse;
		to.DecAttemptLimit = from.DecAttemptLimit;
		to.SearchLimit = from.SearchLimit;
		to.CallbackWaitTimeout = from.CallbackWaitTimeout;
		to.MultiReadCount = from.MultiReadCount;
	}

	/** Key and value pairs: even indexes hold keys. */
	public void setExposureSettings(int[] pairs) throws DecoderException {
		for (int i = 0; i + 1 < pairs.length; i += 2)
			exposure.put(pairs[i], pairs[i + 1]);
	}

	public void getExposureSettings(int[] pairs) throws DecoderException {
		for (int i = 0; i + 1 < pairs.length; i += 2)
			if (exposure.containsKey(pairs[i]))
				pairs[i + 1] = exposure.get(pairs[i]);
	}

	public void setExposureMode(int mode) throws DecoderException {
		exposureMode = mode;
	}

	public int getExposureMode() throws DecoderException {
		return exposureMode;
	}

	public void setDecodeParameter(int tag, int value) throws DecoderException {
		parameters.put(tag, value);
	}

	public int getDecodeParameter(int tag) throws DecoderException {
		Integer value = parameters.get(tag);
		return value == null ? 0 : value;
	}

	/** Raises the given result code, so callers can try their error paths. */
	public void Thrower(int code) throws DecoderException {
		throw new DecoderException(code, getErrorMessage(code));
	}

	public void setDecoderListeners(NativeDecoderListener listener) {
		this.listener = listener;
	}
}
