package com.ralvivan.iot.support.hardware;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.handle.FunctionModule;
import com.ralvivan.iot.support.device2.Preconditions;

import java.util.Set;

/**
 * The LF gun module on the back-board port, ttyHSL0, powered by the back board's counted rails as
 * the UHF module fitted outside is: the two share port and power and are kept apart by the conflict
 * table. Claimed through FunctionModule.Lf; it has no settings here.
 */
final class HandleOfBarcodeGun extends ProductManager.Components.GunModule {

	@Override
	public String getPortName() {
		return TtyPort.ttyHSL0_BB.getPath();
	}

	@Override
	public synchronized void setModel(GunModel aModel) {
		CountedPin.usb_dcdc_25a_en.increaseUseCount();
		CountedPin.ldo_bb_en.increaseUseCount();
	}

	@Override
	public synchronized void release() {
		CountedPin.usb_dcdc_25a_en.decreaseUseCount();
		CountedPin.ldo_bb_en.decreaseUseCount();
	}

	@Override
	public GunSettings getSettings() {
		return null;
	}

	@Override
	public synchronized Set<ProductManager.DeviceType> getDeviceTypes() {
		Preconditions.checkState(!isEnabled(), "Lf want to obtain but had obtained here");
		return FunctionModule.Lf.obtain();
	}

	@Override
	public synchronized void reset() {
		Preconditions.checkState(isEnabled(), "Lf want to relinquish but not obtained here");
		FunctionModule.Lf.release();
	}

	@Override
	public synchronized boolean isEnabled() {
		return FunctionModule.Lf.isObtained();
	}
}
