/*
 * Maps the dcdc_en pin's text to On ("1") or Off ("0"). writeState writes the constant's text
 * through PinIo, and readState reads the text back, trims it and logs which state matched.
 */
package com.ralvivan.iot.support.usb;

import com.ralvivan.iot.support.device2.GatedLog;

import java.io.IOException;

/**
 * {@code DcdcEnable}代表USB电源状态。
 */
enum DcdcEnable {
    On("1"), Off("0");

    private static final String TAG = "UsbDcdcEn";
    private final String        value;

    DcdcEnable(String value) {
        this.value = value;
    }

    static void writeState(DcdcEnable state) throws IOException {
        PinIo.writePin(UsbPin.dcdc_en.getValue(), state.value);
    }

    /**
     * Any trimmed text other than "1" or "0", including an empty read, throws
     * IllegalStateException instead of picking a state.
     */
    static DcdcEnable readState() throws IOException {
        String value = PinIo.readPin(UsbPin.dcdc_en.getValue()).trim();
        if (value.equals(On.value)) {
            GatedLog.verbose(TAG,"usb dcdc_en :On");
            return On;
        } else if (value.equals(Off.value)) {

            GatedLog.verbose(TAG,"usb dcdc_en :Off");
            return Off;
        } else {
            throw new IllegalStateException("usb dcdc_en unknown content:" + value);
        }
    }
}
