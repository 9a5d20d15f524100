/*
 * Maps the mode pin to Auto ("0") or Manual ("1"). VbusState.writeVbus calls readMode and refuses
 * to write unless it returns Manual, so UsbControl writes Manual before any vbus write and writes
 * Auto only on release.
 */
package com.ralvivan.iot.support.usb4;

import java.io.IOException;

/**
 * Usb模式选择: 自动(Auto)或手动(Manual)
 */
enum UsbModeSelect {
    /**
     * 代表{@link UsbModeSelect#writeMode(UsbModeSelect)} 的值
     */
    Auto("0"), /**
     * 代表{@link UsbModeSelect#writeMode(UsbModeSelect)} 的值
     */
    Manual("1");

    private final String value;

    UsbModeSelect(String valueForWrite) {
        value = valueForWrite;
    }

    /**
     * 写入usb模式
     *
     * @see #readMode()
     */
    static void writeMode(UsbModeSelect aMode) throws IOException {
        PinIo.writePin(UsbPin.mode.read(), aMode.value);
    }

    static UsbModeSelect readMode() throws IOException {
        String result = PinIo.readPin(UsbPin.mode.read());
        result = result.trim();
        if (result.equals(UsbModeSelect.Auto.value)) {
            return UsbModeSelect.Auto;
        } else if (result.equals(UsbModeSelect.Manual.value)) {
            return UsbModeSelect.Manual;
        } else {
            // Content other than "0" or "1" after trimming throws instead of defaulting to Auto.
            throw new IllegalStateException("usb mode unknown content:" + result);
        }
    }


}
