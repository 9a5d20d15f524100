/*
 * Maps the vbus_en register's text to Off (0) and On (1). Writes are allowed only while the mode
 * register reads Manual, so UsbModeSwitch.writeMode(Manual) must come first. Reads trim the
 * content and throw on anything else, and UsbControl uses readVbus to probe each channel.
 */
package com.ralvivan.iot.support.usb2;

import java.io.IOException;

/**
 * 参数枚举
 */
enum UsbVbusState {
    Off("0"), On("1");

    private final String value;

    private UsbVbusState(String value) {
        this.value = value;
    }

    static void writeVbus(UsbVbusState state) throws IOException {
        if (UsbModeSwitch.readMode() != UsbModeSwitch.Manual) {
            throw new IllegalStateException("usb mode must be manual mode");
        }
        PinFileIo.writePin(UsbPin.vbus_en.getValue(), state.value);
    }

    static UsbVbusState readVbus() throws IOException {
        String content = PinFileIo.readPin(UsbPin.vbus_en.getValue()).trim();
        if (content.equals(On.value)) {
            return On;
        }
        if (content.equals(Off.value)) {
            return Off;
        }
        throw new IllegalStateException("usb vbusEn unknown content:" + content);
    }
}
