/*
 * Serial device nodes for the handles, each path resolved once at enum initialisation through
 * SystemProperties.devicePath.
 */
package com.ralvivan.iot.support.peripheral;

import com.ralvivan.iot.support.device2.SystemProperties;

enum TtyDevice {
    ttyHSL0_Uhf("/dev/ttyHSL0"),
    ttyHSL3_Barcode("/dev/ttyHSL3"),;

    public final String getPath() {
        return path;
    }

    private final String path;

    TtyDevice(String path) {
        this.path = SystemProperties.devicePath(path);
    }

}
