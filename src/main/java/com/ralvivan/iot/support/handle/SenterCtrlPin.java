/*
 * Maps each board control line to a value file under /sys/class/senter_ctrl and switches it
 * through a PowerFile: enable and disable set power, and writeValue writes raw text.
 * getRelativePath returns the path without the /sys/ prefix, which OuterPin uses for counter names
 * and log lines.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.support.device.SystemControl;

public enum SenterCtrlPin implements SystemControl.PowerNode {
    scan_in_en("/sys/", "class/senter_ctrl/SCAN_IN_EN/value"),
    scan_trig("/sys/", "class/senter_ctrl/SCAN_TRIG/value"),
    ldo_fb_en("/sys/", "class/senter_ctrl/LDO_FB_EN/value"),
    switch_05a_en3("/sys/", "class/senter_ctrl/SWITCH_0.5A_EN3/value"),
    usb_dcdc_15a_en("/sys/", "class/senter_ctrl/USB_DCDC_1.5A_EN/value");

    private final static String TAG = "/sys/";
    private final String path;
    private final PowerFile state;

    SenterCtrlPin(String mDir, String mName) {
        this.path = mName;
        state = PowerFile.create(mDir, mName);
    }

    @Override
    public String getPath() {
        return state.getPath();
    }

    public String getRelativePath() {
        return path;
    }

    public void enable() {
        state.setPower(true);
    }

    public void disable() {
        state.setPower(false);
    }

    public void writeValue(String pinPath) {
        state.writeRaw(pinPath);
    }
}
