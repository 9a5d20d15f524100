/*
 * Maps the dc-dc enable pin's text to On ("1") or Off ("0"). writeState writes the constant's
 * digit, and readState trims the file content, logs the match and throws IllegalStateException for
 * anything else.
 */
package com.ralvivan.iot.support.usb4;

import com.ralvivan.iot.support.device2.GatedLog;

import java.io.IOException;

enum UsbDcdcState {
    On("1"),//
    Off("0");

    private final static String LOG_TAG = "UsbDcdcEn";
    private final String value;

    UsbDcdcState(String valueForWrite) {
        this.value = valueForWrite;
    }

    /**
     * @see #readState()
     * @see UsbDcdcState
     */
    static void writeState(UsbDcdcState usbDcdcEn) throws IOException {
        PinIo.writePin(UsbPin.dcdc_en.read(), usbDcdcEn.value);
    }

    /**
     * @see #writeState(UsbDcdcState)
     * @see UsbDcdcState
     */
    static UsbDcdcState readState() throws IOException {
        String result = PinIo.readPin(UsbPin.dcdc_en.read());
        // Trimming lets a trailing newline pass, so "0\n" reads as Off.
        result = result.trim();
        if (result.equals(UsbDcdcState.On.value)) {
            GatedLog.verbose(LOG_TAG, "usb dcdc_en :" +On);
            return On;
        } else if (result.equals(UsbDcdcState.Off.value)) {
            GatedLog.verbose(LOG_TAG, "usb dcdc_en :" +UsbDcdcState.Off);
            return Off;
        } else {
            throw new IllegalStateException("usb dcdc_en unknown content:" + result);
        }
    }


}
