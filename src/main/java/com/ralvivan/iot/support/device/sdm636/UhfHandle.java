package com.ralvivan.iot.support.device.sdm636;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.handle.FunctionModule;
import com.ralvivan.iot.support.device.handles.HandleSettings;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Preconditions;

import java.io.IOException;
import java.util.Set;

/**
 * Handle for the RF module on this board: power is switched through CountedPin entries, and
 * ownership is tracked through FunctionModule.Uhf so that other functions can see the collision.
 */
final class UhfHandle extends Components.RfModule {
    private static final String TAG = "HandleOfUhf";

    /**
     * The settings bridge hands out the two adapters below, so callers read and write the shared
     * HandleSettings values and never hold their own copy.
     */
    private final RfModuleSettings handleBridge = new RfModuleSettings() {
        @Override
        public RfModuleMode getMode() {
            return uhfPort;
        }

        @Override
        public RfModuleConfig getConfig() {
            return uhfIo;
        }
    };

    /**
     * Every call is forwarded to HandleSettings.rfBuildMode, so any change here is seen by every
     * other holder of that setting.
     */
    private final RfModuleSettings.RfModuleMode uhfPort = new RfModuleSettings.RfModuleMode() {
        @Override
        public RfBuildMode getBuildMode() {
            return HandleSettings.rfBuildMode.get();
        }

        @Override
        public void setBuildMode(RfBuildMode md) throws IOException {
            HandleSettings.rfBuildMode.set(md);
        }

        @Override
        public boolean isEnabled() {
            return HandleSettings.rfBuildMode.isSet();
        }

        @Override
        public Set<RfBuildMode> getBuildModes() {
            return HandleSettings.rfBuildMode.getOptions();
        }
    };
    /**
     * Every call is forwarded to HandleSettings.rfModel; set may throw IOException when the stored
     * value cannot be written.
     */
    private final RfModuleSettings.RfModuleConfig uhfIo = new RfModuleSettings.RfModuleConfig() {
        @Override
        public RfModel getModel() {
            return HandleSettings.rfModel.get();
        }

        @Override
        public void setModel(RfModel mode) throws IOException {
            HandleSettings.rfModel.set(mode);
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

    @Override
    public String getName() {
        return TtyDevice.ttyMSM2_Jecket.getPath();
    }

    @Override
    public synchronized void start() {
        // The LDO and battery rails are shared with the barcode and far-IR handles, so they are
        // counted; the rest are written directly.
        CountedPin.xt_usb_dcdc_2A5_en.powerOn();

        CountedPin.xt_gpio_bb2.powerOn();
        CountedPin.xt_gpio_bb3.powerOn();
        CountedPin.xt_ldo_bb_en.increaseUseCount();
        CountedPin.xt_switch_vbat_1A5_en.increaseUseCount();
    }

    @Override
    public synchronized void stop() {
        // The rails are dropped in nearly the reverse order of start, and the two gpio lines are
        // released last.
        CountedPin.xt_usb_dcdc_2A5_en.powerOff();

        CountedPin.xt_switch_vbat_1A5_en.decreaseUseCount();
        CountedPin.xt_ldo_bb_en.decreaseUseCount();

        CountedPin.xt_gpio_bb2.powerOff();
        CountedPin.xt_gpio_bb3.powerOff();
    }

    @Override
    public synchronized Set<DeviceType> getDeviceTypes() {
        // A second obtain from the same holder is rejected here and is not counted twice;
        // FunctionModule only allows a local count of 0 or 1.
        Preconditions.checkState(!isEnabled(), "uhfHandle want to obtain but had obtained here");
        // The return is empty both on success and when this function is already held, and
        // non-empty only when a powered, incompatible function blocks it.
        Set<DeviceType> conflicts = FunctionModule.Uhf.obtain();
        if (GatedLog.isEnabled()) {
            GatedLog.info(TAG, "uhfHandle:obtainOrCollision:", conflicts);
        }
        return conflicts;
    }

    @Override
    public synchronized void reset() {
        if (GatedLog.isEnabled()) {
            GatedLog.info(TAG, "uhfHandle:relinquish");
        }
        // The check comes after the log line, so a relinquish without a prior obtain still logs
        // before it throws IllegalStateException.
        Preconditions.checkState(isEnabled(), "uhfHandle want to relinquish but not obtained here");

        FunctionModule.Uhf.release();

        if (GatedLog.isEnabled()) {
            GatedLog.info(TAG, "uhfHandle:relinquish:isObtainedHere==true,relinquish");
        }
    }

    @Override
    public synchronized boolean isEnabled() {
        boolean isObtainedHere = FunctionModule.Uhf.isObtained();
        if (GatedLog.isEnabled()) {
            GatedLog.info(TAG, "uhfHandle:isObtainedHere==", isObtainedHere);
        }
        return isObtainedHere;
    }

    @Override
    public RfModuleSettings getSettings() {
        return handleBridge;
    }
}
