/*
 * Powers a low-frequency gun module and routes the ttyHSL1 UART for it. setModel picks a UART
 * placement and a power rail from the requested model and the build mode in the product's RFID
 * module settings, then records the model in mode. release reads mode to reverse that same branch.
 * Exclusive use is tracked separately through the FunctionLock for DeviceType.Lf, which
 * getDeviceTypes, reset and isEnabled touch without switching power. The settings objects forward
 * every call to DeviceAccess.lfAccess.
 */
package com.ralvivan.iot.support.function.handle;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device2.GatedLog;

import java.io.IOException;
import java.util.Set;

@SuppressWarnings("Duplicates")
final class LfHandle extends ProductManager.Components.GunModule {

	private static final String logTag = "HandleOfLf";

	/**
	 * Model that is currently powered, or null when off; release reads it to know which rail to
	 * drop, so it is set only after the rail has been switched on.
	 */
	private ProductManager.Components.GunModule.GunModel mode = null;

	@Override
	public String getPortName() {
		return TtyPort.ttyHSL1.getPath();
	}

	@Override
	public synchronized void setModel(ProductManager.Components.GunModule.GunModel model) {
		// A null model is rejected before release runs, so a bad call leaves the currently powered
		// model untouched.
		if (model == null) throw new IllegalArgumentException();
		// Releasing first means a switch from ModelA built-in to ModelB built-in drops
		// xt_rfid_5v_en before xt_lf_en is raised. If release throws, setModel stops there and
		// mode keeps the old model.
		if (mode != null) release();//先断电
		if (GatedLog.isEnabled()) GatedLog.debug(logTag, "lfHandle:powerOn");

		// Supported pairs are B, B2 and C only built-in (Inner, xt_lf_en), A built-in (Inner,
		// xt_rfid_5v_en) or build-out (Out, xt_uhf_en), and D only build-out (Out, xt_uhf_en). Any
		// other pair throws with nothing powered by this call and mode null.
		switch (model) {
			case ModelC_125k6930:
			case ModelB_134k6830:
			case ModelB2_134k6830:
				// The build mode is read again on every call rather than cached, so release must
				// see the same mode that setModel saw to release the right rail.
				switch (ProductManager.getInstance().getReaderSettings().getRfidModule().getSettings().getSetting().getMode()) {
					case DefaultAsBuildIn:
						// The UART is routed before the rail is switched on; Inner drives both
						// xt_uart_a and xt_uart_b high.
						TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Inner);
						SysfsPin.xt_lf_en.setPower(true);
						mode = model;
						break;
					case BuildOut:
						ProductManager.getInstance().logOldSdkError();
						// logOldSdkError is called before the throw, and any previous model has
						// already been released at this point.
						throw new IllegalArgumentException();
					default:
						// A build mode other than the two handled values gives
						// IllegalStateException, kept apart from the IllegalArgumentException used
						// for unsupported model and mode pairs.
						throw new IllegalStateException();
				}
				break;
			case ModelA_134k6900:
				switch (ProductManager.getInstance().getReaderSettings().getRfidModule().getSettings().getSetting().getMode()) {
					case DefaultAsBuildIn:
						TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Inner);
						SysfsPin.xt_rfid_5v_en.setPower(true);
						mode = model;
						break;
					case BuildOut:
						TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Out);
						SysfsPin.xt_uhf_en.setPower(true);
						mode = model;
						break;
					default:
						throw new IllegalStateException();
				}
				break;
			case ModelD_134kSmcHrm20:
				switch (ProductManager.getInstance().getReaderSettings().getRfidModule().getSettings().getSetting().getMode()) {
					case DefaultAsBuildIn:
						ProductManager.getInstance().logOldSdkError();
						throw new IllegalArgumentException();
					case BuildOut:
						TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Out);
						SysfsPin.xt_uhf_en.setPower(true);
						mode = model;
						break;
					default:
						throw new IllegalStateException();
				}
				break;
			default:
				throw new IllegalArgumentException();

		}
	}

	@Override
	public synchronized void release() {
		if (GatedLog.isEnabled()) GatedLog.debug(logTag, "lfHandle:powerOff");
		// Nothing is powered, so there is nothing to undo; this also makes repeated release calls
		// harmless.
		if (mode == null) return;

		// Each branch mirrors its setModel branch, dropping the same rail and returning the UART
		// routing to Top before mode is cleared.
		switch (mode) {
			case ModelA_134k6900:
				switch (ProductManager.getInstance().getReaderSettings().getRfidModule().getSettings().getSetting().getMode()) {
					case DefaultAsBuildIn:
						TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Top);
						SysfsPin.xt_rfid_5v_en.setPower(false);
						mode = null;
						break;
					case BuildOut:
						TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Top);
						SysfsPin.xt_uhf_en.setPower(false);
						mode = null;
						break;
					default:
						throw new IllegalStateException();
				}
				break;
			case ModelC_125k6930:
			case ModelB_134k6830:
			case ModelB2_134k6830:
				switch (ProductManager.getInstance().getReaderSettings().getRfidModule().getSettings().getSetting().getMode()) {
					case DefaultAsBuildIn:
						TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Top);
						SysfsPin.xt_lf_en.setPower(false);
						mode = null;
						break;
					case BuildOut:
						// If the build mode changed to BuildOut after a B, B2 or C model was
						// powered, this throws with mode still set and xt_lf_en still on. A later
						// release under the built-in mode can then still drop it.
						ProductManager.getInstance().logOldSdkError();
						throw new IllegalArgumentException();
					default:
						throw new IllegalStateException();
				}
				break;
			case ModelD_134kSmcHrm20:
				switch (ProductManager.getInstance().getReaderSettings().getRfidModule().getSettings().getSetting().getMode()) {
					case DefaultAsBuildIn:
						ProductManager.getInstance().logOldSdkError();
						throw new IllegalArgumentException();
					case BuildOut:
						TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Top);
						SysfsPin.xt_uhf_en.setPower(false);
						mode = null;
						break;
					default:
						throw new IllegalStateException();
				}
				break;
			default:
				throw new IllegalStateException();

		}
	}

	@Override
	public synchronized Set<DeviceType> getDeviceTypes() {
		if (GatedLog.isEnabled()) GatedLog.debug(logTag, "lfHandle:obtainOrCollision");
		// The set from tryObtain is logged and returned unchanged; no power is switched here, so
		// obtaining the lock and calling setModel are separate steps.
		Set<DeviceType> obs = FunctionLock.forDevice(DeviceType.Lf).tryObtain();
		if (GatedLog.isEnabled()) GatedLog.debug(logTag, "lfHandle:obtainOrCollision:" + obs);
		return obs;
	}

	@Override
	public synchronized void reset() {
		if (GatedLog.isEnabled()) GatedLog.debug(logTag, "lfHandle:relinquish");
		// reset touches only the lock: mode and any powered rail stay as they are, so powering
		// down takes a call to release.
		FunctionLock functionLock = FunctionLock.forDevice(DeviceType.Lf);
		// The lock is released when it is held; when it is not held, the call does nothing.
		if (functionLock.isLocked()) functionLock.release();
	}

	@Override
	public synchronized boolean isEnabled() {
		// Reports the lock state, not whether setModel has powered a rail.
		return FunctionLock.forDevice(DeviceType.Lf).isLocked();
	}

	/**
	 * getSetting reads deviceStore when it is called, after construction, so declaring deviceStore
	 * below this field exposes no null. getConfig returns null, which callers must allow for.
	 */
	ProductManager.Components.GunModule.GunSettings statusProvider = new GunSettings() {
		@Override
		public ProductManager.Components.GunModule.GunSettings.GunSetting getSetting() {
			return deviceStore;
		}

		@Override
		public GunConfig getConfig() {
			return null;
		}
	};

	/**
	 * Each method forwards to DeviceAccess.lfAccess and caches nothing. getMode reflects lfAccess
	 * at the moment of the call, and an IOException from setMode reaches the caller.
	 */
	private final ProductManager.Components.GunModule.GunSettings.GunSetting deviceStore = new GunSettings.GunSetting() {

		@Override
		public GunMode getMode() {
			return DeviceAccess.lfAccess.getMode();
		}

		@Override
		public void setMode(GunMode mode) throws IOException {
			DeviceAccess.lfAccess.setMode(mode);
		}

		@Override
		public boolean isValid() {
			return DeviceAccess.lfAccess.isAvailable();
		}

		@Override
		public Set<GunMode> getModes() {
			return DeviceAccess.lfAccess.getModes();
		}
	};


	@Override
	public ProductManager.Components.GunModule.GunSettings getSettings() {
		return statusProvider;
	}

}
