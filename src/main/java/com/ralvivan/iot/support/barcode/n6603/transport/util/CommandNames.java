package com.ralvivan.iot.support.barcode.n6603.transport.util;

/**
 * Command numbers of the n6603 link. A reply answers under its request's number.
 */
public final class CommandNames {
    private CommandNames() {
    }

    /**
     * Identity: a reply to request 7 is sent as 7.
     */
    public static int responseCmdOf(int requestCmd) {
        return requestCmd;
    }
}
