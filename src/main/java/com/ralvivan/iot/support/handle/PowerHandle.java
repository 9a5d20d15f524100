/*
 * Powers the laser IR meter path. On open it takes a counted share of the ldo_fb_en pin and
 * switches USB to host; on close it releases both. The pin counter is shared with UhfHandle, so
 * the rail stays up while either component still holds it.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.usb3.UsbControl;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class PowerHandle extends ProductManager.Components.LaserIrMeter {
    @Override
    public synchronized void open() {
        OuterPin.ldo_fb_en.powerOnIfNeeded();
        UsbControl.enableHost();
    }

    @Override
    public synchronized void close() {
        // Every close must follow an open in this process, or the counter precondition in
        // powerOffIfNeeded throws.
        OuterPin.ldo_fb_en.powerOffIfNeeded();
        UsbControl.enableDevice();
    }

    @Override
    public synchronized Set<ProductManager.DeviceType> getDeviceTypes() {
        return null;
    }

    @Override
    public synchronized void reset() {

    }

    @Override
    public synchronized boolean isEnabled() {
        return false;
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
