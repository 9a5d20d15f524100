/*
 * Serial device nodes whose paths pass once through SystemProperties.devicePath when the enum
 * loads; getPath returns that mapped value.
 */
package com.ralvivan.iot.support.device.sdm636;

import com.ralvivan.iot.support.device2.SystemProperties;

public enum TtyDevice {

    ttyMSM0("/dev/ttyMSM0"),
    ttyMSM1("/dev/ttyMSM1"),
    ttyMSM2_Jecket("/dev/ttyMSM2"),
    ttyXRM0_Rfid("/dev/ttyXRM0"),
    ;

    private final String path;

    public final String getPath() {
        return path;
    }

    TtyDevice(String path) {
        this.path = SystemProperties.devicePath(path);
    }

}
