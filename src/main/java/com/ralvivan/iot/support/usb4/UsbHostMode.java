/*
 * Maps the host pin's text to Otg ("1") or Device ("0"). UsbControl writes Otg when enabling OTG,
 * and writes Device on release when no other channel's vbus reads On. readHostMode trims the
 * content and throws for any other value.
 */
package com.ralvivan.iot.support.usb4;

import com.ralvivan.iot.support.device2.GatedLog;

import java.io.IOException;

enum UsbHostMode {
    Otg("1"),//
    Device("0");

    private final static String LOG_TAG = "UsbHost";
    private final String value;

    UsbHostMode(String valueForWrite) {
        this.value = valueForWrite;
    }

    /**
     * @see UsbHostMode
     * @see #readHostMode()
     */
    static void writeHostMode(UsbHostMode aMode) throws IOException {
        PinIo.writePin(UsbPin.host.read(), aMode.value);
    }

    /**
     * @see UsbHostMode
     * @see #writeHostMode(UsbHostMode)
     */
    static UsbHostMode readHostMode() throws IOException {
        String result = PinIo.readPin(UsbPin.host.read());
        // Trimming lets "1\n" match Otg.
        result = result.trim();
        if (result.equals(UsbHostMode.Otg.value)) {
            GatedLog.verbose(LOG_TAG, "host mode :" + Otg);
            return Otg;
        } else if (result.equals(UsbHostMode.Device.value)) {
            GatedLog.verbose(LOG_TAG, "host mode :" + UsbHostMode.Device);
            return Device;
        } else {
            throw new IllegalStateException("usb host unknown content:" + result);
        }
    }


}
