package com.ralvivan.iot.support.function.handle;

import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.Peripherals.LaserIrMeter;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

/**
 * The fingerprint function sits on the LaserIrMeter API. It has no port config and no settings,
 * and both getters return null.
 */
final class FingerPrintHandle extends LaserIrMeter {

    private static final String TAG = "FunctionHandleOfFingerPrint";

    @Override
    synchronized public void powerOn() {
        // Power only toggles lf_en. The tty placement is not changed here.
        SysfsPin.xt_lf_en.set(true);
    }

    @Override
    synchronized public void powerOff() {
        SysfsPin.xt_lf_en.set(false);
    }

    @Override
    synchronized public Set<DeviceType> obtainOrCollision() {
        if (GatedLog.isEnabled())
            GatedLog.debug(TAG, "fingerPrintHandle:obtainOrCollision");
        // forDevice always maps FingerPrint to the FingerPrint entry.
        return FunctionLock.forDevice(DeviceType.FingerPrint).tryObtain();
    }

    @Override
    synchronized public void relinquish() {
        if (GatedLog.isEnabled())
            GatedLog.debug(TAG, "fingerPrintHandle:relinquish");

        FunctionLock handle = FunctionLock.forDevice(DeviceType.FingerPrint);
        if (handle.isLocked()) {
            handle.lock();
        }
    }

    @Override
    synchronized public boolean isObtainedHere() {
        if (GatedLog.isEnabled())
            GatedLog.debug(TAG, "fingerPrintHandle:isObtainedHere");
        return FunctionLock.forDevice(DeviceType.FingerPrint).isLocked();
    }

    @Override
    public SerialPort.PortConfig getPortConfig() {
        return null;
    }

    @Override
    public LaserIrConfig getSettings() {
        return null;
    }

}
