/*
 * Maps the host register's text to Otg (1) and Device (0), writing it directly and reading it with
 * trimming; any other content throws IllegalStateException. UsbControl writes Otg for forced host
 * mode and Device when leaving it.
 */
package com.ralvivan.iot.support.usb2;

import com.ralvivan.iot.support.device2.GatedLog;

import java.io.IOException;

/**
 * 参数枚举
 */
enum UsbHostMode {
    Otg("1"), Device("0");

    private final String value;
    private final static String TAG = "UsbHost";
    private UsbHostMode(String value) {
        this.value = value;
    }

    static void writeHost(UsbHostMode state) throws IOException {
        PinFileIo.writePin(UsbPin.host.getValue(), state.value);
    }

    static UsbHostMode readHost() throws IOException {
        String content = PinFileIo.readPin(UsbPin.host.getValue()).trim();
        if (content.equals(Otg.value)) {
            GatedLog.verbose(TAG, "host mode :Otg");
            return Otg;
        }
        if (content.equals(Device.value)) {
            GatedLog.verbose(TAG, "host mode :Device");
            return Device;
        }
        throw new IllegalStateException("usb host unknown content:" + content);
    }
}
