/*
 * Names the two serial devices, UHF on ttyHSL0 and barcode on ttyHSL3, resolving each through
 * SystemProperties.devicePath once when the enum initializes.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.support.device2.SystemProperties;

/**
 * tty ports.
 */
enum TtyPort {
    ttyHSL0_Uhf("/dev/ttyHSL0"),
    ttyHSL3_Barcode("/dev/ttyHSL3");

    private final String path;

    public final String getPath() {
        return path;
    }

    TtyPort(String path) {
        this.path = SystemProperties.devicePath(path);
    }
}
