/*
 * Reads and writes the vbus_en pin node, storing Off as "0" and On as "1". UsbControl reads it
 * while probing channels.
 */
package com.ralvivan.iot.support.usb3;

import java.io.IOException;

enum VbusState {
    Off("0"),
    On("1");

    private final String value;

    VbusState(String value) {
        this.value = value;
    }

    static void write(VbusState vbusState) throws IOException {
        // The mode node is read on each call, and any mode other than Manual throws
        // IllegalStateException before anything is written.
        if (UsbMode.Manual != UsbMode.read())
            throw new IllegalStateException("usb mode must be manual mode");
        PinFile.writePin(UsbPin.vbus_en.read(), vbusState.value);
    }

    static VbusState read() throws IOException {
        String v = PinFile.readPin(UsbPin.vbus_en.read()).trim();
        if (v.equals(VbusState.On.value)) return VbusState.On;
        if (v.equals(VbusState.Off.value)) return VbusState.Off;
        throw new IllegalStateException("usb vbusEn unknown content:" + v);
    }

}
