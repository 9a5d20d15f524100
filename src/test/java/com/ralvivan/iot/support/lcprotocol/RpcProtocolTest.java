/*
 * Tests request and reply in both directions over one socket name. The RpcChannel server answers
 * requests with the payload reversed and refuses channel id 9, and the RpcTransport client answers
 * calls from the server with a labelled echo. The link number that the server calls on comes from
 * its onOpen callback. A second test closes the server and expects the client to go inactive and
 * reject calls.
 */
package com.ralvivan.iot.support.lcprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.RemoteException;

import com.ralvivan.iot.support.lcprotocol.RpcProtocol.RpcChannel;
import com.ralvivan.iot.support.lcprotocol.RpcProtocol.RpcTransport;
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
 * Real Unix sockets come from the shadows, because Robolectric leaves these system calls empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocketImpl.class, ShadowLocalSocketImpl.ShadowSocketInputStream.class})
public class RpcProtocolTest {
    // Collects the link numbers from onOpen; the test uses one to call back into the client.
    private final BlockingQueue<Integer> opened = new LinkedBlockingQueue<>();

    /** Replies with the payload reversed; channel id 9 is refused with an exception. */
    private RpcChannel startChannel(String name) throws IOException {
        // The callback's first argument is the link number, and channelId is the id the caller
        // passed to call.
        RpcChannel channel = RpcChannel.create(name, new RpcChannel.ChannelCallback() {
            @Override
            public void onOpen(int channel) {
                opened.add(channel);
            }

            @Override
            public byte[] onRequest(int channel, int channelId, byte[] payload) {
                // The exception's message is expected to come back to the caller inside a
                // RemoteException.
                if (channelId == 9) throw new IllegalArgumentException("channel 9 refused");
                // For "hello" the reply is "olleh".
                return new StringBuilder(new String(payload)).reverse().toString().getBytes();
            }

            @Override
            public void onClose(int channel) {
            }
        });
        assertFalse(channel.isConnected());
        // isConnected turns true only after start, as the asserts on either side show.
        channel.start();
        assertTrue(channel.isConnected());
        assertTrue(channel.isRunning());
        return channel;
    }

    private static RpcTransport connect(String name) {
        RpcTransport transport = RpcTransport.create(name, new RpcTransport.TransportCallback() {
            @Override
            public void onError() {
            }

            @Override
            public byte[] onCall(int channelId, byte[] payload) {
                // For channel id 3 and payload "ping" the reply is "client 3:ping".
                return ("client " + channelId + ":" + new String(payload)).getBytes();
            }
        });
        assertFalse(transport.isConnected());
        // connect reports success with true, not with an exception.
        assertTrue(transport.connect());
        assertTrue(transport.isConnected());
        return transport;
    }

    @Test
    public void callsAreAnsweredBothWaysAndARemoteErrorIsRethrown() throws Exception {
        String name = "rpc";
        RpcChannel channel = startChannel(name);
        RpcTransport transport = connect(name);

        assertArrayEquals("olleh".getBytes(), transport.call(1, "hello".getBytes(), 5000));
        try {
            transport.call(9, "x".getBytes(), 5000);
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage().contains("channel 9 refused"));
        }
        // Waits up to 5 seconds for the server to see the link; a null would throw on unboxing to
        // int.
        int link = opened.poll(5, TimeUnit.SECONDS);
        // The server calls the client over that link, which shows that calls run both ways.
        assertArrayEquals("client 3:ping".getBytes(), channel.call(link, 3, "ping".getBytes(), 5000));

        transport.close();
        channel.close();
    }

    @Test
    public void aCallOverALinkTheServerClosedIsReported() throws Exception {
        String name = "rpc.closed";
        RpcChannel channel = startChannel(name);
        RpcTransport transport = connect(name);
        channel.close();
        // Polls up to 100 times, 100 ms apart, about 10 seconds at most, until the client notices
        // the closed link.
        for (int i = 0; i < 100 && transport.isActive(); i++) Thread.sleep(100);
        assertFalse(transport.isActive());
        try {
            // A call over a dead link throws IOException, not RemoteException.
            transport.call(1, "hello".getBytes(), 1000);
            fail();
        } catch (IOException expected) {
        }
        transport.close();
    }
}
