/*
 * Maps the dcdc_en register's text to On (1) and Off (0) and reads or writes it through PinFileIo.
 * Reads trim the file content, log the state through GatedLog and throw IllegalStateException on
 * any other value.
 */
package com.ralvivan.iot.support.usb2;

import com.ralvivan.iot.support.device2.GatedLog;

import java.io.IOException;

/**
 * 参数枚举
 */
enum UsbDcdcState {
    On("1"), Off("0");

    private final String value;
    private final static String TAG = "UsbDcdcEn";

    private UsbDcdcState(String value) {
        this.value = value;
    }

    static void writeDcdc(final UsbDcdcState state) throws IOException {
        PinFileIo.writePin(UsbPin.dcdc_en.getValue(), state.value);
    }

    static UsbDcdcState readDcdc() throws IOException {
        String content = PinFileIo.readPin(UsbPin.dcdc_en.getValue()).trim();
        if (content.equals(On.value)) {
            GatedLog.verbose(TAG, "usb dcdc_en :On");
            return On;
        }

        else if (content.equals(Off.value)) {
            GatedLog.verbose(TAG, "usb dcdc_en :Off");
            return Off;
        }

        throw new IllegalStateException("usb dcdc_en unknown content:" + content);
    }
}
