package com.ralvivan.iot.support.peripheral;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.usb2.UsbControl;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class FingerPrintHandle extends ProductManager.Components.LaserIrMeter {
    FingerPrintHandle() {
    }

    /**
     * ldo_fb_en is reference-counted and shared with the Uhf and Lf handles, so it stays on while
     * any of them still uses it.
     */
    @Override
    public synchronized void powerOn() {
        PowerPin.ldo_fb_en.increaseUse();
        // The USB port is switched to OTG mode while this device is powered and back to device
        // mode in powerOff.
        UsbControl.setOtgMode();
    }

    @Override
    public synchronized void powerOff() {
        PowerPin.ldo_fb_en.decreaseUse();
        UsbControl.setDeviceMode();
    }

    @Override
    public synchronized Set<ProductManager.DeviceType> obtain() {
        return FunctionStatement.FingerPrint.obtain();
    }

    @Override
    public synchronized void release() {
        FunctionStatement.FingerPrint.release();
    }

    @Override
    public synchronized boolean isLocallyHeld() {
        return FunctionStatement.FingerPrint.isLocallyHeld();
    }

    @Override
    public SerialPort.PortConfig getPortConfig() {
        return null;
    }

    @Override
    public LaserIrConfig getLaserIrConfig() {
        return null;
    }
}
