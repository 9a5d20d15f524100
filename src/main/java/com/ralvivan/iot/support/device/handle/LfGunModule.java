/*
 * Ties an LF gun module's claim state to FunctionModule.Lf: getDeviceTypes takes the claim, reset
 * gives it back and isEnabled reports it, while subclasses supply the port and the power.
 */
package com.ralvivan.iot.support.device.handle;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device2.Preconditions;

import java.util.Set;

/**
 * An LF gun module, claimed through FunctionModule.Lf; it has no settings here. Each product gives
 * its port and power.
 */
public abstract class LfGunModule extends Components.GunModule {

    @Override
    public GunSettings getSettings() {
        return null;
    }

    @Override
    public synchronized Set<DeviceType> getDeviceTypes() {
        // A second claim from this same object fails here, before FunctionModule is reached.
        Preconditions.checkState(!isEnabled(), "Lf want to obtain but had obtained here");
        return FunctionModule.Lf.obtain();
    }

    @Override
    public synchronized void reset() {
        // Releasing when no claim is held fails before FunctionModule is touched.
        Preconditions.checkState(isEnabled(), "Lf want to relinquish but not obtained here");
        FunctionModule.Lf.release();
    }

    @Override
    public synchronized boolean isEnabled() {
        return FunctionModule.Lf.isObtained();
    }
}
