/*
 * Controls the radio module according to the stored build mode: getName picks the serial device,
 * and start and stop raise or lower counted power pins through CountedPin. Ownership goes through
 * FunctionModule.Uhf: getDeviceTypes obtains it, reset releases it and isEnabled queries it.
 * getSettings hands out two adapters that read and write HandleSettings.rfBuildMode and
 * HandleSettings.rfModel.
 */
package com.ralvivan.iot.support.hardware;

import com.ralvivan.iot.core.config.store.StoredSetting;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.handle.FunctionModule;
import com.ralvivan.iot.support.device.handles.HandleSettings;
import com.ralvivan.iot.support.usb4.UsbControl;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Preconditions;

import java.io.IOException;
import java.util.Set;

/**
 * Radio module handle whose port and power rails depend on the persisted build mode; ownership is
 * delegated to FunctionModule.Uhf.
 */
final class UhfHandle extends ProductManager.Components.RfModule {
	private static final String UHF_TAG = "HandleOfUhf";
	/**
	 * Read fresh on every call, so a mode stored through the settings adapter takes effect at the
	 * next getName, start or stop.
	 */
	StoredSetting<RfBuildMode> buildMode = HandleSettings.rfBuildMode;
	UsbControl serialPort;
	private boolean obtainedHere;

	@Override
	public String getName() {
		// DefaultAsBuildOut maps to /dev/ttyHSL0 and BuildIn to /dev/ttyHSL1, both after
		// SystemProperties.devicePath; any other mode throws here, whereas start and stop ignore
		// it.
		switch (buildMode.get()) {
			case DefaultAsBuildOut:
				if (GatedLog.isEnabled())
					GatedLog.verbose(UHF_TAG, "uhfHandle:serialportName:DefaultAsBuildOut");
				return TtyPort.ttyHSL0_BB.getPath();
			case BuildIn:
				if (GatedLog.isEnabled())
					GatedLog.verbose(UHF_TAG, "uhfHandle:serialportName:BuildIn");
				return TtyPort.ttyHSL1_InnerUhf_FarIR.getPath();
			default:
				throw new IllegalStateException("Unknown uhf build mode ,update sdk please");
		}
	}

	@Override
	public synchronized void start() {
		// BuildIn drives uart_sel1_en off directly, which is allowed because that pin has no
		// counter, then counts one user on ldo_fb_en. DefaultAsBuildOut counts one user on both
		// usb_dcdc_25a_en and ldo_bb_en. A rail switches on only when its global count reaches 1.
		switch (buildMode.get()) {
			case BuildIn:
				CountedPin.uart_sel1_en.powerOff();
				CountedPin.ldo_fb_en.increaseUseCount();
				return;
			case DefaultAsBuildOut:
				CountedPin.usb_dcdc_25a_en.increaseUseCount();
				CountedPin.ldo_bb_en.increaseUseCount();
				return;
			default:
				break;
		}
	}

	@Override
	public synchronized void stop() {
		// Must mirror start for the same build mode, or counts stay raised; changing the mode
		// between the two calls decrements the wrong pins.
		switch (buildMode.get()) {
			case BuildIn:
				CountedPin.ldo_fb_en.decreaseUseCount();
				// Restores uart_sel1_en after the count is dropped, the reverse of the order start
				// uses.
				CountedPin.uart_sel1_en.powerOn();
				break;
			case DefaultAsBuildOut:
				CountedPin.usb_dcdc_25a_en.decreaseUseCount();
				CountedPin.ldo_bb_en.decreaseUseCount();
				break;
			default:
				break;
		}
	}

	@Override
	public synchronized Set<ProductManager.DeviceType> getDeviceTypes() {
		// Obtaining twice without a reset in between fails this check; the returned set is
		// whatever FunctionModule.Uhf.obtain reports.
		Preconditions.checkState(!isEnabled(), "uhfHandle want to obtain but had obtained here");
		Set<ProductManager.DeviceType> result = FunctionModule.Uhf.obtain();
		if (GatedLog.isEnabled())
			GatedLog.info(UHF_TAG, "uhfHandle:obtainOrCollision:", result);
		return result;
	}

	@Override
	public synchronized void reset() {
		if (GatedLog.isEnabled())
			GatedLog.info(UHF_TAG, "uhfHandle:relinquish");
		// Throws when nothing is obtained, so reset cannot run twice in a row.
		Preconditions.checkState(isEnabled(), "uhfHandle want to relinquish but not obtained here");
		FunctionModule.Uhf.release();
		if (GatedLog.isEnabled())
			GatedLog.info(UHF_TAG, "uhfHandle:relinquish:isObtainedHere==true,relinquish");
	}

	@Override
	public synchronized boolean isEnabled() {
		// State is read from FunctionModule.Uhf on every call; the obtainedHere field is never
		// consulted.
		boolean result = FunctionModule.Uhf.isObtained();
		if (GatedLog.isEnabled())
			GatedLog.info(UHF_TAG, "uhfHandle:isObtainedHere==", result);
		return result;
	}

	@Override
	public RfModuleSettings getSettings() {
		return handles;
	}

	/**
	 * getMode and getConfig read pinProvider and counterProvider only when called, so declaring
	 * those fields later causes no problem once construction ends.
	 */
	private final RfModuleSettings handles = new RfModuleSettings() {
		@Override
		public RfModuleMode getMode() {
			return pinProvider;
		}

		@Override
		public RfModuleConfig getConfig() {
			return counterProvider;
		}
	};

	/**
	 * Reads and writes go straight to HandleSettings.rfBuildMode, the same setting held in buildMode
	 * above.
	 */
	private final RfModuleSettings.RfModuleMode pinProvider = new RfModuleSettings.RfModuleMode() {
		@Override
		public RfBuildMode getBuildMode() {
			return HandleSettings.rfBuildMode.get();
		}

		@Override
		public void setBuildMode(RfBuildMode buildMode) throws IOException {
			HandleSettings.rfBuildMode.set(buildMode);
		}

		@Override
		public boolean isEnabled() {
			// Reports whether a build mode has been stored, which is separate from the outer
			// isEnabled that reports ownership.
			return HandleSettings.rfBuildMode.isSet();
		}

		@Override
		public Set<RfBuildMode> getBuildModes() {
			return HandleSettings.rfBuildMode.getOptions();
		}
	};

	/**
	 * Follows the same pattern as pinProvider but over HandleSettings.rfModel; isValid is true
	 * once a model has been stored.
	 */
	private final RfModuleSettings.RfModuleConfig counterProvider = new RfModuleSettings.RfModuleConfig() {
		@Override
		public RfModel getModel() {
			return HandleSettings.rfModel.get();
		}

		@Override
		public void setModel(RfModel model) throws IOException {
			HandleSettings.rfModel.set(model);
		}

		@Override
		public boolean isValid() {
			return HandleSettings.rfModel.isSet();
		}

		@Override
		public Set<RfModel> getModels() {
			return HandleSettings.rfModel.getOptions();
		}
	};
}
