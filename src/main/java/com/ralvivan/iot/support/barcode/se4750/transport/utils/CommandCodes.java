package com.ralvivan.iot.support.barcode.se4750.transport.utils;

/**
 * Maps request codes to reply codes and back. A reply carries its request's code: the client
 * takes only 1–43 as replies and queues each under the code it maps back to, and 100–109 stay
 * free for events.
 */
public final class CommandCodes {
    private CommandCodes() {
    }

    /**
     * Identity both ways: request 5 is answered as 5, and reply 5 maps back to request 5.
     */
    public static int toResponseCode(int requestCmd) {
        return requestCmd;
    }

    public static int toRequestCmd(int responseCode) {
        return responseCode;
    }
}
