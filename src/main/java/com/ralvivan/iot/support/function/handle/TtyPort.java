/*
 * Resolves serial device paths through SystemProperties.devicePath once, at enum initialisation,
 * and selects a port's routing by writing two UART select pins.
 */
package com.ralvivan.iot.support.function.handle;

import com.ralvivan.iot.support.device2.SystemProperties;

enum TtyPort {

	ttyHSL1("/dev/ttyHSL1"),
	;


	TtyPort(String path) {
		this.path = SystemProperties.devicePath(path);
	}


	public final String getPath() {
		return path;
	}

	private final String path;

	public void applyPlacement(TtyPort.Placement placement) {
		if (placement == null) throw new IllegalArgumentException();
		// Placement bits map straight to pins: Top a=0 b=0, Bottom a=1 b=0, Out a=0 b=1, Inner a=1
		// b=1. Between the two writes the pins briefly hold a mixed state.
		SysfsPin.xt_uart_a.setPower(placement.isBottom());
		SysfsPin.xt_uart_b.setPower(placement.isInner());
	}

	public enum Placement {
		Top(0, 0),
		Bottom(1, 0),
		Out(0, 1),
		Inner(1, 1);

		private final int bottomBit;
		private final int innerBit;

		Placement(int bottomBit, int innerBit) {
			if (bottomBit != 0 && bottomBit != 1) throw new IllegalArgumentException();
			if (innerBit != 0 && innerBit != 1) throw new IllegalArgumentException();
			this.bottomBit = bottomBit;
			this.innerBit = innerBit;
		}

		public boolean isBottom() {
			return bottomBit == 1;
		}

		public boolean isInner() {
			return innerBit == 1;
		}

	}

}
