/*
 * Reads and writes the dcdc_en pin node, storing On as "1" and Off as "0".
 */
package com.ralvivan.iot.support.usb3;

import com.ralvivan.iot.support.device2.GatedLog;

import java.io.IOException;

enum DcdcEnable {
    On("1"),
    Off("0");
    private static final String TAG = "UsbDcdcEn";
    private final String value;

    DcdcEnable(String value) {
        this.value = value;
    }

    static void write(DcdcEnable dcdc_en) throws IOException {
        PinFile.writePin(UsbPin.dcdc_en.read(), dcdc_en.value);
    }

    static DcdcEnable read() throws IOException {
        // Trailing whitespace such as a newline is trimmed before matching. Any other content,
        // including an empty read, throws IllegalStateException.
        String v = PinFile.readPin(UsbPin.dcdc_en.read()).trim();
        if (v.equals(DcdcEnable.On.value)) {
            GatedLog.verbose(TAG, "usb dcdc_en :On");
            return On;
        }
        if (v.equals(DcdcEnable.Off.value)) {
            GatedLog.verbose(TAG, "usb dcdc_en :Off");
            return Off;
        }
        throw new IllegalStateException("usb dcdc_en unknown content:" + v);
    }
}
