/*
 * Runs the se4750 LocalClientControl singleton against a server on the engine's socket name. The
 * test listens, then accepts on its own thread while the client's init connects, and either hands
 * the socket to LocalServerControl or answers requests by hand. The client is one instance shared
 * by both tests, so every test ends with uninit.
 */
package com.ralvivan.iot.support.barcode.se4750;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Bundle;


import com.google.zxing.BarcodeFormat;
import com.ralvivan.iot.support.barcode.TestBarcodes;
import com.ralvivan.iot.support.barcode.se4750.server.LocalServerControl;
import com.ralvivan.iot.support.barcode.se4750.transport.bean.RequestData;
import com.ralvivan.iot.support.barcode.se4750.transport.bean.ResponseData;
import com.ralvivan.iot.support.barcode.se4750.transport.client.LocalClientControl;
import com.ralvivan.iot.support.barcode.se4750.transport.utils.MessageSocketUtil;
import com.ralvivan.testing.ShadowLocalSocketImpl;
import com.zebra.adc.decoder.BarCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The client and the server talking over the engine's local socket name, with the accepting
 * side (absent from the project) played by the test. The server's native libraries are the
 * device's: Robolectric's instrumentation makes their loading a no-op here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocketImpl.class, ShadowLocalSocketImpl.ShadowSocketInputStream.class},
        instrumentedPackages = "com.ralvivan.iot.support.barcode.se4750.server")
public class Se4750LinkTest {
    private static final String NODE = "com.ralvivan.support.iot.barcode.se4750.server.remote.node";
    private LocalServerSocket serverSocket;

    @Before
    public void listen() throws Exception {
        // Listening starts before each test, so the client's connection has somewhere to go.
        serverSocket = new LocalServerSocket(NODE);
    }

    @After
    public void stop() throws Exception {
        LocalClientControl.getInstance().uninit();
        serverSocket.close();
    }

    @Test
    public void clientAsksServerToDecodeAndReceivesTheResult() throws Exception {
        // The scene is set before the server starts, so the first decode sees this CODE_128 image.
        BarCodeReader.setScene(TestBarcodes.image("SE4750-0042", BarcodeFormat.CODE_128),
                TestBarcodes.WIDTH, TestBarcodes.HEIGHT);
        // accept blocks until client.init connects, so it runs on its own thread.
        new Thread(() -> {
            try {
                new LocalServerControl(RuntimeEnvironment.getApplication(), serverSocket.accept())
                        .startListening();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        AtomicReference<byte[]> decoded = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        LocalClientControl client = LocalClientControl.getInstance();
        // init connects and open follows; the callback is set before startDecode so the result
        // cannot arrive with no listener.
        client.init();
        client.open();
        client.setDecodeCallback(new LocalClientControl.DecodeCallback() {
            @Override
            public void onDecode(int symbology, int length, byte[] data) {
                decoded.set(data);
                done.countDown();
            }

            @Override
            public void onEvent(int event, int info, byte[] data) {
            }
        });
        client.startDecode();

        // The callback fires on another thread; the latch and the AtomicReference carry its data
        // back within 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("SE4750-0042", new String(decoded.get(), StandardCharsets.UTF_8));
        // Exactly one decode is counted for the single startDecode.
        assertEquals(1, client.getDecodeCount());
    }

    /** The server answers the first request only after the client has stopped waiting. */
    @Test
    public void aRequestAfterATimeoutGetsItsOwnReply() throws Exception {
        CountDownLatch lateReplySent = new CountDownLatch(1);
        new Thread(() -> {
            try {
                LocalSocket socket = serverSocket.accept();
                MessageSocketUtil messages = new MessageSocketUtil(socket);
                for (int reply = 1; reply <= 2; reply++) {
                    RequestData request = messages.receive(RequestData.class);
                    if (reply == 1) {
                        // Held for 3300 ms, so the first call has to give up within that time; for
                        // the latch to fire within the 2 s allowed after it returns, that call's
                        // wait lasted at least 1300 ms.
                        Thread.sleep(3300);
                    }
                    Bundle result = new Bundle();
                    result.putInt("result", reply);
                    // The reply echoes the request's command and carries its own number under
                    // result, so the assertions can tell which reply the client used.
                    messages.send(new ResponseData(request.getCmd(), result, null));
                    lateReplySent.countDown();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        LocalClientControl client = LocalClientControl.getInstance();
        client.init();

        // No reply came in time, so the client returns 0.
        assertEquals(0, client.getNumberOfReaders());
        assertTrue(lateReplySent.await(2, TimeUnit.SECONDS));
        // Gives the stale first reply time to reach the client before the second request, which
        // has to skip that reply and return 2 from its own.
        Thread.sleep(200);
        assertEquals(2, client.getNumberOfReaders());
    }
}
