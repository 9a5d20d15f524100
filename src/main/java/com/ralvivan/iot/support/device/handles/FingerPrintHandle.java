package com.ralvivan.iot.support.device.handles;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device2.Preconditions;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

/**
 * Fingerprint handle placed on the laser/IR meter interface. It has only ownership tracking: the
 * serial config and the bridge are null, and triggering throws.
 */
final class FingerPrintHandle extends Components.LaserIrMeter {


    @Override
    public synchronized void triggerUnsupported() {
        throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");
    }

    /**
     * There is nothing to release; ownership is dropped only through relinquish.
     */
    @Override
    public synchronized void release() {
    }

    @Override
    public SerialPort.PortConfig getSerialConfig() {
        return null;
    }

    @Override
    public Components.LaserIrMeter.LaserIrConfig getBridge() {
        return null;
    }

    @Override
    public synchronized Set<DeviceType> obtain() {
        Preconditions.checkState(!isObtained(), "FingerPrint want to obtain but had obtained here");
        return FunctionStatus.FingerPrint.obtain();
    }

    @Override
    public synchronized void relinquish() {
        Preconditions.checkState(isObtained(), "FingerPrint want to relinquish but not obtained here");
        FunctionStatus.FingerPrint.relinquish();
    }


    @Override
    public synchronized boolean isObtained() {
        return FunctionStatus.FingerPrint.isObtained();
    }


}
