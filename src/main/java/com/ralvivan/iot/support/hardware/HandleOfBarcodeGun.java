package com.ralvivan.iot.support.hardware;

import com.ralvivan.iot.support.device.handle.LfGunModule;

/**
 * The LF gun module on the back-board port, ttyHSL0, powered by the back board's counted rails as
 * the UHF module fitted outside is: the two share port and power and are kept apart by the conflict
 * table.
 */
final class HandleOfBarcodeGun extends LfGunModule {

	@Override
	public String getPortName() {
		return TtyPort.ttyHSL0_BB.getPath();
	}

	@Override
	public synchronized void setModel(GunModel aModel) {
		// The rails are counted, not switched. Each setModel needs one release to balance it, and
		// the rails stay on while the outer UHF module still holds its count.
		CountedPin.usb_dcdc_25a_en.increaseUseCount();
		CountedPin.ldo_bb_en.increaseUseCount();
	}

	@Override
	public synchronized void release() {
		CountedPin.usb_dcdc_25a_en.decreaseUseCount();
		CountedPin.ldo_bb_en.decreaseUseCount();
	}
}
