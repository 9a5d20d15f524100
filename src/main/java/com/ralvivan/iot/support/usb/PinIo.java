/*
 * Reads and writes the text of a pin file given by its path. Both methods log the path and value,
 * and on an IOException they log it and rethrow it so the calling state enums see the failure.
 */
package com.ralvivan.iot.support.usb;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.CharBuffer;

/**
 * 引脚读写类。
 */
class PinIo {
    private static final String TAG = "PinIo";

    /**
     * 读取指定引脚状态
     */
    static final String readPin(String pin) throws IOException {
        CharBuffer charBuffer;

        charBuffer = CharBuffer.allocate(300);

        try {
            // Reads at most 300 chars in one call; a longer value is cut off. The reader is
            // closed after the read.
            FileReader reader = new FileReader(pin);
            int readCount;
            try {
                readCount = reader.read(charBuffer);
            } finally {
                reader.close();
            }
            // Setting position 0 and limit readCount makes toString return only the chars just
            // read, e.g. "1\n" after a two-char read, instead of the 300-slot buffer.
            charBuffer.position(0);
            charBuffer.limit(readCount);

            if (readCount == 0) {
                Log.e(TAG, "pin read:" + pin + "失败");
            }
        } catch (IOException e) {
            Log.e(TAG, "pin read:" + pin + "失败" + "：" + e.getMessage());
            throw e;
        }

        String value = charBuffer.toString();
        Log.v(TAG, "pin read:" + pin + " =" + value);
        return value;
    } 

    static final void writePin(String pin, String ch) throws IOException {
        try {
            // Opening a FileOutputStream replaces the file's content, so the pin receives only ch,
            // encoded with the platform default charset.
            FileOutputStream pinOutStream = new FileOutputStream(pin);
            pinOutStream.write(ch.getBytes());
            pinOutStream.close();
            Log.v(TAG, "pin write:" + pin + " :" + ch);
        } catch (IOException e) {
            Log.e(TAG, "pin write:" + pin + " " + ch + "失败" + "：" + e.getMessage());
            throw e;
        }
    }
}
