/*
 * Names the USB pin nodes and resolves each to a path. read returns that path, not the node's
 * content, for PinFile to use.
 */
package com.ralvivan.iot.support.usb3;

import com.ralvivan.iot.support.device.SystemControl;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.SystemProperties;

import java.io.File;

enum UsbPin {
    host("host"),
    channel("channel"),
    mode("mode"),
    vbus_en("vbus_en"),
    dcdc_en("dcdc_en"),
   ;

    private final SystemControl.PowerNode.PowerFile reader;
    private static final String TAG = "UsbControl";
    private static final String SYSFS_PATH="/sys/devices/platform/soc/78b7000.i2c/i2c-3/3-002d/";

    private final File file;
    UsbPin(String name) {
        file = new File(SystemProperties.devicePath(SYSFS_PATH), name);
        String path = null;
        // When the file is missing under SystemProperties.devicePath(SYSFS_PATH), path stays null
        // and is passed to PowerFile.create, which then decides the resulting path.
        if (file.exists()) {
            GatedLog.info(TAG,"usb pin path1");
            path=SYSFS_PATH;
        }
        reader = SystemControl.PowerNode.PowerFile.create(path, name);
    }



    public synchronized String read() {
        return reader.getPath();
    }

}
