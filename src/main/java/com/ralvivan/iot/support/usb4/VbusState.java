/*
 * Maps the vbus_en pin to On ("1") or Off ("0"). writeVbus first reads the mode pin and throws
 * IllegalStateException unless it is Manual, so callers must set Manual mode beforehand. readVbus
 * trims the content and throws for any other value.
 */
package com.ralvivan.iot.support.usb4;

import java.io.IOException;

enum VbusState {
    Off("0"),//
    On("1");

    private final String value;

    VbusState(String valueForWrite) {
        this.value = valueForWrite;
    }

    /**
     * pin脚方法。 打开/关闭USB供电(电源开关)电源 。 mode必须为Manual，否则抛出异常。
     *
     * @see #readVbus()
     * @see VbusState
     */
    static void writeVbus(VbusState vbusEn) throws IOException {
        // The mode is read from the pin file on every write, costing one extra file read per call.
        if (UsbModeSelect.readMode() != UsbModeSelect.Manual) {
            throw new IllegalStateException("usb mode must be manual mode");
        }
        PinIo.writePin(UsbPin.vbus_en.read(), vbusEn.value);
    }

    /**
     * pin脚方法。 读取USB供电(电源开关)状态 。
     *
     * @see #writeVbus(VbusState)
     * @see VbusState
     */
    static VbusState readVbus() throws IOException {
        String result = PinIo.readPin(UsbPin.vbus_en.read());
        result = result.trim();
        if (result.equals(On.value)) {
            return VbusState.On;
        } else if (result.equals(VbusState.Off.value)) {
            return VbusState.Off;
        } else {
            throw new IllegalStateException("usb vbusEn unknown content:" + result);
        }
    }

}
