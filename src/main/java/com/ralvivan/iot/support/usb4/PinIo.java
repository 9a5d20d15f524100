/*
 * Reads and writes a single pin file as text for the enums in this package, logging every access.
 * An IOException is logged and then rethrown to the caller rather than swallowed.
 */
package com.ralvivan.iot.support.usb4;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.CharBuffer;

class PinIo {

    final static private String LOG_TAG = "PinIo";

    /**
     * @param pinPath pin脚文件路径
     * @return pin脚文件中的内容
     */
    final static String readPin(String pinPath) throws IOException {
        CharBuffer buf = CharBuffer.allocate(300);
        try (FileReader statusFileReader = new FileReader(pinPath)) {
            int readSize = statusFileReader.read(buf);
            // One read call takes at most 300 chars. Rewinding to 0 and limiting to readSize makes
            // toString return only the chars read: a file holding "1\n" gives readSize 2 and
            // content "1\n", which callers then trim.
            buf.position(0);
            buf.limit(readSize);
            if (readSize == 0)
                Log.e(LOG_TAG, "pin read:" + pinPath + "失败");
        } catch (IOException e) {
            Log.e(LOG_TAG, "pin read:" + pinPath + "失败：" + e.getMessage());
            throw e;
        }
        String content = buf.toString();
        Log.v(LOG_TAG, "pin read:" + pinPath + " =" + content);

        return content;
    }

    /**
     * @param pinPath pin脚文件路径
     * @param content pin脚脚本内容
     */
    final static void writePin(String pinPath, String content) throws IOException {
        try {
            FileOutputStream out = new FileOutputStream(pinPath);
            out.write(content.getBytes());
            out.close();
            Log.v(LOG_TAG, "pin write:" + pinPath + " :" + content);
        } catch (IOException e) {
            Log.e(LOG_TAG, "pin write:" + pinPath + " " + content + "失败：" + e.getMessage());
            throw e;
        }
    }
}
