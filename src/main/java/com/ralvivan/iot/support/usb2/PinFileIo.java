/*
 * Reads and writes single pin files as strings for the usb2 enums, logging every access and
 * rethrowing I/O errors after logging them.
 */
package com.ralvivan.iot.support.usb2;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.CharBuffer;

/**
 * 封装单个引脚读写
 */
class PinFileIo {
    /**
     * 读取引脚
     *
     * @param pinPath 引脚文件路径
     * @return 引脚文件内容
     * @throws IOException 读取失败
     */
    static final String readPin(String pinPath) throws IOException {
        String value = null;
        FileReader in = null;
        // Only one read call is made into this 300-character buffer, so anything past what that
        // first read returns is dropped.
        CharBuffer buffer = CharBuffer.allocate(300);
        try {
            in = new FileReader(pinPath);
            int amt = in.read(buffer);
            ((Buffer) buffer).position(0);
            ((Buffer) buffer).limit(amt);
            if (amt == 0) {
                Log.e(TAG, "pin read:" + pinPath + "失败");
            }
        } catch (IOException e) {
            Log.e(TAG, "pin read:" + pinPath + "失败：" + e.getMessage());
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        value = buffer.toString();
        Log.v(TAG, "pin read:" + pinPath + " =" + value);
        return value;
    }

    /**
     * 修改引脚
     *
     * @param pinPath 引脚文件路径
     * @param content 写入内容
     * @throws IOException 写入失败
     */
    static final void writePin(String pinPath, String content) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(pinPath);
            // getBytes uses the platform default charset; the values written here are short digit
            // strings from the usb2 enums.
            out.write(content.getBytes());
            out.close();
            Log.v(TAG, "pin write:" + pinPath + " :" + content);
        } catch (IOException e) {
            Log.e(TAG, "pin write:" + pinPath + " " + content + "失败：" + e.getMessage());
            throw e;
        }
    }

    private static final String TAG = "PinIo";
}
