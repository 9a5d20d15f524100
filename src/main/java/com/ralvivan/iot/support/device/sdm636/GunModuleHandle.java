package com.ralvivan.iot.support.device.sdm636;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.handle.FunctionModule;
import com.ralvivan.iot.support.device2.Preconditions;

import java.util.Set;

/**
 * The LF (RFID) gun module on its own port, ttyXRM0: powered through rfid_on, then enabled through
 * its controller's enable node; claimed through FunctionModule.Lf. It has no settings here.
 */
final class GunModuleHandle extends Components.GunModule {

    @Override
    public String getPortName() {
        return TtyDevice.ttyXRM0_Rfid.getPath();
    }

    @Override
    public synchronized void setModel(GunModel aModel) {
        CountedPin.rfid_on.powerOn();
        CountedPin.rfid_on_enable.powerOn();
    }

    @Override
    public synchronized void release() {
        CountedPin.rfid_on_enable.powerOff();
        CountedPin.rfid_on.powerOff();
    }

    @Override
    public GunSettings getSettings() {
        return null;
    }

    @Override
    public synchronized Set<DeviceType> getDeviceTypes() {
        Preconditions.checkState(!isEnabled(), "Lf want to obtain but had obtained here");
        return FunctionModule.Lf.obtain();
    }

    @Override
    public synchronized void reset() {
        Preconditions.checkState(isEnabled(), "Lf want to relinquish but not obtained here");
        FunctionModule.Lf.release();
    }

    @Override
    public synchronized boolean isEnabled() {
        return FunctionModule.Lf.isObtained();
    }
}
