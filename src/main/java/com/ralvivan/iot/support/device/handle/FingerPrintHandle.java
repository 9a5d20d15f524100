package com.ralvivan.iot.support.device.handle;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device2.Preconditions;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

/**
 * Fingerprint is unsupported: powerOn always throws, and the port config and settings are null.
 * Claiming still works through the FingerPrint flag.
 */
final class FingerPrintHandle extends ProductManager.Components.LaserIrMeter {
    @Override
    public SerialPort.PortConfig getPortConfig() {
        return null;
    }

    @Override
    public synchronized void powerOn() {
        throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");

    }

    @Override
    public synchronized void powerOff() {

    }

    /**
     * Claiming is allowed even though power-on is not.
     */
    @Override
    public synchronized Set<DeviceType> obtain() {
        Preconditions.checkState(!isObtained(), "FingerPrint want to obtain but had obtained here");
        return FunctionModule.FingerPrint.obtain();
    }

    @Override
    public synchronized void release() {
        Preconditions.checkState(isObtained(), "FingerPrint want to relinquish but not obtained here");
        FunctionModule.FingerPrint.release();
    }

    @Override
    public synchronized boolean isObtained() {
        return FunctionModule.FingerPrint.isObtained();
    }

    @Override
    public ProductManager.Components.LaserIrMeter.LaserIrConfig getSettings() {
        return null;
    }

}
