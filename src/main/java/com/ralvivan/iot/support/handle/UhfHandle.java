/*
 * Powers the UHF module in setModel by taking a counted share of ldo_fb_en and directly enabling
 * switch_05a_en3 and usb_dcdc_15a_en. release undoes the same three pins in the same order. Its
 * serial port is the UHF tty path.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.support.device.ProductManager;

import java.util.Set;

final class UhfHandle extends ProductManager.Components.GunModule {
    private final static String TAG = "HandleOfUhf";

    @Override
    public String getPortName() {
        return TtyPort.ttyHSL0_Uhf.getPath();
    }

    @Override
    public void setModel(GunModel gunModel) {
        OuterPin.ldo_fb_en.powerOnIfNeeded();
        OuterPin.switch_05a_en3.enableOutput();
        OuterPin.usb_dcdc_15a_en.enableOutput();
    }

    @Override
    public void release() {
        OuterPin.ldo_fb_en.powerOffIfNeeded();
        OuterPin.switch_05a_en3.disableOutput();
        OuterPin.usb_dcdc_15a_en.disableOutput();
    }

    @Override
    public GunSettings getSettings() {
        return null;
    }

    @Override
    public Set<ProductManager.DeviceType> getDeviceTypes() {
        return null;
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
