package com.google.zxing.client.android.encode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for zxing's Android client encoder (the client is not served; zxing core is, and does
 * the encoding). Encodes the intent's ENCODE_DATA in ENCODE_FORMAT (QR_CODE when absent) into a
 * black-on-white bitmap of the given size; ENCODE_TYPE PHONE_TYPE encodes a tel: address, any
 * other type the text as it is.
 */
public final class QRCodeEncoder {
    private final String contents;
    private final BarcodeFormat format;
    private final int dimension;

    public QRCodeEncoder(Context context, Intent intent, int dimension, boolean useVCard) throws WriterException {
        String data = intent.getStringExtra("ENCODE_DATA");
        if (data == null || data.isEmpty()) throw new WriterException("No contents to encode");
        String formatName = intent.getStringExtra("ENCODE_FORMAT");
        try {
            format = formatName == null ? BarcodeFormat.QR_CODE : BarcodeFormat.valueOf(formatName);
        } catch (IllegalArgumentException e) {
            throw new WriterException("Unknown format " + formatName);
        }
        // zxing's encoder also builds mailto:, sms:, geo: and contact contents; this stub adds
        // only tel: and ignores useVCard.
        contents = "PHONE_TYPE".equals(intent.getStringExtra("ENCODE_TYPE")) ? "tel:" + data : data;
        this.dimension = dimension;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                break;
            }
        }
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
