package com.ralvivan.iot.support.device.sdm636;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Preconditions;

import java.io.IOException;
import java.util.Set;

/**
 * Handle for the RF module on this board: power is switched through CountedPin entries, and
 * ownership is tracked through FunctionState.Uhf so that other functions can see the collision.
 */
final class UhfHandle extends Components.RfModule {
    private static final String TAG = "HandleOfUhf";

    /**
     * The settings bridge hands out the two adapters below, so callers read and write the shared
     * Sdm636Settings values and never hold their own copy.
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
     * Every call is forwarded to Sdm636Settings.rfBuildMode, so any change here is seen by every
     * other holder of that setting.
     */
    private final RfModuleSettings.RfModuleMode uhfPort = new RfModuleSettings.RfModuleMode() {
        @Override
        public RfBuildMode get() {
            return Sdm636Settings.rfBuildMode.get();
        }

        @Override
        public void set(RfBuildMode md) throws IOException {
            Sdm636Settings.rfBuildMode.set(md);
        }

        @Override
        public boolean isSet() {
            return Sdm636Settings.rfBuildMode.isSet();
        }

        @Override
        public Set<RfBuildMode> getOptions() {
            return Sdm636Settings.rfBuildMode.getOptions();
        }
    };
    /**
     * Every call is forwarded to Sdm636Settings.rfModel; set may throw IOException when the stored
     * value cannot be written.
     */
    private final RfModuleSettings.RfModuleConfig uhfIo = new RfModuleSettings.RfModuleConfig() {
        @Override
        public RfModel get() {
            return Sdm636Settings.rfModel.get();
        }

        @Override
        public void set(RfModel mode) throws IOException {
            Sdm636Settings.rfModel.set(mode);
        }

        @Override
        public boolean isSet() {
            return Sdm636Settings.rfModel.isSet();
        }

        @Override
        public Set<RfModel> getOptions() {
            return Sdm636Settings.rfModel.getOptions();
        }
    };

    @Override
    public String getDevicePath() {
        return TtyDevice.ttyMSM2_Jecket.getPath();
    }

    @Override
    public synchronized void powerOn() {
        // Every CountedPin entry is built without a counter, so these calls write the pin directly
        // with no reference counting; another user of the same pin is switched off by powerOff
        // below.
        CountedPin.xt_usb_dcdc_2A5_en.powerOn();

        CountedPin.xt_gpio_bb2.powerOn();
        CountedPin.xt_gpio_bb3.powerOn();
        CountedPin.xt_ldo_bb_en.powerOn();
        CountedPin.xt_switch_vbat_1A5_en.powerOn();
    }

    @Override
    public synchronized void powerOff() {
        // The rails are dropped in nearly the reverse order of powerOn, and the two gpio lines are
        // released last.
        CountedPin.xt_usb_dcdc_2A5_en.powerOff();

        CountedPin.xt_switch_vbat_1A5_en.powerOff();
        CountedPin.xt_ldo_bb_en.powerOff();

        CountedPin.xt_gpio_bb2.powerOff();
        CountedPin.xt_gpio_bb3.powerOff();
    }

    @Override
    public synchronized Set<DeviceType> obtain() {
        // A second obtain from the same holder is rejected here and is not counted twice;
        // FunctionState only allows a local count of 0 or 1.
        Preconditions.checkState(!isObtained(), "uhfHandle want to obtain but had obtained here");
        // The return is empty both on success and when this function is already held, and
        // non-empty only when a powered, incompatible function blocks it.
        Set<DeviceType> conflicts = FunctionState.Uhf.obtain();
        if (GatedLog.isEnabled()) {
            GatedLog.info(TAG, "uhfHandle:obtainOrCollision:", conflicts);
        }
        return conflicts;
    }

    @Override
    public synchronized void relinquish() {
        if (GatedLog.isEnabled()) {
            GatedLog.info(TAG, "uhfHandle:relinquish");
        }
        // The check comes after the log line, so a relinquish without a prior obtain still logs
        // before it throws IllegalStateException.
        Preconditions.checkState(isObtained(), "uhfHandle want to relinquish but not obtained here");

        FunctionState.Uhf.relinquish();

        if (GatedLog.isEnabled()) {
            GatedLog.info(TAG, "uhfHandle:relinquish:isObtainedHere==true,relinquish");
        }
    }

    @Override
    public synchronized boolean isObtained() {
        boolean isObtainedHere = FunctionState.Uhf.isObtained();
        if (GatedLog.isEnabled()) {
            GatedLog.info(TAG, "uhfHandle:isObtainedHere==", isObtainedHere);
        }
        return isObtainedHere;
    }

    @Override
    public RfModuleSettings getBridge() {
        return handleBridge;
    }
}
