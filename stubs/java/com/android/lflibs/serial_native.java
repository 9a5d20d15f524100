package com.android.lflibs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's native serial library (com.android.lflibs, a JNI library that is not
 * here). Opens the serial device file, or a pseudo-terminal, in raw mode and reads and writes it.
 * ReadPort waits briefly for input and returns what arrived, or null when nothing did.
 */
public class serial_native {
    public static boolean libsLoaded = true;
    static final long READ_WAIT_MS = 100;

    private FileInputStream in;
    private FileOutputStream out;

    /** 0 when the port is open, -1 when it cannot be opened. */
    public int OpenComPort(String path) {
        CloseComPort();
        try {
            // raw mode with no echo, as a serial reader needs; a plain file has no line settings
            new ProcessBuilder("stty", "-F", path, "raw", "-echo").redirectErrorStream(true).start().waitFor();
        } catch (IOException | InterruptedException ignored) {
        }
        try {
            in = new FileInputStream(path);
            out = new FileOutputStream(path);
            return 0;
        } catch (IOException e) {
            CloseComPort();
            return -1;
        }
    }

    public void CloseComPort() {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (IOException ignored) {
        }
        in = null;
        out = null;
    }

    /** Drops the input that is waiting. */
    public void ClearBuffer() {
        try {
            // read and thrown away: a serial device cannot skip (seek)
            if (in != null && in.available() > 0) in.read(new byte[in.available()]);
        } catch (IOException ignored) {
        }
    }

    /** The number of bytes written, or -1. */
    public int WritePort(byte[] data) {
        if (out == null) return -1;
        try {
            out.write(data);
            out.flush();
            return data.length;
        } catch (IOException e) {
            return -1;
        }
    }

    public byte[] ReadPort(int size) {
        if (in == null) return null;
        try {
            long until = System.currentTimeMillis() + READ_WAIT_MS;
            while (in.available() == 0 && System.currentTimeMillis() < until) Thread.sleep(5);
            int n = Math.min(size, in.available());
            if (n <= 0) return null;
            byte[] buf = new byte[n];
            int read = in.read(buf, 0, n);
            return read > 0 ? java.util.Arrays.copyOf(buf, read) : null;
        } catch (InterruptedException e) {
            // the caller's loop still sees that it was asked to stop
            Thread.currentThread().interrupt();
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
