package com.ralvivan.iot.core.base.util.lock;

import com.ralvivan.iot.support.device2.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * A named lock shared by all processes, held through a lock on a file under /data/. A lock
 * (createLock) belongs to the thread that took it and is re-entrant; a flag (createFlag) belongs to
 * the process, so another thread may look at it or give it back.
 */
public final class FlagLock {
    private final File file;
    private final boolean perThread;
    private Thread owner;
    private int holds;
    private RandomAccessFile store;
    private FileLock fileLock;

    private FlagLock(String name, boolean perThread) {
        // The same name gives the same file, so locks made with one name in different processes
        // exclude each other.
        this.file = new File(SystemProperties.devicePath("/data/"), "flag_" + name);
        this.perThread = perThread;
    }

    public static FlagLock createLock(String name) {
        return new FlagLock(name, true);
    }

    public static FlagLock createFlag(String name) {
        return new FlagLock(name, false);
    }

    /**
     * Waits until no other thread (lock) or process holds it, then holds it once more.
     */
    public synchronized void acquire() {
        boolean interrupted = false;
        // Only a lock waits for another thread; a flag goes straight on and is held once more.
        while (perThread && owner != null && owner != Thread.currentThread()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt does not end the wait; the interrupt flag is set again once the
                // wait is over.
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        // Only the first hold takes the file lock; nested holds just count.
        if (holds == 0) {
            try {
                file.getParentFile().mkdirs();
                store = new RandomAccessFile(file, "rw");
                // Blocks until no other process holds the file lock.
                fileLock = store.getChannel().lock();
            } catch (IOException e) {
                // Leaves no open file after a failure; holds and owner stay as they were.
                close();
                throw new IllegalStateException("cannot lock " + file, e);
            }
        }
        holds++;
        // For a flag this is just the latest taker.
        owner = Thread.currentThread();
    }

    public synchronized void release() {
        // A lock is given back only by its owner thread; a flag by any thread of the process.
        if (holds == 0 || perThread && owner != Thread.currentThread())
            throw new IllegalMonitorStateException(file + " is not held here");
        if (--holds == 0) {
            close();
            owner = null;
            // Wakes the threads waiting in acquire.
            notifyAll();
        }
    }

    /**
     * True while any thread of this process holds it.
     */
    public synchronized boolean isLockedHere() {
        return holds > 0;
    }

    /**
     * True when no process holds it.
     */
    public synchronized boolean isFree() {
        if (holds > 0) return false;
        file.getParentFile().mkdirs();
        try (RandomAccessFile probe = new RandomAccessFile(file, "rw"); FileLock free = probe.getChannel().tryLock()) {
            return free != null;
        } catch (OverlappingFileLockException e) {
            return false;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close() {
        try {
            if (fileLock != null) fileLock.release();
            if (store != null) store.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared even when closing fails, so the next first hold opens the file afresh.
        fileLock = null;
        store = null;
    }
}
