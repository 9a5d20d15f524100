/*
 * Gives text access to pin nodes by path. readPin returns what one read call yields, and writePin
 * replaces the node's content with a value. Both log IO failures and rethrow them.
 */
package com.ralvivan.iot.support.usb3;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.CharBuffer;

class PinFile {
    private final static String TAG = "PinIo";

    static final String readPin(String path) throws IOException {
        CharBuffer cbuf = CharBuffer.allocate(300);
        try {
            FileReader reader = new FileReader(path);
            int count;
            try {
                // A single read of at most 300 characters; content beyond that is not returned.
                count = reader.read(cbuf);
            } finally {
                reader.close();
            }
            // read leaves the position at count, so position and limit are reset by hand to make
            // toString return just the characters read.
            cbuf.position(0);
            cbuf.limit(count);
            // An empty read is only logged. The empty string goes back to the callers, whose
            // parsers then reject it.
            if (count == 0) Log.e(TAG, "pin read:" + path + "失败");
        } catch (IOException e) {
            Log.e(TAG, "pin read:" + path + "失败：" + e.getMessage());
            throw e;
        }
        String str=cbuf.toString();
        Log.v(TAG, "pin read:" + path + " ="+str);
        return cbuf.toString();
    }

    static final void writePin(String pinPath, String value) throws IOException {
        try {
            FileOutputStream fout = new FileOutputStream(pinPath);
            fout.write(value.getBytes());
            fout.close();
            Log.v(TAG, "pin write:" + pinPath + " :" + value);
        } catch (
                IOException e) {
            Log.e(TAG, "pin write:" + pinPath + " " + value + "失败：" + e.getMessage());
            throw e;
        }
    }

}
