/*
 * Runs the UHF RF module on ttyHSL1: start enables the Uhf FunctionLock function and then routes
 * the UART Out, and stop disables it. getDeviceTypes, reset and isEnabled work on the same lock,
 * and settings calls forward to DeviceAccess.uhfAccess.
 */
package com.ralvivan.iot.support.function.handle;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device2.GatedLog;

import java.io.IOException;
import java.util.Set;

@SuppressWarnings("Duplicates")
final class UhfHandle extends ProductManager.Components.RfModule {

	private static final String logTag = "HandleOfUhf";

	@Override
	public String getName() {
		return TtyPort.ttyHSL1.getPath();
	}

	@Override
	public synchronized void start() {
		if (GatedLog.isEnabled()) GatedLog.debug(logTag, "uhfHandle:powerOn");
		// The function is enabled before the UART is routed, so if enableFunction throws, the
		// routing is left as it was.
		FunctionLock.forDevice(DeviceType.Uhf).enableFunction();//互斥
		TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Out);
	}

	@Override
	public synchronized void stop() {
		if (GatedLog.isEnabled()) GatedLog.debug(logTag, "uhfHandle:powerOff");
		// stop leaves the UART placement at Out; the LF and RS485 handles set it to Top in their
		// own power-down paths.
		FunctionLock.forDevice(DeviceType.Uhf).disableFunction();
	}

	@Override
	public synchronized Set<DeviceType> getDeviceTypes() {
		if (GatedLog.isEnabled()) GatedLog.debug(logTag, "uhfHandle:obtainOrCollision");
		return FunctionLock.forDevice(DeviceType.Uhf).tryObtain();
	}

	@Override
	public synchronized void reset() {
		if (GatedLog.isEnabled()) GatedLog.debug(logTag, "uhfHandle:relinquish");
		FunctionLock functionLock = FunctionLock.forDevice(DeviceType.Uhf);
		// Releases the UHF lock only when it is held.
		if (functionLock.isLocked()) functionLock.release();
	}

	@Override
	public synchronized boolean isEnabled() {
		if (GatedLog.isEnabled()) GatedLog.debug(logTag, "uhfHandle:isObtainedHere");
		return FunctionLock.forDevice(DeviceType.Uhf).isLocked();
	}

	/**
	 * getMode reads store at call time, and getConfig returns null.
	 */
	private final ProductManager.Components.RfModule.RfModuleSettings provider = new RfModuleSettings() {
		@Override
		public RfModuleMode getMode() {
			return store;
		}

		@Override
		public RfModuleConfig getConfig() {
			return null;
		}
	};

	/**
	 * Each method reads uhfAccess at call time, and setBuildMode lets its IOException reach the
	 * caller.
	 */
	private final ProductManager.Components.RfModule.RfModuleSettings.RfModuleMode store = new RfModuleSettings.RfModuleMode() {
		@Override
		public RfBuildMode getBuildMode() {
			return DeviceAccess.uhfAccess.getMode();
		}

		@Override
		public void setBuildMode(RfBuildMode mode) throws IOException {
			DeviceAccess.uhfAccess.setMode(mode);
		}

		@Override
		public boolean isEnabled() {
			return DeviceAccess.uhfAccess.isAvailable();
		}

		@Override
		public Set<RfBuildMode> getBuildModes() {
			return null;
		}
	};

	@Override
	public RfModuleSettings getSettings() {
		return provider;
	}


}
