/*
 * Fingerprint handle that shares the counted ldo_fb_en power pin and switches USB between OTG and
 * device mode. open takes one use of the pin and enters OTG mode; close drops one use and returns
 * to device mode, so each open needs one matching close or the pin's count stays raised. Claiming,
 * checking and releasing the FingerPrint function go through FunctionStatement.
 */
package com.ralvivan.iot.support.peripheral;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.usb2.UsbControl;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class FingerPrintHandle extends ProductManager.Components.LaserIrMeter {
    FingerPrintHandle() {
    }

    @Override
    public synchronized void open() {
        // Counted rather than raised directly because the Lf and Uhf handles also use this pin; it
        // is switched on only when the global count becomes one.
        PowerPin.ldo_fb_en.increaseUse();
        // The USB port is switched to OTG mode while this device is powered and back to device
        // mode in close.
        UsbControl.setOtgMode();
    }

    @Override
    public synchronized void close() {
        // decreaseUse checks the process-wide local count of the pin, which the Lf and Uhf handles
        // also add to.
        PowerPin.ldo_fb_en.decreaseUse();
        UsbControl.setDeviceMode();
    }

    @Override
    public synchronized Set<ProductManager.DeviceType> getDeviceTypes() {
        return FunctionStatement.FingerPrint.obtain();
    }

    @Override
    public synchronized void reset() {
        FunctionStatement.FingerPrint.release();
    }

    @Override
    public synchronized boolean isEnabled() {
        return FunctionStatement.FingerPrint.isLocallyHeld();
    }

    @Override
    public SerialPort.PortConfig getPort() {
        return null;
    }

    @Override
    public LaserIrConfig getSettings() {
        return null;
    }
}
