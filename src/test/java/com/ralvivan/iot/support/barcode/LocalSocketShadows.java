package com.ralvivan.iot.support.barcode;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Robolectric's android.net.LocalSocket makes no socket ("socket not created"), so these test
 * shadows carry it over a real AF_UNIX socket of the JDK. A local socket name becomes a file of
 * that name in a temporary folder.
 */
public final class LocalSocketShadows {
    private static Path folder;

    private LocalSocketShadows() {
    }

    private static synchronized UnixDomainSocketAddress addressOf(LocalSocketAddress address) throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("ls");
            folder.toFile().deleteOnExit();
        }
        return UnixDomainSocketAddress.of(folder.resolve(address.getName()));
    }

    @Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
    public static class ShadowLocalSocketImpl {
        private SocketChannel channel;
        private ServerSocketChannel server;

        @Implementation
        protected void create(int sockType) {
        }

        @Implementation
        protected void connect(LocalSocketAddress address, int timeout) throws IOException {
            channel = SocketChannel.open(addressOf(address));
        }

        @Implementation
        protected void bind(LocalSocketAddress address) throws IOException {
            UnixDomainSocketAddress unixAddress = addressOf(address);
            Files.deleteIfExists(unixAddress.getPath());
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(unixAddress);
        }

        @Implementation
        protected void listen(int backlog) {
        }

        @Implementation
        protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
            ((ShadowLocalSocketImpl) Shadow.extract(accepted)).channel = server.accept();
        }

        @Implementation
        protected InputStream getInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
                }
            };
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                    while (buffer.hasRemaining()) {
                        channel.write(buffer);
                    }
                }
            };
        }

        // An interrupted read closes a JDK channel, which an Android socket does not do; the
        // shutdowns that follow are then left out.
        @Implementation
        protected void shutdownInput() throws IOException {
            if (channel.isOpen()) {
                channel.shutdownInput();
            }
        }

        @Implementation
        protected void shutdownOutput() throws IOException {
            if (channel.isOpen()) {
                channel.shutdownOutput();
            }
        }

        @Implementation
        protected void close() throws IOException {
            if (channel != null) {
                channel.close();
            }
            if (server != null) {
                Path path = ((UnixDomainSocketAddress) server.getLocalAddress()).getPath();
                server.close();
                Files.deleteIfExists(path);
            }
        }
    }

    /** An accepted socket is connected through the shadow, with no descriptor to check. */
    @Implements(LocalSocket.class)
    public static class ShadowLocalSocket {
        @Implementation
        protected void checkConnected() {
        }
    }
}
