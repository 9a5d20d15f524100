/*
 * Sysfs control nodes for the board's power and scan pins, each wrapping a PowerFile built from a
 * root and a relative path. powerOn and powerOff go through the node's setPower, while write
 * passes any string to writeRaw.
 */
package com.ralvivan.iot.support.peripheral;

import com.ralvivan.iot.support.device.SystemControl;

/**
 * /sys 下的硬件引脚控制节点
 */
public enum SysfsPin implements SystemControl.PowerNode {
    scan_in_en("/sys/", "class/senter_ctrl/SCAN_IN_EN/value"),
    scan_trig("/sys/", "class/senter_ctrl/SCAN_TRIG/value"),
    ldo_fb_en("/sys/", "class/senter_ctrl/LDO_FB_EN/value"),
    switch_05a_en3("/sys/", "class/senter_ctrl/SWITCH_0.5A_EN3/value"),
    usb_dcdc_15a_en("/sys/", "class/senter_ctrl/USB_DCDC_1.5A_EN/value");
    private static final String ROOT_PATH = "/sys/";
    private final String path;
    private final SystemControl.PowerNode.PowerFile node;


    SysfsPin(String rootPath, String path) {
        this.path = path;
        this.node = SystemControl.PowerNode.PowerFile.create(rootPath, path);
    }

    @Override
    public String getPath() {
        return node.getPath();
    }

    /**
     * The relative part alone, which PowerPin uses to name its counters and in log and check
     * messages.
     */
    public String getRelativePath() {
        return path;
    }

    public void powerOn() {
        node.setPower(true);
    }

    public void powerOff() {
        node.setPower(false);
    }

    public void write(String s) {
        node.writeRaw(s);
    }
}
