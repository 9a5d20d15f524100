/*
 * Sends each natively declared call of V0 to the host C library through JNA. Before each termios
 * call, it copies the Termios fields into a kept 60-byte struct, and it copies them back after the
 * calls that change that struct.
 */
package com.ralvivan.support.util;

import com.ralvivan.support.util.SerialPort.NativeFunctions.V0;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the device's native serial library (libStSerialPort.so, the natives of
 * SerialPort.NativeFunctions.V0): the same calls made on this machine's C library through JNA, so a
 * real serial device or a pseudo-terminal is opened, configured, read and written. Robolectric, the
 * app's host here, binds it in place of the natives (src/test/resources/robolectric.properties).
 * Linux (glibc) on x86-64 and Arm64: struct termios is 60 bytes, NCCS 32, TCSANOW 0.
 */
@Implements(className = "com.ralvivan.support.util.SerialPort$NativeFunctions$V0", isInAndroidSdk = false)
public class StSerialPortLibrary {

    private interface LibC extends Library {
        LibC C = Native.load("c", LibC.class);

        int open(String pathname, int flags);

        int close(int fd);

        int tcgetattr(int fd, Pointer termios);

        int tcsetattr(int fd, int action, Pointer termios);

        void cfmakeraw(Pointer termios);

        int cfgetispeed(Pointer termios);

        int cfgetospeed(Pointer termios);

        int cfsetispeed(Pointer termios, int speed);

        int cfsetospeed(Pointer termios, int speed);

        int tcflow(int fd, int action);

        int tcflush(int fd, int queue);

        int poll(Pointer fds, NativeLong count, int timeoutMs);

        NativeLong read(int fd, byte[] buffer, NativeLong count);

        NativeLong write(int fd, byte[] buffer, NativeLong count);
    }

    private static final int TERMIOS_SIZE = 60;
    private static final int NCCS = 32;
    private static final short POLLIN = 1, POLLPRI = 2, POLLOUT = 4, POLLERR = 8, POLLHUP = 16;
    /** Baud rates and their speed flags (termbits.h). */
    private static final int[][] SPEEDS = {{0, 0}, {50, 1}, {75, 2}, {110, 3}, {134, 4}, {150, 5}, {200, 6},
            {300, 7}, {600, 8}, {1200, 9}, {1800, 10}, {2400, 11}, {4800, 12}, {9600, 13}, {19200, 14},
            {38400, 15}, {57600, 4097}, {115200, 4098}, {230400, 4099}, {460800, 4100}, {500000, 4101},
            {576000, 4102}, {921600, 4103}, {1000000, 4104}};
    /** The whole native struct behind each Termios, for the parts the Java object does not hold. */
    private static final Map<V0.Termios, Memory> STRUCTS = new WeakHashMap<>();

    @Implementation
    protected static int getVersion() {
        return 1;
    }

    @Implementation
    protected static int sizeOfLong() {
        return Native.LONG_SIZE;
    }

    @Implementation
    protected static int open(String pathname, int flags) {
        return LibC.C.open(pathname, flags);
    }

    @Implementation
    protected static int close(int fd) {
        return LibC.C.close(fd);
    }

    @Implementation
    protected static int errno() {
        return Native.getLastError();
    }

    @Implementation
    protected static int tcgetattr(int fd, V0.Termios attr) {
        Memory struct = toNative(attr);
        return fromNative(attr, LibC.C.tcgetattr(fd, struct));
    }

    @Implementation
    protected static int tcsetattr(int fd, int action, V0.Termios attr) {
        return LibC.C.tcsetattr(fd, action, toNative(attr));
    }

    @Implementation
    protected static int cfmakeraw(V0.Termios attr) {
        LibC.C.cfmakeraw(toNative(attr));
        return fromNative(attr, 0);
    }

    @Implementation
    protected static int cfgetispeed(V0.Termios attr) {
        return LibC.C.cfgetispeed(toNative(attr));
    }

    @Implementation
    protected static int cfgetospeed(V0.Termios attr) {
        return LibC.C.cfgetospeed(toNative(attr));
    }

    @Implementation
    protected static int cfsetispeed(V0.Termios attr, int speed) {
        return fromNative(attr, LibC.C.cfsetispeed(toNative(attr), speed));
    }

    @Implementation
    protected static int cfsetospeed(V0.Termios attr, int speed) {
        return fromNative(attr, LibC.C.cfsetospeed(toNative(attr), speed));
    }

