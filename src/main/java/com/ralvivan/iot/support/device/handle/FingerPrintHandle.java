/*
 * Fills a LaserIrMeter component slot with a handle whose only working part is the
 * FunctionModule.FingerPrint claim.
 */
package com.ralvivan.iot.support.device.handle;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device2.Preconditions;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

/**
 * Fingerprint is unsupported: open always throws, and the port config and settings are null.
 * Claiming still works through the FingerPrint flag.
 */
final class FingerPrintHandle extends ProductManager.Components.LaserIrMeter {
    @Override
    public SerialPort.PortConfig getPort() {
        return null;
    }

    @Override
    public synchronized void open() {
        throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");

    }

    /**
     * There is nothing to undo, since open never powers anything.
     */
    @Override
    public synchronized void close() {

    }

    /**
     * Claiming is allowed even though opening is not.
     */
    @Override
    public synchronized Set<DeviceType> getDeviceTypes() {
        // A second claim from this process fails the state check; a refused claim returns the
        // conflicting device types.
        Preconditions.checkState(!isEnabled(), "FingerPrint want to obtain but had obtained here");
        return FunctionModule.FingerPrint.obtain();
    }

    @Override
    public synchronized void reset() {
        // Releasing when nothing is held here fails the state check instead of being ignored.
        Preconditions.checkState(isEnabled(), "FingerPrint want to relinquish but not obtained here");
        FunctionModule.FingerPrint.release();
    }

    @Override
    public synchronized boolean isEnabled() {
        // True only while this process holds the FingerPrint claim.
        return FunctionModule.FingerPrint.isObtained();
    }

    @Override
    public ProductManager.Components.LaserIrMeter.LaserIrConfig getSettings() {
        return null;
    }

}
