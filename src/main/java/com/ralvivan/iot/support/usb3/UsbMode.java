/*
 * Reads and writes the mode pin node, storing Auto as "0" and Manual as "1". VbusState.write
 * proceeds only in Manual.
 */
package com.ralvivan.iot.support.usb3;

import java.io.IOException;

enum UsbMode {
    Auto("0"),
    Manual("1");

    private final String value;

    UsbMode(String value) {
        this.value = value;
    }

    static void write(UsbMode usbMode) throws IOException {
        PinFile.writePin(UsbPin.mode.read(), usbMode.value);
    }

    static UsbMode read() throws IOException {
        // Trimmed content other than "0" or "1" throws IllegalStateException.
        String v = PinFile.readPin(UsbPin.mode.read()).trim();
        if (v.equals(UsbMode.Auto.value)) return UsbMode.Auto;
        if (v.equals(UsbMode.Manual.value)) return UsbMode.Manual;
        throw new IllegalStateException("usb mode unknown content:" + v);
    }

}
