/*
 * Uhf handle on the ttyHSL0 serial node; start takes a counted use of ldo_fb_en and raises
 * switch_05a_en3 and usb_dcdc_15a_en, and stop reverses all three. Claiming Uhf_Inner is stricter
 * than in the other handles: getDeviceTypes requires that this process does not already hold it,
 * and reset requires that it does, so claim and release must alternate. The methods that change
 * state synchronise on the handle.
 */
package com.ralvivan.iot.support.peripheral;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Preconditions;

import java.util.Set;

final class UhfHandle extends ProductManager.Components.RfModule {

    private final static String TAG = "HandleOfUhf";

    @Override
    public String getName() {
        return TtyDevice.ttyHSL0_Uhf.getPath();
    }

    @Override
    public synchronized void start() {
        PowerPin.ldo_fb_en.increaseUse();
        PowerPin.switch_05a_en3.powerOn();
        PowerPin.usb_dcdc_15a_en.powerOn();
    }

    @Override
    public synchronized void stop() {
        // decreaseUse checks only the process-wide local count of ldo_fb_en, which the fingerprint
        // and Lf handles also add to.
        PowerPin.ldo_fb_en.decreaseUse();
        PowerPin.switch_05a_en3.powerOff();
        PowerPin.usb_dcdc_15a_en.powerOff();
    }

    @Override
    public synchronized Set<ProductManager.DeviceType> getDeviceTypes() {
        // Calling this twice without reset trips the check, whereas FunctionStatement.obtain alone
        // would return an empty set.
        Preconditions.checkState(!isEnabled(), "uhfHandle want to obtain but had obtained here");
        Set<ProductManager.DeviceType> obtain = FunctionStatement.Uhf_Inner.obtain();
        if (GatedLog.isEnabled())
            GatedLog.info(TAG, "uhfHandle:obtainOrCollision:", obtain);
        return obtain;
    }

    @Override
    public synchronized void reset() {
        if (GatedLog.isEnabled())
            GatedLog.info(TAG, "uhfHandle:relinquish");
        // A reset without a held claim trips this check, whereas FunctionStatement.release alone
        // would leave the counter unchanged.
        Preconditions.checkState(isEnabled(), "uhfHandle want to relinquish but not obtained here");
        FunctionStatement.Uhf_Inner.release();
        if (GatedLog.isEnabled())
            GatedLog.info(TAG, "uhfHandle:relinquish:isObtainedHere==true,relinquish");
    }

    @Override
    public synchronized boolean isEnabled() {
        boolean held = FunctionStatement.Uhf_Inner.isLocallyHeld();
        if (GatedLog.isEnabled())
            GatedLog.info(TAG, "uhfHandle:isObtainedHere==", held);
        return held;
    }

    @Override
    public RfModuleSettings getSettings() {
        return null;
    }
}
