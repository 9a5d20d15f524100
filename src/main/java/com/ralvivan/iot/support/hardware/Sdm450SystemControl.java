package com.ralvivan.iot.support.hardware;

import com.ralvivan.iot.support.device.AbsentHandles;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.handle.FunctionModule;
import com.ralvivan.iot.support.device.handle.NullHandle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Device handles for this board; each handle is created once and returned on every call.
 */
public class Sdm450SystemControl extends com.ralvivan.iot.support.device.SystemControl {
	private static final String SYSTEM_TAG = "SystemCtlSdm450QingdaoS917V6Update";
	private final PowerControl barcodeHandle = new PowerControl();
	private final UhfHandle uhfHandle = new UhfHandle();
	private final HandleOfBarcodeGun lfGunHandle = new HandleOfBarcodeGun();
	private final HandleOfFarIR farIrHandle = new HandleOfFarIR();
	private final AbsentHandles.LaserIrMeterHandle laserIrMeter = new AbsentHandles.LaserIrMeterHandle();
	private final NullHandle irSensor = new NullHandle();

	@Override
	public ProductManager.ReaderBase getBarcodeScannerHandle() {
		return barcodeHandle;
	}

	@Override
	public ProductManager.Components getIotHandle() {
		return handleProvider;
	}

	@Override
	public Set<ProductManager.DeviceType> checkCurrentFunctionsCollisionWith(ProductManager.DeviceType functionObtain) {
		final Set<ProductManager.DeviceType> obtainedDevices = new HashSet<>();
		// Collects the device type of every held function FunctionModule.getConflicts reports for
		// the requested one; none gives an empty set.
		for (final FunctionModule module : FunctionModule.getConflicts(functionObtain)) {
			obtainedDevices.add(module.getFunction());
		}
		//当前接口无合法功能占用返空集,有合法功能占用返非空
		return Collections.unmodifiableSet(obtainedDevices);
	}

	/**
	 * The LF gun module is the back-board one; the laser IR meter and the inner IR sensor have no
	 * hardware that the SDK knows here.
	 */
	private final ProductManager.Components handleProvider = new ProductManager.Components() {

		@Override
		public RfModule getBarcodeModule() {
			return uhfHandle;
		}

		@Override
		public GunModule getRfidModule() {
			return lfGunHandle;
		}

		@Override
		public Rs485Port getRs485Port() {
			return farIrHandle;
		}

		@Override
		public IrSensor getIrSensor() {
			return irSensor;
		}

		@Override
		public LaserIrMeter getLaserIrMeter() {
			return laserIrMeter;
		}
	};
}
