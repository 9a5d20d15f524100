/*
 * Tests the local-socket protocol through real Unix sockets supplied by ShadowLocalSocketImpl. An
 * echo server sends every message back on the channel it came from, and client connections collect
 * what they receive in queues. Together they show framed messages returning to the right client, a
 * closed connection reopening, and a connection refused when no server is listening or when a
 * second server claims the same name.
 */
package com.ralvivan.iot.support.lcprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvivan.iot.support.lcprotocol.LocalSocketUtil.LocalClient.ClientListener;
import com.ralvivan.iot.support.lcprotocol.LocalSocketUtil.LocalServer.ServerListener;
import com.ralvivan.testing.ShadowLocalSocketImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The shadows replace the empty socket system calls, so real connections form between threads of
 * this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocketImpl.class, ShadowLocalSocketImpl.ShadowSocketInputStream.class})
public class LcServerTest {
    // Queues every data callback so the test can wait for it; errors are ignored.
    private static ClientListener collector(final BlockingQueue<byte[]> received) {
        return new ClientListener() {
            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onData(byte[] data) {
                received.add(data);
            }
        };
    }

    private static LcServer.MultiChannelClient echoServer(String name) {
        // A one-element holder lets the listener reach the server, which does not exist yet while
        // create is running.
        final LcServer.MultiChannelClient[] server = new LcServer.MultiChannelClient[1];
        server[0] = LcServer.MultiChannelClient.create(name, new ServerListener() {
            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onClientConnected(int id) {
            }

            @Override
            public void onDataReceived(int id, byte[] data) {
                try {
                    // Echoes the data on the channel id it arrived on, which is how each client
                    // gets only its own messages back.
                    server[0].sendOnChannel(id, data);
                } catch (IOException e) {
                    // The listener method cannot throw IOException, so the failure is wrapped.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onClientDisconnected(int id) {
            }
        });
        return server[0];
    }

    @Test
    public void framedMessagesComeBackToEachClientAndAClosedConnectionReopens() throws Exception {
        String name = "echo";
        LcServer.MultiChannelClient server = echoServer(name);
        assertFalse(server.isOpen());
        server.open();
        assertTrue(server.isOpen());

        BlockingQueue<byte[]> toA = new LinkedBlockingQueue<>(), toB = new LinkedBlockingQueue<>();
        LcServer.LcConnection a = LcServer.LcConnection.create(name, collector(toA));
        LcServer.LcConnection b = LcServer.LcConnection.create(name, collector(toB));
        assertFalse(a.isConnected());
        a.open();
        b.open();
        assertTrue(a.isConnected());

        byte[] large = new byte[70000];
        // A varying byte pattern makes any lost or reordered byte show up in the comparison; the
        // 70000 bytes are checked whole.
        for (int i = 0; i < large.length; i++) large[i] = (byte) (i * 31);
        a.send("first".getBytes());
        b.send(large);
        // poll returns null after 5 seconds, which fails the comparison instead of hanging.
        assertArrayEquals("first".getBytes(), toA.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(large, toB.poll(5, TimeUnit.SECONDS));

        a.close();
        assertFalse(a.isConnected());
        // The same connection object opens again after close and carries traffic again.
        a.open();
        a.send("again".getBytes());
        assertArrayEquals("again".getBytes(), toA.poll(5, TimeUnit.SECONDS));

        a.close();
        b.close();
        server.close();
        assertFalse(server.isOpen());
    }

    @Test
    public void noServerAndASecondServerOnTheSameNameAreRefused() throws Exception {
        String name = "guard";
        try {
            // With no server bound to the name, open must throw IOException.
            LcServer.LcConnection.create(name, collector(new LinkedBlockingQueue<byte[]>())).open();
            fail();
        } catch (IOException expected) {
        }
        LcServer.MultiChannelClient first = echoServer(name);
        first.open();
        try {
            // The name is already bound by first, so opening a second server on it throws.
            echoServer(name).open();
            fail();
        } catch (IOException expected) {
        } finally {
            // Closing in finally frees the name even when the assertion fails.
            first.close();
        }
    }
}
