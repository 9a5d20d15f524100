/*
 * Maps the host pin's text to Otg ("1") or Device ("0"). writeHostMode writes the constant's text,
 * and readHostMode trims what it reads and matches it against both constants.
 */
package com.ralvivan.iot.support.usb;

import com.ralvivan.iot.support.device2.GatedLog;

import java.io.IOException;

/**
 * USB做host/peripheral的模式。
 */

enum HostMode {
    Otg("1"), Device("0");

    private static final String TAG = "UsbHost";
    private final String        value;

    HostMode(String value) {
        this.value = value;
    }

    static void writeHostMode(HostMode host) throws IOException {
        PinIo.writePin(UsbPin.host.getValue(), host.value);
    }

    static HostMode readHostMode() throws IOException {
        // Trimming removes surrounding whitespace such as a trailing newline. Any other text than
        // "1" or "0" throws IllegalStateException below.
        String value = PinIo.readPin(UsbPin.host.getValue()).trim();
        if (value.equals(Otg.value)) {
            GatedLog.verbose(TAG,"host mode :Otg");
            return Otg;
        } else if (value.equals(Device.value)) {

            GatedLog.verbose(TAG,"host mode :Device");
            return Device;
        } else {
            throw new IllegalStateException("usb host unknown content:" + value);
        }
    }

}
