/*
 * Keeps two separate states: the claim on FunctionModule.Barcode (getSupportedTypes, isReady,
 * release) and the power of the scanner pins (refresh, close, and isAvailable through the powered
 * flag). start and stop switch scan_trig alone.
 */
package com.ralvivan.iot.support.hardware;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.handle.FunctionModule;
import com.ralvivan.iot.support.device2.Preconditions;

import java.util.Set;

/**
 * The barcode scanner on ttyHSL3 at 9600 baud, switched through scan_trig and scan_in_en as the
 * other senter_ctrl boards do it; claimed through FunctionModule.Barcode. It has no settings here.
 */
final class PowerControl extends ProductManager.ReaderBase {
	private boolean powered = false;

	@Override
	public String getName() {
		return TtyPort.ttyHSL3_Barcode.getPath();
	}

	@Override
	public int getId() {
		// The id reported is the port's baud rate.
		return 9600;
	}

	@Override
	public synchronized void refresh() {
		CountedPin.scan_trig.powerOn();
		CountedPin.scan_in_en.powerOn();
		// Set only after both pins are on, so isAvailable reads true only once refresh has
		// completed.
		powered = true;
	}

	@Override
	public synchronized boolean isAvailable() {
		return powered;
	}

	@Override
	public synchronized void close() {
		// The pins go off in the reverse of refresh's order.
		CountedPin.scan_in_en.powerOff();
		CountedPin.scan_trig.powerOff();
		powered = false;
	}

	@Override
	public synchronized void start() {
		CountedPin.scan_trig.powerOn();
	}

	@Override
	public synchronized void stop() {
		CountedPin.scan_trig.powerOff();
	}

	@Override
	public synchronized Set<ProductManager.DeviceType> getSupportedTypes() {
		// A second claim from this same object fails before FunctionModule is reached.
		Preconditions.checkState(!isReady(), "barcode want to obtain but had obtained here");
		return FunctionModule.Barcode.obtain();
	}

	@Override
	public synchronized boolean isReady() {
		return FunctionModule.Barcode.isObtained();
	}

	@Override
	public synchronized void release() {
		Preconditions.checkState(isReady(), "barcode want to relinquish but not obtained here");
		FunctionModule.Barcode.release();
	}

	@Override
	public ReaderSettings getSettings() {
		return null;
	}
}
