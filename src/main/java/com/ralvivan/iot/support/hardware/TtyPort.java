/*
 * Names the three serial device nodes used here; each path goes through
 * SystemProperties.devicePath once, when the constant is built.
 */
package com.ralvivan.iot.support.hardware;

import com.ralvivan.iot.support.device2.SystemProperties;

enum TtyPort {
	ttyHSL1_InnerUhf_FarIR("/dev/ttyHSL1"),
	ttyHSL0_BB("/dev/ttyHSL0"),
	ttyHSL3_Barcode("/dev/ttyHSL3"),
	;
	private final String path;

	public final String getPath() {
		return path;
	}

	TtyPort(String path) {
		this.path = SystemProperties.devicePath(path);
	}
}
