package com.ralvivan.iot.support.barcode.n6603.server;

import android.net.LocalSocket;

/**
 * Who may drive the N6603 imager: at most one client connection at a time holds it.
 */
public class BarcodeLock extends com.ralvivan.iot.support.barcode.se4750.server.BarcodeLock {
    /**
     * Its own instance with its own owner, kept apart from the se4750 lock.
     */
    private static final BarcodeLock instance = new BarcodeLock();

    private BarcodeLock() {
    }

    public static BarcodeLock getInstance() {
        return instance;
    }

    public void unlock(LocalSocket socket) {
        // Does nothing unless this connection holds it.
        release(socket);
    }
}
