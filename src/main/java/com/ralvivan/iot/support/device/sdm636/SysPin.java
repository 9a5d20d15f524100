/*
 * Names the sysfs power nodes of this board and switches each one through a PowerFile. Every node
 * uses the same root, and powerOn and powerOff pass true or false to setPower. CountedPin adds use
 * counting on top for shared rails.
 */
package com.ralvivan.iot.support.device.sdm636;

import com.ralvivan.iot.support.device.SystemControl;

/**
 * Sysfs power nodes, given as a root plus a relative path; getRelativePath returns only the relative
 * part, and that part also names the shared counters.
 */
public enum SysPin implements SystemControl.PowerNode {
    encrypt_on("/sys/", "encrypt_ctrl/encrypt_on"),
    xt_ldo_bb_en("/sys/", "devices/soc/soc:xt_dev/xt_ldo_bb_en"),
    xt_gpio_bb2("/sys/", "devices/soc/soc:xt_dev/xt_gpio_bb2"),
    xt_gpio_bb3("/sys/", "devices/soc/soc:xt_dev/xt_gpio_bb3"),
    xt_switch_vbat_1A5_en("/sys/", "devices/soc/soc:xt_dev/xt_switch_vbat_1A5_en"),
    rfid_on("/sys/", "rfid_ctrl/rfid_on"),
    rfid_on_enable("/sys/", "bus/i2c/devices/1-0030/enable"),
    xt_usb_dcdc_2A5_en("/sys/", "devices/soc/soc:xt_dev/xt_usb_dcdc_2A5_en"),
    xt_usb_switch("/sys/", "devices/soc/soc:xt_dev/xt_usb_switch"),
    xt_demo_otg_en("/sys/","devices/soc/soc:xt_dev/xt_demo_otg_en")
    ;


    private final String path;
    private final PowerFile pin;
    private static final String SYS_ROOT = "/sys/";

    SysPin(String rootPackage, String pinString) {
        // Kept apart from the PowerFile so getRelativePath can return it without the root.
        this.path = pinString;
        this.pin = PowerFile.create(rootPackage, pinString);
    }

    @Override
    public String getPath() {
        // Returns the PowerFile's path, not the stored relative one.
        return pin.getPath();
    }

    public String getRelativePath() {
        return path;
    }

    public void powerOn() {
        pin.setPower(true);
    }

    public void powerOff() {
        pin.setPower(false);
    }
}
