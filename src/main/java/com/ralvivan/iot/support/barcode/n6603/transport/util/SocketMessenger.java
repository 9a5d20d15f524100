package com.ralvivan.iot.support.barcode.n6603.transport.util;

import android.net.LocalSocket;

import com.ralvivan.iot.support.barcode.se4750.transport.utils.MessageSocketUtil;

/**
 * The n6603 server's side of its local socket: the same message framing as the se4750 link.
 */
public class SocketMessenger extends MessageSocketUtil {
    /**
     * Adds nothing; the server's requests and replies use the inherited length-prefixed framing.
     */
    public SocketMessenger(LocalSocket socket) {
        super(socket);
    }
}
