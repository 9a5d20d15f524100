/*
 * Builds this platform's device handles once per instance and hands them out through an anonymous
 * Components object; collision queries are answered from FunctionLock.
 */
package com.ralvivan.iot.support.function.handle;

import com.ralvivan.iot.support.device.AbstractSystemCtlMsm8916;
import com.ralvivan.iot.support.device.ProductManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Msm8916SystemControl extends AbstractSystemCtlMsm8916 {

	@SuppressWarnings("unused")
	private static final String logTag = "SystemCtlMsm8916St908";

	@Override
	public ProductManager.ReaderBase getBarcodeScannerHandle() {
		return barcodeHandle;
	}

	/**
	 * The Components getters below return these objects exactly as they are wired.
	 */
	private final BarcodeHandle barcodeHandle = new BarcodeHandle();
	private final UhfHandle uhfHandle = new UhfHandle();
	private final LfHandle lfHandle = new LfHandle();
	private final FarIrHandle farIrHandle = new FarIrHandle();
	private final FingerPrintHandle fingerPrintHandle = new FingerPrintHandle();
	private final RfidHandle rfidHandle = new RfidHandle();
	private final Rs485Handle rs485Handle = new Rs485Handle();
	private final InfraredThermometerHandle irHandle = new InfraredThermometerHandle();

	/**
	 * Every getter returns the same field on each call, so a handle's state and instance monitor,
	 * such as LfHandle's powered model, are shared by all callers of getIotHandle.
	 */
	private final ProductManager.Components handles = new ProductManager.Components() {

		@Override
		public ProductManager.Components.RfModule getBarcodeModule() {
			return uhfHandle;
		}

		@Override
		public ProductManager.Components.GunModule getRfidModule() {
			return lfHandle;
		}

		@Override
		public ProductManager.Components.Rs485Port getRs485Port() {
			return farIrHandle;
		}

		@Override
		public ProductManager.Components.LaserIrMeter getLaserIrMeter() {
			return fingerPrintHandle;
		}

		@Override
		public ProductManager.Components.SamCardReader getSamCardReader() {
			return rfidHandle;
		}

		@Override
		public ProductManager.Components.FarIrSensor getFarIrSensor() {
			return rs485Handle;
		}

		@Override
		public ProductManager.Components.IrSensor getIrSensor() {
			return irHandle;
		}
	};

	@Override
	public ProductManager.Components getIotHandle() {
		return handles;
	}

	@Override
	public Set<ProductManager.DeviceType> checkCurrentFunctionsCollisionWith(ProductManager.DeviceType deviceTypeOfSdkModule) {
		// Each FunctionLock from collisionsFor adds its function. Duplicates collapse in the
		// HashSet, no locks gives an empty set, and the caller receives a read-only view.
		HashSet<ProductManager.DeviceType> result = new HashSet<>();
		for (FunctionLock functionLock : FunctionLock.collisionsFor(deviceTypeOfSdkModule)) {
			result.add(functionLock.function);
		}
		return Collections.unmodifiableSet(result);
	}
}
