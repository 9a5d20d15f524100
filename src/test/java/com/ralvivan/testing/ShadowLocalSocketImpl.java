/*
 * Gives Robolectric's android.net.LocalSocketImpl working sockets by calling libc through JNA.
 * create makes the socket, bind, connect, listen and accept act on its number, and reads and
 * writes move bytes through read and send. Each Java FileDescriptor holds the kernel descriptor
 * number in its private fd field, reached by reflection. Socket names become sockaddr_un
 * addresses, and abstract names are prefixed with the process id so that concurrent test JVMs
 * never share a socket. Every libc result goes through check, which turns a negative return into
 * an IOException carrying the errno text.
 */
package com.ralvivan.testing;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Robolectric leaves the system calls under android.net.LocalSocket and LocalServerSocket empty
 * ("socket not created"). This shadow of their LocalSocketImpl makes them for real on this machine
 * through libc (JNA): Linux AF_UNIX stream sockets under the names the code gives (abstract
 * namespace by default, each name kept apart per test JVM so that runs on one machine never meet),
 * whose descriptors hold the real number, so they can be selected.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    /**
     * JNA binds each method to the libc function of the same name and signature.
     */
    interface LibC extends Library {
        LibC C = Native.load("c", LibC.class);

        int socket(int domain, int type, int protocol);

        int bind(int fd, byte[] address, int length);

        int connect(int fd, byte[] address, int length);

        int listen(int fd, int backlog);

        int accept(int fd, Pointer address, Pointer length);

        int ioctl(int fd, long request, IntByReference value);

        long read(int fd, byte[] buffer, long count);

        long send(int fd, byte[] buffer, long count, int flags);

        int close(int fd);

        String strerror(int errno);
    }

    /**
     * Linux values: socket family, close-on-exec flag, the ioctl that counts unread bytes, and the
     * send flag that suppresses SIGPIPE.
     */
    private static final int AF_UNIX = 1, SOCK_CLOEXEC = 0x80000, FIONREAD = 0x541B, MSG_NOSIGNAL = 0x4000;

    /**
     * The LocalSocketImpl being shadowed; its fields are read by reflection because the class is
     * not in the SDK.
     */
    @RealObject
    private Object real;

    @Implementation
    protected void create(int sockType) throws IOException {
        if (ReflectionHelpers.getField(real, "fd") != null) throw new IOException("LocalSocketImpl already has an fd");
        // Maps LocalSocket's type codes to Linux ones: 1 to SOCK_DGRAM (2), 3 to SOCK_SEQPACKET
        // (5), anything else to SOCK_STREAM (1).
        int type = sockType == 1 ? 2 : sockType == 3 ? 5 : 1; // LocalSocket's DGRAM, SEQPACKET, STREAM
        // SOCK_CLOEXEC stops the descriptor from leaking into processes started with exec, such as
        // shell commands.
        setDescriptor(real, check(LibC.C.socket(AF_UNIX, type | SOCK_CLOEXEC, 0)));
    }

    @Implementation
    protected void close() throws IOException {
        // Locking on the real object serializes concurrent close calls on one socket.
        synchronized (real) {
            FileDescriptor fd = ReflectionHelpers.getField(real, "fd");
            // Only descriptors this shadow created are closed; a descriptor handed in from outside
            // is left open.
            if (fd != null && (Boolean) ReflectionHelpers.getField(real, "mFdCreatedInternally")) {
                int number = number(fd);
                // The number is set to -1 before closing, so the FileDescriptor no longer names a
                // number the kernel may reuse, even if close fails.
                setNumber(fd, -1);
                check(LibC.C.close(number));
            }
            // fd is always set to null, so later calls through open() fail with "socket closed".
            ReflectionHelpers.setField(real, "fd", null);
        }
    }

    @Implementation
    protected void bindLocal(FileDescriptor fd, String name, int namespace) throws IOException {
        byte[] address = address(name, namespace);
        check(LibC.C.bind(number(fd), address, address.length));
    }

    @Implementation
    protected void connectLocal(FileDescriptor fd, String name, int namespace) throws IOException {
        byte[] address = address(name, namespace);
        check(LibC.C.connect(number(fd), address, address.length));
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        // open() throws if the socket is already closed, so listen never runs on a null
        // descriptor.
        check(LibC.C.listen(number(open(real)), backlog));
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        // The null address arguments skip the peer address; the new descriptor is attached to the
        // accepted object.
        setDescriptor(accepted, check(LibC.C.accept(number(open(real)), null, null)));
    }

    @Implementation
    protected int read_native(FileDescriptor fd) throws IOException {
        byte[] one = new byte[1];
        // Masking with 0xFF turns a byte of 0xFF into 255, which keeps it apart from the -1 that
        // means end of stream.
        return readba_native(one, 0, 1, fd) < 0 ? -1 : one[0] & 0xFF;
    }

    @Implementation
    protected int readba_native(byte[] b, int off, int len, FileDescriptor fd) throws IOException {
        // A temporary buffer is used because the native read fills from the start of the array,
        // and the result is copied to off afterwards.
        byte[] buffer = new byte[len];
        int count = (int) check(LibC.C.read(number(fd), buffer, len));
        System.arraycopy(buffer, 0, b, off, count);
        // Zero bytes read for a nonzero request means the peer closed, so -1 is returned as end of
        // stream; a zero-length request returns 0.
        return count == 0 && len > 0 ? -1 : count;
    }

    @Implementation
    protected void write_native(int b, FileDescriptor fd) throws IOException {
        writeba_native(new byte[]{(byte) b}, 0, 1, fd);
    }

    @Implementation
    protected void writeba_native(byte[] b, int off, int len, FileDescriptor fd) throws IOException {
        // The slice is copied because send also writes from the start of its array.
        byte[] rest = Arrays.copyOfRange(b, off, off + len);
        while (rest.length > 0) {
            // send may take only part of the data, so the loop resends the rest until nothing is
            // left. MSG_NOSIGNAL makes a closed peer raise an error here instead of a signal.
            int sent = (int) check(LibC.C.send(number(fd), rest, rest.length, MSG_NOSIGNAL));
            rest = Arrays.copyOfRange(rest, sent, rest.length);
        }
    }

    /** The input stream's available() asks the kernel how many bytes wait (FIONREAD). */
    @Implements(className = "android.net.LocalSocketImpl$SocketInputStream", isInAndroidSdk = false)
    public static class ShadowSocketInputStream {
        @RealObject
        private Object real;

        @Implementation
        protected int available() throws IOException {
            IntByReference count = new IntByReference();
            // this$0 is the enclosing LocalSocketImpl of the stream, whose descriptor is the one
            // queried.
            check(LibC.C.ioctl(number(open(ReflectionHelpers.getField(real, "this$0"))), FIONREAD, count));
            return count.getValue();
        }
    }

    private static FileDescriptor open(Object impl) throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(impl, "fd");
        if (fd == null) throw new IOException("socket closed");
        return fd;
    }

    /**
     * Marking the descriptor as created internally lets close() release it later.
     */
    private static void setDescriptor(Object impl, int number) {
        FileDescriptor fd = new FileDescriptor();
        setNumber(fd, number);
        ReflectionHelpers.setField(impl, "fd", fd);
        ReflectionHelpers.setField(impl, "mFdCreatedInternally", true);
    }

    /** sockaddr_un: the family, then an abstract name (a leading 0) or a path (with its 0). */
    private static byte[] address(String name, int namespace) {
        // Namespace 0 is abstract and gets the pid prefix, so "echo" in process 1234 becomes
        // "1234/echo"; namespace 1 is a path under /dev/socket/, and any other value uses the name
        // as a file path.
        String full = namespace == 0 ? ProcessHandle.current().pid() + "/" + name : namespace == 1 ? "/dev/socket/" + name : name;
        byte[] path = full.getBytes(StandardCharsets.UTF_8);
        // Two bytes of family plus one byte plus the name. An abstract name starts at index 3
        // after a 0 at index 2. A path starts at index 2, and its last byte stays 0 as the
        // terminator. For "1234/echo" the address is 12 bytes.
        byte[] address = new byte[2 + 1 + path.length];
        address[0] = AF_UNIX;
        System.arraycopy(path, 0, address, namespace == 0 ? 3 : 2, path.length);
        return address;
    }

    private static long check(long result) throws IOException {
        // A negative result means failure, and errno is turned into readable text for the
        // exception.
        if (result < 0) throw new IOException(LibC.C.strerror(Native.getLastError()));
        return result;
    }

    private static int check(int result) throws IOException {
        // Widens to the long overload, so int and long results share one error path.
        return (int) check((long) result);
    }

    private static int number(FileDescriptor fd) {
        try {
            // Reads the kernel number stored in the FileDescriptor's private fd field.
            return descriptorField().getInt(fd);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setNumber(FileDescriptor fd, int number) {
        try {
            descriptorField().setInt(fd, number);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field descriptorField() {
        try {
            // The field is looked up and made accessible again on every call; nothing is cached.
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
