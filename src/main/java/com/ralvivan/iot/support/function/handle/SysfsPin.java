/*
 * Names the sysfs files that switch power rails and IO lines. Each constant wraps a PowerFile
 * built from a directory and a file name, and getPath and setPower delegate to it.
 */
package com.ralvivan.iot.support.function.handle;

import com.ralvivan.iot.support.device.SystemControl;

enum SysfsPin implements SystemControl.PowerNode, SystemControl.PowerNode.PowerSwitch {

	@Deprecated
	xt_gps_3v3_en("/sys/devices/soc.0/xt_dev.68/", "xt_gps_3v3_en"),
	xt_dc_in_en("/sys/devices/soc.0/xt_dev.68/", "xt_dc_in_en"),
	xt_lf_en("/sys/devices/soc.0/xt_dev.68/", "xt_lf_en"),
	xt_rfid_5v_en("/sys/devices/soc.0/xt_dev.68/", "xt_rfid_5v_en"),
	xt_uhf_en("/sys/devices/soc.0/xt_dev.68/", "xt_uhf_en"),
	/**
	 * The file written is the second argument, so reserved constants map to shorter file names
	 * such as xt_io_3v3_en.
	 */
	xt_reserved_io_3v3_en("/sys/devices/soc.0/xt_dev.68/", "xt_io_3v3_en"),
	xt_reserved_print_io("/sys/devices/soc.0/xt_dev.68/", "xt_print_io"),
	xt_reserved_rfid_io1("/sys/devices/soc.0/xt_dev.68/", "xt_rfid_io1"),
	xt_reserved_rfid_io2("/sys/devices/soc.0/xt_dev.68/", "xt_rfid_io2"),
	xt_scan_en("/sys/devices/soc.0/xt_dev.68/", "xt_scan_en"),
	xt_uart1_start("/sys/devices/soc.0/xt_dev.68/", "xt_uart1_start"),
	xt_uart_a("/sys/devices/soc.0/xt_dev.68/", "xt_uart_a"),
	xt_uart_b("/sys/devices/soc.0/xt_dev.68/", "xt_uart_b");

	private final PowerFile pin;


	SysfsPin(String dir, String fileName) {
		pin = PowerFile.create(dir, fileName);
	}

	@Override
	public synchronized String getPath() {
		return pin.getPath();
	}

	/**
	 * Synchronized on the constant, so writes to one pin are serialized while different pins can
	 * be written concurrently.
	 */
	@Override
	public synchronized void setPower(boolean powerOn) {
		pin.setPower(powerOn);
	}

	private final static String sysfsBase = "/sys/devices/soc.0/xt_dev.68/";
}
