package com.ralvivan.iot.support.barcode.se4750.transport.utils;

import com.ralvivan.iot.support.barcode.se4750.transport.bean.ResponseData;

/**
 * Static checks on replies; never instantiated.
 */
public final class ResponseChecker {
    private ResponseChecker() {
    }

    /**
     * A reply is valid when it arrived and carries no error from the server.
     */
    public static boolean isValid(ResponseData responseData) {
        return responseData != null && responseData.getThrowable() == null;
    }
}
