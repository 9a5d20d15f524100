/*
 * Drives the far-IR reader as an RS485 port on the same serial node the barcode handle uses. open
 * and close switch the shared rails through CountedPin with both gpio lines low. getDeviceTypes,
 * reset and isEnabled claim and free FunctionModule.FarIr. The settings bridges forward the port
 * mode to HandleSettings.farIrMode.
 */
package com.ralvivan.iot.support.device.handles;

import android.os.SystemClock;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.handle.FunctionModule;
import com.ralvivan.iot.support.device.sdm636.CountedPin;
import com.ralvivan.iot.support.device.sdm636.TtyDevice;
import com.ralvivan.iot.support.device2.Preconditions;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.SerialPortOpener.TermiosConfigurator;

import java.io.IOException;
import java.util.Set;

public final class FarIrHandle extends Components.Rs485Port {

    /**
     * getSetting reads handleBridge only when called, so declaring that field below works; a call
     * made while the object is still being built would return null.
     */
    private final Components.Rs485Port.Rs485Settings channelBridge = new Components.Rs485Port.Rs485Settings() {
        @Override
        public Rs485Setting getSetting() {
            return handleBridge;
        }
    };

    private final Components.Rs485Port.Rs485Settings.Rs485Setting handleBridge = new Components.Rs485Port.Rs485Settings.Rs485Setting() {
        @Override
        public Rs485Mode getMode() {
            return HandleSettings.farIrMode.get();
        }

        @Override
        public void setMode(Rs485Mode mode) throws IOException {
            HandleSettings.farIrMode.set(mode);
        }

        @Override
        public boolean isValid() {
            return HandleSettings.farIrMode.isSet();
        }
    };


    @Override
    public SerialPort.PortConfig getPort() {
        // The port opens at 1200 baud with 8 data bits, the Event parity option and one stop bit;
        // the 386 argument is passed through as it stands.
        return SerialPort.PortConfig.create(TtyDevice.ttyMSM2_Jecket.getPath(), 1200, 386,
                TermiosConfigurator.DataBits.CSize8, TermiosConfigurator.Parity.Event, TermiosConfigurator.StopBits.StopBits1);
    }


    @Override
    public synchronized void open() {
        CountedPin.xt_ldo_bb_en.increaseUseCount();
        // Unlike the barcode handle, bb3 stays low here, so both gpio lines are off while the
        // far-IR reader is powered.
        CountedPin.xt_gpio_bb2.powerOff();
        CountedPin.xt_gpio_bb3.powerOff();
        CountedPin.xt_switch_vbat_1A5_en.increaseUseCount();
        // Waits 500 ms after powering up before returning.
        SystemClock.sleep(500);
    }

    @Override
    public synchronized void close() {
        CountedPin.xt_switch_vbat_1A5_en.decreaseUseCount();
        CountedPin.xt_ldo_bb_en.decreaseUseCount();
        CountedPin.xt_gpio_bb2.powerOff();
        CountedPin.xt_gpio_bb3.powerOff();
    }

    @Override
    public synchronized Set<DeviceType> getDeviceTypes() {
        // A second obtain by the holder fails this check rather than being counted twice.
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


    @Override
    public Components.Rs485Port.Rs485Settings getSettings() {
        return channelBridge;
    }
}
