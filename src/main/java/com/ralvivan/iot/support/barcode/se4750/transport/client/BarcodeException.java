package com.ralvivan.iot.support.barcode.se4750.transport.client;

/**
 * An error the server reported in its reply to a request.
 */
public class BarcodeException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Wraps the throwable a failed reply carried, as its cause.
     */
    public BarcodeException(Throwable cause) {
        super(cause);
    }
}
