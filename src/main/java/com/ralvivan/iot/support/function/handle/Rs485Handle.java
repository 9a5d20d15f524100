/*
 * Runs an RS485 jacket over ttyHSL1 as the far-IR sensor component. start and stop play fixed pin
 * sequences with delays, but only when the far-IR setting mode is JacketAsFarIrWithRs485;
 * otherwise they throw IllegalStateException without switching anything. Ownership is tracked by
 * FunctionLock.Rs485, and settings calls go to DeviceAccess.farIrAccess. Unlike the LF and UHF
 * handles, no method here is synchronized.
 */
package com.ralvivan.iot.support.function.handle;

import android.os.SystemClock;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;

import java.io.IOException;
import java.util.Set;

@SuppressWarnings("Duplicates")
final class Rs485Handle extends ProductManager.Components.FarIrSensor {

	/**
	 * getSetting reads controlStore at call time, so its later declaration does not matter.
	 */
	private final ProductManager.Components.FarIrSensor.FarIrSettings holder = new FarIrSettings() {
		@Override
		public FarIrSetting getSetting() {
			return controlStore;
		}
	};

	private final ProductManager.Components.FarIrSensor.FarIrSettings.FarIrSetting controlStore = new FarIrSettings.FarIrSetting() {
		@Override
		public FarIrMode getMode() {
			return DeviceAccess.farIrAccess.getMode();
		}

		@Override
		public void setMode(FarIrMode mode) throws IOException {
			DeviceAccess.farIrAccess.setMode(mode);
		}

		@Override
		public boolean isValid() {
			return DeviceAccess.farIrAccess.isAvailable();
		}
	};

	@Override
	public void reset() {
		// Releases the RS485 lock only if it is held.
		if (FunctionLock.Rs485.isLocked()) FunctionLock.Rs485.release();// 撤销
	}

	@Override
	public Set<DeviceType> getDeviceTypes() {
		return FunctionLock.Rs485.tryObtain();
	}

	@Override
	public boolean isEnabled() {
		return FunctionLock.Rs485.isLocked();
	}

	@Override
	public String getName() {
		// This is the same ttyHSL1 path returned by the LF and UHF handles, so these components
		// share one port.
		return TtyPort.ttyHSL1.getPath();
	}

	@Override
	public void start() {
		// The mode is read afresh on each call, so start and stop must both see
		// JacketAsFarIrWithRs485 for the sequence to be undone.
		switch (ProductManager.getInstance().getReaderSettings().getFarIrSensor().getSettings().getSetting().getMode()) {
			case JacketAsFarIrWithRs485:
				// The sequence is UART Out, io1 low, io2 high, 3.3 V IO on, 100 ms, UHF rail on,
				// 100 ms, io2 low, 10 ms. SystemClock.sleep blocks the caller for about 210 ms and
				// keeps sleeping if interrupted.
				TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Out);
				SysfsPin.xt_reserved_rfid_io1.setPower(false);
				SysfsPin.xt_reserved_rfid_io2.setPower(true);
				SysfsPin.xt_reserved_io_3v3_en.setPower(true);
				SystemClock.sleep(100);
				SysfsPin.xt_uhf_en.setPower(true);
				SystemClock.sleep(100);
				SysfsPin.xt_reserved_rfid_io2.setPower(false);
				SystemClock.sleep(10);
				break;
			case DefaultAsNon:
			default:
				throw new IllegalStateException();

		}

	}

	@Override
	public void stop() {
		switch (ProductManager.getInstance().getReaderSettings().getFarIrSensor().getSettings().getSetting().getMode()) {
			case JacketAsFarIrWithRs485:
				// This reverses start: io2 is raised before the rails drop, then both reserved
				// IO lines are left low.
				TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Top);
				SysfsPin.xt_reserved_rfid_io2.setPower(true);
				// stop waits 20 + 100 + 10 = 130 ms in total.
				SystemClock.sleep(20);
				SysfsPin.xt_uhf_en.setPower(false);
				SystemClock.sleep(100);
				SysfsPin.xt_reserved_io_3v3_en.setPower(false);
				SystemClock.sleep(10);
				SysfsPin.xt_reserved_rfid_io1.setPower(false);
				SysfsPin.xt_reserved_rfid_io2.setPower(false);
				break;
			case DefaultAsNon:
			default:
				throw new IllegalStateException();

		}

	}


	@Override
	public FarIrSettings getSettings() {
		return holder;
	}

}
