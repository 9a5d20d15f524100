/*
 * Maps the mode pin's text to Auto ("0") or Manual ("1"). VbusEnable reads this pin and refuses
 * vbus writes outside Manual, and UsbControl writes Manual to take over a channel and Auto when it
 * releases one.
 */
package com.ralvivan.iot.support.usb;

import java.io.IOException;

/**
 * 代表Usb控制线路控制模式——自动模式或手动模式。
 */
enum UsbMode {
    Auto("0"), Manual("1");

    private final String value;

    UsbMode(String value) {
        this.value = value;
    }

    static void writeMode(UsbMode mode) throws IOException {
        PinIo.writePin(UsbPin.mode.getValue(), mode.value);
    }

    static UsbMode readMode() throws IOException {
        String value = PinIo.readPin(UsbPin.mode.getValue()).trim();
        if (value.equals(Auto.value)) {
            return Auto;
        } else if (value.equals(Manual.value)) {
            return Manual;
        } else {
            throw new IllegalStateException("usb mode unknown content:" + value);
        }
    }
}
