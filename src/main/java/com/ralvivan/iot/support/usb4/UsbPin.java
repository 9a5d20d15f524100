/*
 * Resolves each pin name to its file under one of two I2C device directories, decided once per
 * constant when the enum is initialized. read returns that resolved path, which the other enums
 * pass to PinIo.
 */
package com.ralvivan.iot.support.usb4;

import com.ralvivan.iot.support.device.SystemControl;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.SystemProperties;

import java.io.File;

enum UsbPin {
    host("host"),//
    channel("channel"),//
    mode("mode"),//
    vbus_en("vbus_en"),//
    dcdc_en("dcdc_en");

    private final static String LOG_TAG = "UsbControl";
    private final SystemControl.PowerNode.PowerFile pin;
    private final static String bus5Path = "/sys/bus/i2c/devices/5-002d/";
    private final static String bus3Path = "/sys/bus/i2c/devices/3-002d/";

    private final File bus5File;
    private final File bus3File;

    private UsbPin(String pinName) {
        String target = bus5Path;
        File file1 = new File(SystemProperties.devicePath(bus5Path), pinName);
        File file2 = new File(SystemProperties.devicePath(bus3Path), pinName);
        boolean file1Exist = file1.exists();
        boolean file2Exist = file2.exists();

        // Exactly one of the two candidates must exist; if both or neither exist this throws.
        // Because this runs during enum class initialization, the failure surfaces as
        // ExceptionInInitializerError on first use of UsbPin.
        if (file1Exist == file2Exist) {
            throw new IllegalStateException("file1 and file2 all not exist or all exist");
        }
        if (file1.exists()) {
            GatedLog.info(LOG_TAG, "usb pin path1");
        } else if (file2.exists()) {
            // For example, "mode" present only under the second candidate directory selects
            // bus3Path for that pin.
            target = bus3Path;
            GatedLog.info(LOG_TAG, "usb pin path2");
        } else {
            throw new IllegalStateException();
        }
        this.bus5File = file1;
        this.bus3File = file2;
        pin = SystemControl.PowerNode.PowerFile.create(target, pinName);
    }

    /**
     * @return pin脚文件路径
     */
    public synchronized String read() {
        return pin.getPath();
    }
}
