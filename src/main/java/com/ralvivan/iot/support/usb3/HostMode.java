/*
 * Reads and writes the host pin node, storing Otg as "1" and Device as "0". UsbControl writes Otg
 * when enabling host and Device when enabling device.
 */
package com.ralvivan.iot.support.usb3;

import com.ralvivan.iot.support.device2.GatedLog;

import java.io.IOException;

enum HostMode {
    Otg("1"),
    Device("0");
    private static final String TAG = "UsbHost";

    private final String value;

    HostMode(String value) {
        this.value = value;
    }

    static void write(HostMode hostMode) throws IOException {
        PinFile.writePin(UsbPin.host.read(), hostMode.value);
    }

    static HostMode read() throws IOException {
        // The content is trimmed and then matched; anything but "1" or "0" throws
        // IllegalStateException.
        String v = PinFile.readPin(UsbPin.host.read()).trim();
        if (v.equals(HostMode.Otg.value)) {
            GatedLog.verbose(TAG, "host mode :Otg");
            return Otg;
        }
        if (v.equals(HostMode.Device.value)){
            GatedLog.verbose(TAG, "host mode :Device");
            return Device;
        }
        throw new IllegalStateException("usb host unknown content:" + v);
    }

}
