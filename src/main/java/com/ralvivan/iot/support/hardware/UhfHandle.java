package com.ralvivan.iot.support.hardware;

import com.ralvivan.iot.common.settings.persist.PersistentSetting;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.usb4.UsbControl;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Preconditions;

import java.io.IOException;
import java.util.Set;

/**
 * Radio module handle whose port and power rails depend on the persisted build mode; ownership is
 * delegated to UhfBand.Uhf.
 */
final class UhfHandle extends ProductManager.Components.RfModule {
	private static final String UHF_TAG = "HandleOfUhf";
	PersistentSetting<RfBuildMode> buildMode = UhfSettings.uhfBuildMode;
	UsbControl serialPort;
	private boolean obtainedHere;

	@Override
	public String getPortName() {
		// BuildIn and DefaultAsBuildOut map to different serial ports; any other mode throws
		// instead of guessing a port.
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
	public synchronized void powerOn() {
		// Only BuildIn and DefaultAsBuildOut draw power here; any other mode leaves every pin
		// untouched.
		switch (buildMode.get()) {
			case BuildIn:
				// BuildIn drives uart_sel1_en low directly (it has no counter) and then takes a
				// shared count on ldo_fb_en.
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
	public synchronized void powerOff() {
		// Must mirror powerOn for the same build mode, or counts stay raised; changing the mode
		// between the two calls decrements the wrong pins.
		switch (buildMode.get()) {
			case BuildIn:
				// uart_sel1_en is not restored here, so it stays off after powerOff.
				CountedPin.ldo_fb_en.decreaseUseCount();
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
	public synchronized Set<ProductManager.DeviceType> obtain() {
		Preconditions.checkState(!isObtained(), "uhfHandle want to obtain but had obtained here");
		Set<ProductManager.DeviceType> result = UhfBand.Uhf.obtain();
		if (GatedLog.isEnabled())
			GatedLog.info(UHF_TAG, "uhfHandle:obtainOrCollision:", result);
		return result;
	}

	@Override
	public synchronized void relinquish() {
		if (GatedLog.isEnabled())
			GatedLog.info(UHF_TAG, "uhfHandle:relinquish");
		// Throws when nothing is obtained, so relinquish cannot run twice in a row.
		Preconditions.checkState(isObtained(), "uhfHandle want to relinquish but not obtained here");
		UhfBand.Uhf.relinquish();
		if (GatedLog.isEnabled())
			GatedLog.info(UHF_TAG, "uhfHandle:relinquish:isObtainedHere==true,relinquish");
	}

	@Override
	public synchronized boolean isObtained() {
		// State is read from UhfBand.Uhf on every call; the obtainedHere field is never consulted.
		boolean result = UhfBand.Uhf.isObtained();
		if (GatedLog.isEnabled())
			GatedLog.info(UHF_TAG, "uhfHandle:isObtainedHere==", result);
		return result;
	}

	@Override
	public RfModuleSettings getHandles() {
		return handles;
	}

	private final RfModuleSettings handles = new RfModuleSettings() {
		@Override
		public RfModuleMode getModeProvider() {
			return pinProvider;
		}

		@Override
		public RfModuleConfig getConfigProvider() {
			return counterProvider;
		}
	};

	/**
	 * Reads and writes go straight to UhfSettings.uhfBuildMode, the same setting held in buildMode
	 * above.
	 */
	private final RfModuleSettings.RfModuleMode pinProvider = new RfModuleSettings.RfModuleMode() {
		@Override
		public RfBuildMode getBuildMode() {
			return UhfSettings.uhfBuildMode.get();
		}

		@Override
		public void setBuildMode(RfBuildMode buildMode) throws IOException {
			UhfSettings.uhfBuildMode.set(buildMode);
		}

		@Override
		public boolean isAvailable() {
			return UhfSettings.uhfBuildMode.isAvailable();
		}

		@Override
		public Set<RfBuildMode> getBuildModes() {
			return UhfSettings.uhfBuildMode.getCandidates();
		}
	};

	private final RfModuleSettings.RfModuleConfig counterProvider = new RfModuleSettings.RfModuleConfig() {
		@Override
		public RfModel getModel() {
			return UhfSettings.uhfModel.get();
		}

		@Override
		public void setModel(RfModel model) throws IOException {
			UhfSettings.uhfModel.set(model);
		}

		@Override
		public boolean isAvailable() {
			return UhfSettings.uhfModel.isAvailable();
		}

		@Override
		public Set<RfModel> getModels() {
			return UhfSettings.uhfModel.getCandidates();
		}
	};
}
