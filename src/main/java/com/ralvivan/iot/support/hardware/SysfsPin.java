/*
 * Maps each named control pin to a file under /sys/ and switches it through a PowerFile built once
 * per constant. getPath returns the full path as PowerFile reports it. getRelativePath returns
 * only the part after the root, which CountedPin uses in its log text and counter names.
 */
package com.ralvivan.iot.support.hardware;

import com.ralvivan.iot.support.device.SystemControl;

public enum SysfsPin implements SystemControl.PowerNode {
	gpio_bb2("/sys/", "class/senter_ctrl/GPIO_BB2/value"),
	gpio_bb3("/sys/", "class/senter_ctrl/GPIO_BB3/value"),
	gpio_fb2("/sys/", "class/senter_ctrl/GPIO_FB2/value"),
	gpio_fb3("/sys/", "class/senter_ctrl/GPIO_FB3/value"),
	gpio_ir2("/sys/", "class/senter_ctrl/GPIO_IR2/value"),
	gpio_ir3("/sys/", "class/senter_ctrl/GPIO_IR3/value"),
	scan_in_en("/sys/", "class/senter_ctrl/SCAN_IN_EN/value"),
	scan_trig("/sys/", "class/senter_ctrl/SCAN_TRIG/value"),
	ldo_ir_en("/sys/", "class/senter_ctrl/LDO_IR_EN/value"),
	ldo_fb_en("/sys/", "class/senter_ctrl/LDO_FB_EN/value"),
	switch_vbat_15a_en("/sys/", "class/senter_ctrl/SWITCH_VBAT_1.5A_EN/value"),
	usb_dcdc_25a_en("/sys/", "class/senter_ctrl/USB_DCDC_2.5A_EN/value"),
	ldo_bb_en("/sys/", "class/senter_ctrl/LDO_BB_EN/value"),
	uart_sel1_en("/sys/", "class/senter_ctrl/UART_SEL1_EN/value"),
	stm8_enable("/sys/", "bus/i2c/devices/5-0030/stm8_enable"),
	stm8_road_select("/sys/", "bus/i2c/devices/5-0030/stm8_road_select"),
	stm8_baud_value("/sys/", "bus/i2c/devices/5-0030/stm8_baud_value"),;

	private static final String SYS_ROOT = "/sys/";
	private final String path;
	/**
	 * Built in the constructor from the root and relative path; every power change and raw write
	 * goes through it.
	 */
	private final PowerFile pin;

	SysfsPin(String root, String path) {
		this.path = path;
		pin = PowerFile.create(root, path);
	}

	@Override
	public String getPath() {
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

	/**
	 * 如果操作的较为底层,此方法不是推荐方法,应走本类定义的powerOn()和powerOff()方法
	 */
	public void write(String value) {
		// Skips setPower and passes the string unchanged to writeRaw, so the value format is the
		// caller's responsibility.
		pin.writeRaw(value);
	}
}
