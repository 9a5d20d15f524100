/*
 * Decodes a QR code image through the HoneywellN6603 singleton and checks the text, length and AIM
 * id that come back in the result object.
 */
package com.quarevel.barcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.ralvivan.iot.support.barcode.TestBarcodes;

import org.junit.Test;

public class HoneywellN6603Test {

    @Test
    public void decodesABarcodeImage() throws Exception {
        HoneywellN6603 imager = HoneywellN6603.getInstance();
        imager.connectDecoderLibrary();
        imager.setLastImage(TestBarcodes.image("PGO 12/345", BarcodeFormat.QR_CODE),
                TestBarcodes.WIDTH, TestBarcodes.HEIGHT);
        HoneywellN6603.DecodeResultData result = new HoneywellN6603.DecodeResultData();

        // Waits with a timeout of 1000 for a decode of the stored image, filling result in place.
        imager.waitForDecodeTwo(1000, result);

        assertEquals("PGO 12/345", result.getBarcodeData2());
        // 10 is the character count of "PGO 12/345".
        assertEquals(10, result.getLength());
        assertEquals('Q', result.getAimId());
    }
}
