/*
 * Maps the vbus_en pin's text to Off ("0") or On ("1"). writeVbus first reads UsbMode and writes
 * only in Manual mode, while readVbus trims the pin text and matches it.
 */
package com.ralvivan.iot.support.usb;

import java.io.IOException;

/**
 * 代表Usb供电状态。
 * 当{@code USB模式}为{@code 自动}模式时，不能改变此属性。
 */
enum VbusEnable {
    Off("0"), On("1");

    private final String value;

    VbusEnable(String value) {
        this.value = value;
    }

    static void writeVbus(VbusEnable state) throws IOException {
        // Throws IllegalStateException in Auto mode, so callers must write Manual before vbus and
        // must turn vbus off before they return to Auto.
        UsbMode mode = UsbMode.readMode();
        if (mode != UsbMode.Manual) {
            throw new IllegalStateException("usb mode must be manual mode");
        }

        PinIo.writePin(UsbPin.vbus_en.getValue(), state.value);
    }

    static VbusEnable readVbus() throws IOException {
        String value = PinIo.readPin(UsbPin.vbus_en.getValue()).trim();
        if (value.equals(On.value)) {
            return VbusEnable.On;
        } else if (value.equals(Off.value)) {

            return VbusEnable.Off;
        } else {
            throw new IllegalStateException("usb vbusEn unknown content:" + value);
        }
    }
}
