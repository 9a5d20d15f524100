/*
 * Places one counter file per storage location and name, keeps this process's count in memory and
 * writes it out as this process's line whenever it changes. increase and decrease go through
 * change(), which re-reads the file, replaces only this process's line and rewrites the whole
 * file. globalCount and globalUserCount re-read the file on every call. Because change() holds the
 * re-entrant lock while it calls counts(), the read and the rewrite form one step that no other
 * thread or process can split.
 */
package com.ralvivan.iot.common.ipc.shared.counter;

import com.ralvivan.iot.core.base.util.lock.FlagLock;
import com.ralvivan.iot.support.device2.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A use count shared by all processes: each process's count is kept in a file ("pid count" lines)
 * and changed under a FlagLock; the local count is this process's share.
 */
public final class UseCounter {

    public enum StorageLocation {
        MntSdcard("/mnt/sdcard/"),
        Data2("/data/");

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
        // Slashes become underscores so the name stays one file name: "scan/main" gives
        // counter_scan_main.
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
        private final FlagLock guard;
        private final String pid = Integer.toString(android.os.Process.myPid());
        /**
         * This process's count; it starts at 0 for each FileCounter and is never loaded from the
         * file.
         */
        private int local;

        private FileCounter(File file) {
            this.file = file;
            // The lock is named after the counter file, so every FileCounter on the same file, in
            // any process, waits on one lock.
            this.guard = FlagLock.createLock(file.getName());
        }

        /**
         * Takes the lock across threads and processes; re-entrant. Returns a value above 0. Each
         * operation below takes it too, so a caller locks only to make several of them one step.
         */
        public int lock() {
            guard.acquire();
            return 1;
        }

        public void unlock() {
            guard.release();
        }

        public void increase() {
            change(1);
        }

        public void decrease() {
            change(-1);
        }

        public int localCount() {
            return local;
        }

        /**
         * The uses of all processes.
         */
        public int globalCount() {
            int sum = 0;
            // Example: a file with the lines "12 2" and "40 1" sums to 3.
            for (int count : counts().values()) sum += count;
            return sum;
        }

        /**
         * The processes that hold a use.
         */
        public int globalUserCount() {
            int users = 0;
            // Only counts above zero are counted, so "12 2" and "40 1" give 2.
            for (int count : counts().values()) if (count > 0) users++;
            return users;
        }

        private void change(int delta) {
            lock();
            try {
                Map<String, Integer> counts = counts();
                local += delta;
                // put replaces this process's earlier entry, so the rewritten file holds at most
                // one line per pid.
                counts.put(pid, local);
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, Integer> entry : counts.entrySet())
                    if (entry.getValue() != 0) text.append(entry.getKey()).append(' ').append(entry.getValue()).append('\n');
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), text.toString().getBytes());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                unlock();
            }
        }

        private Map<String, Integer> counts() {
            lock();
            try {
                Map<String, Integer> counts = new LinkedHashMap<>();
                // A missing file reads as no counts, so both global values are 0 until the first
                // change.
                if (file.exists()) {
                    for (String line : Files.readAllLines(file.toPath())) {
                        String[] fields = line.trim().split(" ");
                        // Lines without exactly two fields are skipped, but a count that is not a
                        // number throws NumberFormatException.
                        if (fields.length == 2) counts.put(fields[0], Integer.parseInt(fields[1]));
                    }
                }
                return counts;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                unlock();
            }
        }
    }
}
