package com.ralvivan.iot.support.hardware;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.handle.FunctionModule;
import com.ralvivan.iot.support.device2.Preconditions;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.SerialPortOpener.TermiosConfigurator;

import java.util.Set;

/**
 * The far-IR sensor on the inner port, ttyHSL1, which it shares with the UHF module built in: 1200
 * baud, 8 data bits, even parity, 1 stop bit as on the other boards; powered by the counted LDO the
 * built-in UHF module also takes. Claimed through FunctionModule.FarIr; it has no settings here.
 */
final class HandleOfFarIR extends ProductManager.Components.Rs485Port {

	@Override
	public SerialPort.PortConfig getPort() {
		// A new config is built on each call. The path is the same one the built-in UHF module
		// uses.
		return SerialPort.PortConfig.create(TtyPort.ttyHSL1_InnerUhf_FarIR.getPath(), 1200, 386,
				TermiosConfigurator.DataBits.CSize8, TermiosConfigurator.Parity.Event, TermiosConfigurator.StopBits.StopBits1);
	}

	@Override
	public synchronized void open() {
		// Counted: two opens need two closes. The LDO also stays on while the built-in UHF module
		// holds its count.
		CountedPin.ldo_fb_en.increaseUseCount();
	}

	@Override
	public synchronized void close() {
		CountedPin.ldo_fb_en.decreaseUseCount();
	}

	@Override
	public Rs485Settings getSettings() {
		// Callers get null, not an empty settings object.
		return null;
	}

	@Override
	public synchronized Set<ProductManager.DeviceType> getDeviceTypes() {
		// Claiming is separate from power. A second claim from this handle fails, and open or
		// close does not touch the claim.
		Preconditions.checkState(!isEnabled(), "FarIr want to obtain but had obtained here");
		return FunctionModule.FarIr.obtain();
	}

	@Override
	public synchronized void reset() {
		Preconditions.checkState(isEnabled(), "FarIr want to relinquish but not obtained here");
		FunctionModule.FarIr.release();
	}

	@Override
	public synchronized boolean isEnabled() {
		return FunctionModule.FarIr.isObtained();
	}
}
