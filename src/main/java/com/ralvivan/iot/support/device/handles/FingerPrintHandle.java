/*
 * Fingerprint handle that can take and give back FingerPrint function ownership but powers
 * nothing. open always throws and close does nothing. getPort and getSettings return null.
 */
package com.ralvivan.iot.support.device.handles;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.handle.FunctionModule;
import com.ralvivan.iot.support.device2.Preconditions;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

public final class FingerPrintHandle extends Components.LaserIrMeter {


    @Override
    public synchronized void open() {
        // Thrown on every call, so a caller must not expect the device to be opened through this
        // handle.
        throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");
    }

    /**
     * There is nothing to close; ownership is dropped only through reset.
     */
    @Override
    public synchronized void close() {
    }

    @Override
    public SerialPort.PortConfig getPort() {
        return null;
    }

    @Override
    public Components.LaserIrMeter.LaserIrConfig getSettings() {
        return null;
    }

    @Override
    public synchronized Set<DeviceType> getDeviceTypes() {
        // Obtaining while already held fails here; the set from FunctionModule.FingerPrint.obtain
        // is passed straight back.
        Preconditions.checkState(!isEnabled(), "FingerPrint want to obtain but had obtained here");
        return FunctionModule.FingerPrint.obtain();
    }

    @Override
    public synchronized void reset() {
        Preconditions.checkState(isEnabled(), "FingerPrint want to relinquish but not obtained here");
        FunctionModule.FingerPrint.release();
    }


    @Override
    public synchronized boolean isEnabled() {
        return FunctionModule.FingerPrint.isObtained();
    }


}
