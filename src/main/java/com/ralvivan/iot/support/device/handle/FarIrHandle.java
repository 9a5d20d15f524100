/*
 * Gives the FarIr function a serial port on the same device path the barcode and ID-card handles
 * use, with its own power-pin sequence. open and close switch the pins. getDeviceTypes claims
 * FunctionModule.FarIr, reset releases it, and isEnabled reports whether that claim is held in
 * this process. The mode lives in the shared HandleSettings.farIrMode store.
 */
package com.ralvivan.iot.support.device.handle;

import android.os.SystemClock;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.handles.HandleSettings;
import com.ralvivan.iot.support.device.sdm636.TtyDevice;
import com.ralvivan.iot.support.device2.Preconditions;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.SerialPortOpener.TermiosConfigurator.DataBits;
import com.ralvivan.support.util.SerialPortOpener.TermiosConfigurator.Parity;
import com.ralvivan.support.util.SerialPortOpener.TermiosConfigurator.StopBits;

import java.io.IOException;
import java.util.Set;

final class FarIrHandle extends ProductManager.Components.Rs485Port {

    @Override
    public SerialPort.PortConfig getPort() {
        // The parameters go to PortConfig.create as given: 8 data bits, Parity.Event and one stop
        // bit alongside the numeric arguments.
        return SerialPort.PortConfig.create(TtyDevice.ttyMSM2_Jecket.getPath(),
                1200, 386, DataBits.CSize8,
                Parity.Event, StopBits.StopBits1);
    }

    @Override
    public synchronized void open() {
        // Both gpio_bb2 and gpio_bb3 stay low, unlike BarcodeHandle.refresh, which raises
        // gpio_bb3. The 500 ms sleep holds this object's monitor.
        PowerPin.gpio_bb2.disable();
        PowerPin.gpio_bb3.disable();
        PowerPin.bb_ctrl_on.enable();
        PowerPin.switch_vbat.enable();
        SystemClock.sleep(500);
    }

    @Override
    public synchronized void close() {
        // Unlike BarcodeHandle.close, power is cut here without any collision check.
        PowerPin.switch_vbat.disable();
        PowerPin.bb_ctrl_on.disable();
        PowerPin.gpio_bb2.disable();
        PowerPin.gpio_bb3.disable();

    }

    @Override
    public synchronized Set<DeviceType> getDeviceTypes() {
        // Fails the state check if FarIr is already claimed here. Otherwise it returns the
        // conflicting device types, or an empty set when the claim succeeds.
        Preconditions.checkState(!isEnabled(), "FarIr want to obtain but had obtained here");
        return FunctionModule.FarIr.obtain();
    }

    @Override
    public synchronized void reset() {
        Preconditions.checkState(isEnabled(), "FarIr want to relinquish but not obtained here");
        FunctionModule.FarIr.release();
    }

    @Override
    public synchronized boolean isEnabled() {
        return FunctionModule.FarIr.isObtained();
    }

    private final ProductManager.Components.Rs485Port.Rs485Settings portProvider = new Rs485Settings() {
        @Override
        public Rs485Setting getSetting() {
            return portHandler;
        }
    };

    /**
     * Mode calls are delegated to the shared farIrMode setting.
     */
    private final ProductManager.Components.Rs485Port.Rs485Settings.Rs485Setting portHandler = new Rs485Settings.Rs485Setting() {
        @Override
        public ProductManager.Components.Rs485Port.Rs485Mode getMode() {
            return HandleSettings.farIrMode.get();
        }

        @Override
        public void setMode(ProductManager.Components.Rs485Port.Rs485Mode mode) throws IOException {
            HandleSettings.farIrMode.set(mode);
        }

        @Override
        public boolean isValid() {
            return HandleSettings.farIrMode.isSet();
        }
    };



    @Override
    public Rs485Settings getSettings() {
        return portProvider;
    }
}
