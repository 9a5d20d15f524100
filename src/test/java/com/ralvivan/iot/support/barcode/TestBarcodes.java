/*
 * Renders text as a barcode with ZXing and flattens it into a 240 by 120 grayscale array of 28800
 * bytes, where pixel x, y sits at index y * WIDTH + x.
 */
package com.ralvivan.iot.support.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/** Barcode images for the tests: 8-bit luminance, one byte a pixel, row by row. */
public final class TestBarcodes {
    public static final int WIDTH = 240;
    public static final int HEIGHT = 120;

    private TestBarcodes() {
    }

    public static byte[] image(String text, BarcodeFormat format) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, WIDTH, HEIGHT);
        byte[] luminance = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Set modules become black (0) and every other pixel white (255).
                luminance[y * WIDTH + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return luminance;
    }

    /** An image with nothing to decode. */
    public static byte[] blank() {
        byte[] luminance = new byte[WIDTH * HEIGHT];
        // Every byte is 255, the same white as the background of image.
        java.util.Arrays.fill(luminance, (byte) 255);
        return luminance;
    }
}
