package com.brother.ptouch.sdk;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the Brother label printer SDK's Printer (the vendor SDK and the printer are not
 * here). A printer is whatever accepts a TCP connection on {@link #port} of the address set in
 * PrinterInfo.ipAddress: a print job sends it the label image as PNG and reports the outcome as a
 * PrinterStatus.
 */
public class Printer {
    /** The raw printing port; a test may point it at a port of its own. */
    public static int port = 9100;
    static final int TIMEOUT_MS = 3000;
    private static final Paper[] TAPES = {
            new Paper("3.5mm", 3.5f), new Paper("6mm", 6), new Paper("9mm", 9),
            new Paper("12mm", 12), new Paper("18mm", 18), new Paper("24mm", 24)};

    private PrinterInfo info = new PrinterInfo();
    private Paper paper = TAPES[TAPES.length - 1];
    private Socket socket;
    private PrinterInfo.ErrorCode connectError = PrinterInfo.ErrorCode.ERROR_NO_CONNECTED_DEVICE;

    public PrinterInfo getPrinterInfo() {
        return info;
    }

    public boolean setPrinterInfo(PrinterInfo info) {
        this.info = info;
        return true;
    }

    public Paper[] getPaperList() {
        return TAPES.clone();
    }

    public boolean setPaper(Paper paper) {
        this.paper = paper;
        return true;
    }

    public boolean startCommunication() {
        endCommunication();
        if (info.ipAddress == null || info.ipAddress.isEmpty()) {
            connectError = PrinterInfo.ErrorCode.ERROR_NO_CONNECTED_DEVICE;
            return false;
        }
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(info.ipAddress, port), TIMEOUT_MS);
            socket = s;
            return true;
        } catch (IOException e) {
            connectError = PrinterInfo.ErrorCode.ERROR_CAN_NOT_CONNECT_WITH_PRINTER;
            return false;
        }
    }

    public PrinterStatus printImage(Bitmap bitmap) {
        PrinterStatus status = new PrinterStatus();
        if (bitmap == null || info.numberOfCopies < 1) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_BAD_ARGUMENT;
        } else if (paper == null) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_WRONG_PAPER;
        } else if (socket == null) {
            status.errorCode = connectError;
        } else {
            try {
                OutputStream out = socket.getOutputStream();
                for (int i = 0; i < info.numberOfCopies; i++) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                out.flush();
            } catch (IOException e) {
                status.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            }
        }
        return status;
    }

    public boolean endCommunication() {
        if (socket == null) return true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        return true;
    }
}
