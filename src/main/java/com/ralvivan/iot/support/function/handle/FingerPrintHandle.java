/*
 * Fingerprint handle shaped as a LaserIrMeter: open and close switch only the xt_lf_en pin, and
 * exclusive use goes through the FunctionLock that forDevice returns for FingerPrint. Lock calls
 * log under GatedLog when it is enabled. getPort and getSettings return null, so callers cannot
 * get a port or config from this handle.
 */
package com.ralvivan.iot.support.function.handle;

import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.Components.LaserIrMeter;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class FingerPrintHandle extends LaserIrMeter {

    private static final String TAG = "FunctionHandleOfFingerPrint";

    @Override
    synchronized public void open() {
        // Only this pin is switched; the UART pin modes in the FingerPrint lock are applied only
        // through enableFunction, which this class does not call.
        SysfsPin.xt_lf_en.setPower(true);
    }

    @Override
    synchronized public void close() {
        SysfsPin.xt_lf_en.setPower(false);
    }

    @Override
    synchronized public Set<DeviceType> getDeviceTypes() {
        if (GatedLog.isEnabled())
            GatedLog.debug(TAG, "fingerPrintHandle:obtainOrCollision");
        return FunctionLock.forDevice(DeviceType.FingerPrint).tryObtain();
    }

    @Override
    synchronized public void reset() {
        if (GatedLog.isEnabled())
            GatedLog.debug(TAG, "fingerPrintHandle:relinquish");

        // forDevice maps FingerPrint straight to its constant, so this lookup does not depend on
        // any model setting.
        FunctionLock handle = FunctionLock.forDevice(DeviceType.FingerPrint);
        if (handle.isLocked()) {
            handle.release();
        }
    }

    @Override
    synchronized public boolean isEnabled() {
        if (GatedLog.isEnabled())
            GatedLog.debug(TAG, "fingerPrintHandle:isObtainedHere");
        return FunctionLock.forDevice(DeviceType.FingerPrint).isLocked();
    }

    @Override
    public SerialPort.PortConfig getPort() {
        // Returns null; callers must check before opening a serial port from it.
        return null;
    }

    @Override
    public LaserIrConfig getSettings() {
        return null;
    }

}
