package com.ralvivan.iot.common.ipc.shared.counter;

import com.ralvivan.iot.support.device2.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A use count shared by all processes: the global count is kept in a file and changed under a file
 * lock, the local count is this process's share of it.
 */
public final class UseCounter {

    public enum StorageLocation {
        MntSdcard("/mnt/sdcard/");

        private final String dir;

        StorageLocation(String dir) {
            this.dir = dir;
        }
    }

    private final FileCounter fileCounter;

    private UseCounter(File file) {
        fileCounter = new FileCounter(file);
    }

    public static UseCounter create(StorageLocation location, String name) {
        return new UseCounter(new File(SystemProperties.devicePath(location.dir), "counter_" + name.replace('/', '_')));
    }

    public FileCounter fileCounter() {
        return fileCounter;
    }

    public int localCount() {
        return fileCounter.localCount();
    }

    public static final class FileCounter {
        private final File file;
        private final ReentrantLock threadLock = new ReentrantLock();
        private RandomAccessFile store;
        private FileLock fileLock;
        private int local;

        private FileCounter(File file) {
            this.file = file;
        }

        /**
         * Takes the lock across threads and processes; re-entrant. Returns the hold count (above 0).
         */
        public int lock() {
            threadLock.lock();
            if (threadLock.getHoldCount() == 1) {
                try {
                    file.getParentFile().mkdirs();
                    store = new RandomAccessFile(file, "rw");
                    fileLock = store.getChannel().lock();
                } catch (IOException e) {
                    close();
                    threadLock.unlock();
                    throw new IllegalStateException("cannot lock " + file, e);
                }
            }
            return threadLock.getHoldCount();
        }

        public void unlock() {
            if (threadLock.getHoldCount() == 1) {
                close();
            }
            threadLock.unlock();
        }

        public void increase() {
            write(globalCount() + 1);
            local++;
        }

        public void decrease() {
            write(globalCount() - 1);
            local--;
        }

        public int localCount() {
            return local;
        }

        public int globalCount() {
            try {
                checkLocked().seek(0);
                String line = store.readLine();
                return line == null || line.trim().isEmpty() ? 0 : Integer.parseInt(line.trim());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private void write(int count) {
            try {
                checkLocked().setLength(0);
                store.write(Integer.toString(count).getBytes());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private RandomAccessFile checkLocked() {
            if (!threadLock.isHeldByCurrentThread()) {
                throw new IllegalStateException("lock() first");
            }
            return store;
        }

        private void close() {
            try {
                if (fileLock != null) fileLock.release();
                if (store != null) store.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileLock = null;
            store = null;
        }
    }
}
