/*
 * Plays a serial LF reader module for tests over a Unix pseudo-terminal. The constructor opens and
 * configures the terminal pair, links the slave device where the SDK looks for its port, and
 * starts one thread that polls the master side. Only that thread calls onCommand and onTick, so
 * state those two callbacks share needs no locking. close stops the loop, waits for the thread,
 * and only then closes both descriptors.
 */
package com.ralvivan.function.openapi.unstable;

import com.ralvivan.iot.support.device.TestDevice;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * An LF reader module on the far side of a pseudo-terminal: it answers what the SDK sends with
 * onCommand, and every 100 ms sends what onTick gives (null: nothing). The terminal's other side is
 * linked where the device's serial port is looked for, under the "device.root" folder.
 */
public final class FakeLfReader implements Closeable {

    /**
     * JNA binding to the C library's pseudo-terminal, termios, poll and read/write calls, loaded
     * when the interface is first used.
     */
    private interface LibC extends Library {
        LibC C = Native.load("c", LibC.class);

        int posix_openpt(int flags);

        int grantpt(int fd);

        int unlockpt(int fd);

        String ptsname(int fd);

        int open(String path, int flags);

        int close(int fd);

        int tcgetattr(int fd, Pointer termios);

        int tcsetattr(int fd, int action, Pointer termios);

        void cfmakeraw(Pointer termios);

        int poll(Pointer fds, NativeLong count, int timeoutMs);

        NativeLong read(int fd, byte[] buffer, NativeLong count);

        NativeLong write(int fd, byte[] buffer, NativeLong count);
    }

    /**
     * Octal flags as on Linux: 02 opens read-write, and 0400 keeps the terminal from becoming the
     * process's controlling terminal.
     */
    private static final int O_RDWR_NOCTTY = 02 | 0400;
    private final int master;
    private final int slave;
    private final Thread thread;
    private volatile boolean running = true;

    public FakeLfReader(String devicePath, Function<byte[], byte[]> onCommand, Supplier<byte[]> onTick) throws IOException {
        master = LibC.C.posix_openpt(O_RDWR_NOCTTY);
        if (master < 0 || LibC.C.grantpt(master) != 0 || LibC.C.unlockpt(master) != 0)
            throw new IOException("no pseudo-terminal, errno " + Native.getLastError());
        String slavePath = LibC.C.ptsname(master);
        // Held open so the master side stays usable while the SDK has the port closed.
        slave = LibC.C.open(slavePath, O_RDWR_NOCTTY);
        // Raw mode on the slave; without it the line discipline would echo, buffer until newline
        // and translate bytes, mangling binary frames.
        Memory termios = new Memory(64);
        LibC.C.tcgetattr(slave, termios);
        LibC.C.cfmakeraw(termios);
        LibC.C.tcsetattr(slave, 0, termios);
        Path link = Paths.get(TestDevice.root(), devicePath);
        Files.createDirectories(link.getParent());
        // A link left by an earlier reader is removed first, since createSymbolicLink fails on an
        // existing path.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Paths.get(slavePath));
        thread = new Thread(() -> run(onCommand, onTick), "FakeLfReader");
        thread.start();
    }

    private void run(Function<byte[], byte[]> onCommand, Supplier<byte[]> onTick) {
        // A struct pollfd: int fd at offset 0, short events at 4 (1 is POLLIN), short revents at
        // 6, refilled on every pass.
        Memory pollFd = new Memory(8);
        byte[] buffer = new byte[256];
        long nextTick = System.currentTimeMillis() + 100;
        while (running) {
            pollFd.setInt(0, master);
            pollFd.setShort(4, (short) 1);
            pollFd.setShort(6, (short) 0);
            // The 20 ms poll timeout bounds how late a tick fires and how long close waits for the
            // loop to notice running.
            if (LibC.C.poll(pollFd, new NativeLong(1), 20) > 0 && (pollFd.getShort(6) & 1) != 0) {
                // onCommand gets what one read returns, at most 256 bytes, so a command split
                // across reads arrives as several calls.
                int n = LibC.C.read(master, buffer, new NativeLong(buffer.length)).intValue();
                if (n > 0) send(onCommand.apply(Arrays.copyOf(buffer, n)));
            }
            if (System.currentTimeMillis() >= nextTick) {
                // Advancing by 100 rather than from now keeps ticks on a fixed grid; after a 350
                // ms stall, three ticks fire on successive passes.
                nextTick += 100;
                send(onTick.get());
            }
        }
    }

    private void send(byte[] bytes) {
        if (bytes != null) LibC.C.write(master, bytes, new NativeLong(bytes.length));
    }

    @Override
    public void close() {
        running = false;
        try {
            // Joining before closing keeps the loop from reading or writing a descriptor that is
            // already closed.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        LibC.C.close(slave);
        LibC.C.close(master);
    }
}
