/*
 * Powers the Idcard function through bb_ctrl_on, bb_5v_on and switch_vbat on the same serial
 * device path as the other handles, and claims FunctionModule.Idcard for it. getDeviceTypes claims
 * and logs the result, reset releases the claim, and isEnabled reports whether the claim is held
 * in this process.
 */
package com.ralvivan.iot.support.device.handle;

import android.os.SystemClock;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.sdm636.TtyDevice;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Preconditions;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class IdcardHandle extends ProductManager.Components.BarcodeReader {
    @Override
    public SerialPort.PortConfig getPort() {
        // Only the numeric arguments are given; data bits, parity and stop bits are passed to
        // PortConfig.create as null.
        return SerialPort.PortConfig.create(TtyDevice.ttyMSM2_Jecket.getPath(),
                115200, 386, null, null, null);
    }

    private static final String TAG = "HandleOfIdcard";

    @Override
    public synchronized void open() {
        // Unlike the barcode and FarIr handles, gpio_bb2 and gpio_bb3 are left untouched and
        // bb_5v_on is raised. The 100 ms sleep holds this object's monitor.
        PowerPin.bb_ctrl_on.enable();
        PowerPin.bb_5v_on.enable();
        PowerPin.switch_vbat.enable();
        SystemClock.sleep(100);
    }

    @Override
    public synchronized void close() {
        PowerPin.bb_5v_on.disable();
        PowerPin.switch_vbat.disable();
        PowerPin.bb_ctrl_on.disable();
    }

    @Override
    public synchronized Set<DeviceType> getDeviceTypes() {
        Preconditions.checkState(!isEnabled(), "HandleOfIdcard want to obtain but had obtained here");
        Set<DeviceType> deviceTypes = FunctionModule.Idcard.obtain();
        if (GatedLog.isEnabled())
            GatedLog.info(TAG, "HandleOfIdcard:obtainOrCollision:", deviceTypes);
        return deviceTypes;
    }

    @Override
    public synchronized void reset() {
        Preconditions.checkState(isEnabled(), "HandleOfIdcard want to relinquish but not obtained here");
        // forDeviceType returns FunctionModule.Idcard for this type, the same module
        // getDeviceTypes claimed.
        FunctionModule module = FunctionModule.forDeviceType(DeviceType.Idcard);
        if (module.isObtained()) {
            module.release();
        }
    }

    @Override
    public synchronized boolean isEnabled() {
        return FunctionModule.Idcard.isObtained();
    }
}
