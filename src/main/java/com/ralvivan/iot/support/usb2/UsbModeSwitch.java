/*
 * Maps the mode register's text to Auto (0) and Manual (1); reads trim the content and throw on
 * any other value. UsbVbusState.writeVbus reads this register and refuses to write unless it is
 * Manual.
 */
package com.ralvivan.iot.support.usb2;

import java.io.IOException;

/**
 * 模式控制引脚value值枚举
 */
enum UsbModeSwitch {
    Auto("0"), Manual("1");

    private final String value;

    private UsbModeSwitch(String value) {
        this.value = value;
    }

    static void writeMode(UsbModeSwitch state) throws IOException {
        PinFileIo.writePin(UsbPin.mode.getValue(), state.value);
    }

    static UsbModeSwitch readMode() throws IOException {
        String content = PinFileIo.readPin(UsbPin.mode.getValue()).trim();
        if (content.equals(Auto.value)) {
            return Auto;
        }
        if (content.equals(Manual.value)) {
            return Manual;
        }
        throw new IllegalStateException("usb mode unknown content:" + content);
    }
}
