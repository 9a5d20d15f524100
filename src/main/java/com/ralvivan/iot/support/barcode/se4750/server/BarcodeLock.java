package com.ralvivan.iot.support.barcode.se4750.server;

import android.net.LocalSocket;

/**
 * Who may drive the scan engine: at most one client connection at a time holds it.
 */
public class BarcodeLock {
    private static final BarcodeLock instance = new BarcodeLock();
    /**
     * The holding connection, compared by identity; null while free.
     */
    private LocalSocket owner;

    protected BarcodeLock() {
    }

    public static BarcodeLock getInstance() {
        return instance;
    }

    /** Takes the lock for the connection, or keeps it if it holds it already. */
    public synchronized boolean tryLock(LocalSocket socket) {
        // The holder asking again succeeds, so a client may repeat tryLock without releasing.
        if (owner != null && owner != socket) {
            return false;
        }
        owner = socket;
        return true;
    }

    /** Gives the lock up, if this connection holds it. */
    public synchronized void release(LocalSocket socket) {
        if (owner == socket) {
            owner = null;
        }
    }

    public synchronized boolean isLockedBy(LocalSocket socket) {
        // A null socket never counts as the holder, even while the lock is free.
        return socket != null && owner == socket;
    }
}