    @Implementation
    protected static int tcflow(int fd, int action) {
        return LibC.C.tcflow(fd, action);
    }

    @Implementation
    protected static int tcflush(int fd, int action) {
        return LibC.C.tcflush(fd, action);
    }

    @Implementation
    protected static int read(int fd, byte[] buff) {
        return LibC.C.read(fd, buff, new NativeLong(buff.length)).intValue();
    }

    @Implementation
    protected static int write(int fd, byte[] buff) {
        return LibC.C.write(fd, buff, new NativeLong(buff.length)).intValue();
    }

    /**
     * select() done with poll(): returns the number of ready descriptors, 0 on timeout, -1 on error,
     * and puts the ready read, write and exceptional descriptors into readyFds[0..2].
     */
    @Implementation
    protected static int select(int[] readfds, int[] writefds, int[] exceptfds, long timeoutSeconds,
                                long timeoutUsecs, int[][] readyFds) {
        int[][] sets = {readfds == null ? new int[0] : readfds, writefds == null ? new int[0] : writefds,
                exceptfds == null ? new int[0] : exceptfds};
        short[] events = {POLLIN, POLLOUT, POLLPRI};
        short[] ready = {POLLIN | POLLHUP | POLLERR, POLLOUT | POLLERR, POLLPRI};
        int count = sets[0].length + sets[1].length + sets[2].length;
        Memory fds = new Memory(8L * Math.max(count, 1));
        int i = 0;
        for (int set = 0; set < 3; set++) {
            for (int fd : sets[set]) {
                fds.setInt(8L * i, fd);
                fds.setShort(8L * i + 4, events[set]);
                fds.setShort(8L * i++ + 6, (short) 0);
            }
        }
        long timeoutMs = Math.min(Integer.MAX_VALUE, timeoutSeconds * 1000 + timeoutUsecs / 1000);
        int result = LibC.C.poll(fds, new NativeLong(count), (int) timeoutMs);
        if (result <= 0) {
            return result;
        }
        int total = 0;
        i = 0;
        for (int set = 0; set < 3; set++) {
            List<Integer> found = new ArrayList<>();
            for (int fd : sets[set]) {
                if ((fds.getShort(8L * i++ + 6) & ready[set]) != 0) {
                    found.add(fd);
                }
            }
            readyFds[set] = found.stream().mapToInt(Integer::intValue).toArray();
            total += found.size();
        }
        return total;
    }

    @Implementation
    protected static FileDescriptor xCreateCorrespondingFileDescriptorByFd(int fd) {
        FileDescriptor descriptor = new FileDescriptor();
        try {
            descriptorField().setInt(descriptor, fd);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return descriptor;
    }

    @Implementation
    protected static int xPeekFdFromCorrespondingFileDescriptor(FileDescriptor fileDescriptor) {
        try {
            return descriptorField().getInt(fileDescriptor);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static int xGetSpeedFlag(int rate) {
        for (int[] speed : SPEEDS) {
            if (speed[0] == rate) return speed[1];
        }
        return -1;
    }

    @Implementation
    protected static int xGetSpeedRate(int speedFlag) {
        for (int[] speed : SPEEDS) {
            if (speed[1] == speedFlag) return speed[0];
        }
        return -1;
    }

    /** java.io.FileDescriptor.fd; the JVM is started with --add-opens java.base/java.io. */
    private static Field descriptorField() {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Memory toNative(V0.Termios attr) {
        Memory struct = STRUCTS.get(attr);
        if (struct == null) {
            struct = new Memory(TERMIOS_SIZE);
            struct.clear();
            STRUCTS.put(attr, struct);
        }
        struct.setInt(0, attr.c_iflag);
        struct.setInt(4, attr.c_oflag);
        struct.setInt(8, attr.c_cflag);
        struct.setInt(12, attr.c_lflag);
        struct.setByte(16, attr.c_line);
        struct.write(17, attr.c_cc, 0, Math.min(attr.c_cc.length, NCCS));
        return struct;
    }

    private static synchronized int fromNative(V0.Termios attr, int result) {
        Memory struct = STRUCTS.get(attr);
        attr.c_iflag = struct.getInt(0);
        attr.c_oflag = struct.getInt(4);
        attr.c_cflag = struct.getInt(8);
        attr.c_lflag = struct.getInt(12);
        attr.c_line = struct.getByte(16);
        struct.read(17, attr.c_cc, 0, Math.min(attr.c_cc.length, NCCS));
        return result;
    }
}
