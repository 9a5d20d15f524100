/*
 * Locates the five USB control register files; each constant builds a PowerFile whose path
 * getValue hands to PinFileIo.
 */
package com.ralvivan.iot.support.usb2;

import com.ralvivan.iot.support.device.SystemControl;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.SystemProperties;

import java.io.File;

/**
 * 引脚(USB_CONTROL寄存器)
 */
enum UsbPin {
    host("host"), channel("channel"), mode("mode"), vbus_en("vbus_en"), dcdc_en("dcdc_en");

    private final static String TAG = "UsbControl";
    private final static String PATH = "/sys/devices/platform/soc/78b7000.i2c/i2c-3/3-002d/";
    private final File file;
    private final SystemControl.PowerNode.PowerFile state;

    /**
     * 构造
     *
     * @param mPath 引脚文件名；文件不在 PATH 目录下时目录传 null
     */
    UsbPin(String mPath) {
       String mDir = PATH;
        file = new File(SystemProperties.devicePath(mDir), mPath);
        // The existence check uses the devicePath-resolved directory. The PowerFile is built from
        // the unresolved PATH when the file is found, or from a null directory and the bare file
        // name when it is not.
        if (file.exists()) {
            GatedLog.info(TAG,"usb pin path1");
        }else {
            mDir = null;
        }
        state = SystemControl.PowerNode.PowerFile.create(mDir, mPath);
    }

    public synchronized String getValue() {
        return state.getPath();
    }
}
