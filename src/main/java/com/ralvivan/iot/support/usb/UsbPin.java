/*
 * Resolves each control pin name to a file under one of two i2c device directories when the enum
 * is initialized, and getValue gives PinIo the chosen path. Exactly one of the two directories
 * must contain the pin's file.
 */
package com.ralvivan.iot.support.usb;

import com.ralvivan.iot.support.device.SystemControl;
import com.ralvivan.iot.support.device2.GatedLog;

import java.io.File;

/**
 * 代表USB设备控制引脚信息。
 */

enum UsbPin {
    host("host"), channel("channel"), mode("mode"), vbus_en("vbus_en"), dcdc_en("dcdc_en");

    private static final String                    TAG        = "UsbControl";
    private static final String                    PATH_BUS5  = "/sys/bus/i2c/devices/5-002d/";
    private static final String                    PATH_BUS3  = "/sys/bus/i2c/devices/3-002d/";

    private final File                        pathFile5;
    private final File                        pathFile3;
    private final SystemControl.PowerNode.PowerFile control;

    UsbPin(String pin) {

        pathFile5 = new File(PATH_BUS5, pin);
        pathFile3 = new File(PATH_BUS3, pin);

        // The test is true when both files exist or when neither does. A throw from an enum
        // constructor makes UsbPin fail to initialize, so no pin can then be used.
        if ((!pathFile5.exists()) == (!pathFile3.exists()))
            throw new IllegalStateException("file1 and file2 all not exist or all exist");

        String path;
        if (pathFile5.exists()) {
            GatedLog.info(TAG, "usb pin path1");
            path = PATH_BUS5;
        } else if (pathFile3.exists()) {
            GatedLog.info(TAG, "usb pin path2");
            path = PATH_BUS3;
        } else {
            throw new IllegalStateException();
        }
        control = SystemControl.PowerNode.PowerFile.create(path, pin);
    }

    public synchronized String getValue() {
        return control.getPath();
    }

}
