/*
 * Lf handle that powers the same three pins as the Uhf handle: setModel takes a counted use of
 * ldo_fb_en and raises switch_05a_en3 and usb_dcdc_15a_en, and release undoes all three. Its port
 * name is the ttyHSL0 path that UhfHandle also returns. Function ownership is claimed, checked and
 * released through FunctionStatement.Lf.
 */
package com.ralvivan.iot.support.peripheral;

import com.ralvivan.iot.support.device.ProductManager;

import java.util.Set;

final class LfHandle extends ProductManager.Components.GunModule {

    private final static String TAG = "HandleOfUhf";

    @Override
    public String getPortName() {
        return TtyDevice.ttyHSL0_Uhf.getPath();
    }

    @Override
    public void setModel(GunModel model) {
        {
            // Each call adds one use to ldo_fb_en, so calls must be matched one-to-one with
            // release.
            PowerPin.ldo_fb_en.increaseUse();
            PowerPin.switch_05a_en3.powerOn();
            PowerPin.usb_dcdc_15a_en.powerOn();
        }
    }

    @Override
    public void release() {
        {
            PowerPin.ldo_fb_en.decreaseUse();

            // These two pins have no counter, so they drop at once; only ldo_fb_en stays on while
            // other uses remain.
            PowerPin.switch_05a_en3.powerOff();
            PowerPin.usb_dcdc_15a_en.powerOff();
        }
    }

    @Override
    public Set<ProductManager.DeviceType> getDeviceTypes() {
        return FunctionStatement.Lf.obtain();
    }

    @Override
    public void reset() {
        FunctionStatement.Lf.release();
    }

    @Override
    public boolean isEnabled() {
        return FunctionStatement.Lf.isLocallyHeld();
    }

    @Override
    public GunSettings getSettings() {
        return null;
    }
}
