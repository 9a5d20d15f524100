/*
 * Talks to the n6603 LocalServerControl over one shadowed local socket. Each call sends a
 * RequestData made of a command number and a bundle of named parameters, then reads one
 * ResponseData, in strict order. Command 16 hands over an image and its size, and command 46
 * decodes it within dwTimeout. The tests pin down the result codes the server returns, including
 * for a failed decode and an unknown command.
 */
package com.ralvivan.iot.support.barcode.n6603;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.quarevel.barcode.HoneywellN6603;
import com.ralvivan.iot.support.barcode.TestBarcodes;
import com.ralvivan.iot.support.barcode.n6603.server.LocalServerControl;
import com.ralvivan.iot.support.barcode.n6603.transport.bean.RequestData;
import com.ralvivan.iot.support.barcode.n6603.transport.bean.ResponseData;
import com.ralvivan.iot.support.barcode.n6603.transport.util.SocketMessenger;
import com.ralvivan.testing.ShadowLocalSocketImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A client, written here from the server's command table, on one connection to the n6603 server;
 * the accepting side (absent from the project) is played by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocketImpl.class, ShadowLocalSocketImpl.ShadowSocketInputStream.class})
public class N6603ServerTest {
    private LocalServerSocket serverSocket;
    private LocalSocket client;
    private SocketMessenger messages;

    @Before
    public void connect() throws Exception {
        // The client connects before accept is called; accept then returns the pending connection,
        // so no second thread is needed.
        serverSocket = new LocalServerSocket("n6603.node");
        client = new LocalSocket();
        client.connect(new LocalSocketAddress("n6603.node"));
        new LocalServerControl(RuntimeEnvironment.getApplication(), serverSocket.accept()).startListening();
        messages = new SocketMessenger(client);
    }

    @After
    public void disconnect() throws Exception {
        // The client closes first, then the listening socket; a fresh pair is made for every test.
        client.close();
        serverSocket.close();
    }

    // One request, then one reply read back; replies are matched to requests only by this
    // alternation.
    private ResponseData call(int cmd, Bundle params) throws Exception {
        messages.send(new RequestData(cmd, params));
        return messages.receive(ResponseData.class);
    }

    private void showImage(byte[] luminance) throws Exception {
        Bundle image = new Bundle();
        image.putByteArray("img", luminance);
        image.putInt("w", TestBarcodes.WIDTH);
        image.putInt("h", TestBarcodes.HEIGHT);
        // The image goes in keys img, w and h, and the server is expected to answer -1, the code
        // successful calls return throughout these tests.
        assertEquals(-1, call(16, image).getResultCode());
    }

    private static Bundle timeout(int ms) {
        Bundle params = new Bundle();
        params.putInt("dwTimeout", ms);
        return params;
    }

    @Test
    public void answersADecodeRequest() throws Exception {
        // Command 1 is sent first, with no parameters, before the image is shown.
        assertEquals(-1, call(1, null).getResultCode());
        showImage(TestBarcodes.image("N6603-7", BarcodeFormat.CODE_128));

        ResponseData decoded = call(46, timeout(1000));

        assertEquals(46, decoded.getCmd());
        assertEquals(-1, decoded.getResultCode());
        assertEquals("N6603-7", decoded.getData().getString("barcodeData"));
        // 7 is the length of N6603-7.
        assertEquals(7, decoded.getData().getInt("length"));
    }

    @Test
    public void answersATimedOutDecodeAndAnUnknownCommandAsTheCodeSays() throws Exception {
        showImage(TestBarcodes.blank());

        ResponseData timedOut = call(46, timeout(200));
        assertEquals(46, timedOut.getCmd());
        // A blank image decodes to nothing within 200, so the server answers with the ordinal of
        // RESULT_ERR_NODECODE and no barcodeData.
        assertEquals(HoneywellN6603.DecoderException.ResultID.RESULT_ERR_NODECODE.ordinal(), timedOut.getResultCode());
        assertNull(timedOut.getData().getString("barcodeData"));

        ResponseData unknown = call(99, null);
        assertEquals(99, unknown.getCmd());
        // An unknown command is echoed with -1 and no message, the same code a successful call
        // gets.
        assertEquals(-1, unknown.getResultCode());
        assertNull(unknown.getResultMessage());
    }
}
