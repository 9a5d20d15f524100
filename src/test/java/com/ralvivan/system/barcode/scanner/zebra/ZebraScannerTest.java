/*
 * Runs the Zebra scanner against a test scene holding a CODE_128 barcode for "ZS-4710". A scan is
 * refused until the scanner is locked. A locked scan reports STATUS_DECODED with the decoded bytes
 * to the status listener before startScan returns. After one unlock the scanner is free again and
 * scans are refused once more.
 */
package com.ralvivan.system.barcode.scanner.zebra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.scanner.ScannerManager;

import com.google.zxing.BarcodeFormat;
import com.ralvivan.iot.support.barcode.TestBarcodes;
import com.zebra.adc.decoder.BarCodeReader;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ZebraScannerTest {
    @Test
    public void aScanStartedUnderTheLockDeliversItsDecode() throws Exception {
        // The test scene that the reader decodes from.
        BarCodeReader.setScene(TestBarcodes.image("ZS-4710", BarcodeFormat.CODE_128), TestBarcodes.WIDTH, TestBarcodes.HEIGHT);
        final List<Integer> statuses = new ArrayList<>();
        final List<byte[]> messages = new ArrayList<>();
        ZebraScanner scanner = ZebraScanner.getInstance();
        scanner.setStatusListener(new ZebraScanner.StatusListener() {
            @Override
            protected void onStatusChange(int status, byte[] message) {
                statuses.add(status);
                messages.add(message);
            }
        });
        // Not yet locked, so startScan returns false.
        assertFalse(scanner.startScan(0));

        assertTrue(scanner.lock());
        // A second lock also succeeds.
        assertTrue(scanner.lock());
        assertTrue(scanner.startScan(0));
        // The status is read right after startScan, so the listener must have run before it
        // returned.
        assertEquals(ScannerManager.STATUS_DECODED, (int) statuses.get(0));
        assertArrayEquals("ZS-4710".getBytes(), messages.get(0));

        // One unlock clears the lock even after two locks, as isLocked shows.
        assertTrue(scanner.unlock());
        assertFalse(scanner.isLocked());
        assertFalse(scanner.startScan(0));
    }
}
