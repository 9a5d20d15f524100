package com.ralvivan.iot.support.device.handles;

import android.os.SystemClock;

import com.ralvivan.iot.support.device.ProductManager.Components;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device2.Preconditions;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.TermiosConfigurator;

import java.io.IOException;
import java.util.Set;

/**
 * Far-infrared handle on the same serial node as the barcode scanner. Power uses the same counted
 * rails with both gpio lines low, which is how it is kept apart from the scanner.
 */
final class FarIrHandle extends Components.Rs485Port {

    private final Components.Rs485Port.Rs485Settings channelBridge = new Components.Rs485Port.Rs485Settings() {
        @Override
        public Rs485Setting getSetting() {
            return handleBridge;
        }
    };

    private final Components.Rs485Port.Rs485Settings.Rs485Setting handleBridge = new Components.Rs485Port.Rs485Settings.Rs485Setting() {
        @Override
        public Rs485Mode get() {
            return HandleSettings.farIrMode.get();
        }

        @Override
        public void set(Rs485Mode mode) throws IOException {
            HandleSettings.farIrMode.set(mode);
        }

        @Override
        public boolean isSet() {
            return HandleSettings.farIrMode.isSet();
        }
    };


    @Override
    public SerialPort.PortConfig getSerialConfig() {
        // 1200 baud, 8 data bits, even parity and 1 stop bit on ttyMSM2.
        return SerialPort.PortConfig.create(TtyPort.ttyMSM2_Jecket.getPath(), 1200, 386,
                TermiosConfigurator.DataBits.CSize8, TermiosConfigurator.Parity.Event, TermiosConfigurator.StopBits.StopBits1);
    }


    @Override
    public synchronized void powerOn() {
        PowerPin.xt_ldo_bb_en.increaseUseCount();
        PowerPin.xt_gpio_bb2.powerOff();
        PowerPin.xt_gpio_bb3.powerOff();
        PowerPin.xt_switch_vbat_1A5_en.increaseUseCount();
        // This waits 500 ms after power-up before the port is used.
        SystemClock.sleep(500);
    }

    @Override
    public synchronized void powerOff() {
        // The counted rails are released first; each one turns off only when its global count
        // reaches 0.
        PowerPin.xt_switch_vbat_1A5_en.decreaseUseCount();
        PowerPin.xt_ldo_bb_en.decreaseUseCount();
        PowerPin.xt_gpio_bb2.powerOff();
        PowerPin.xt_gpio_bb3.powerOff();
    }

    @Override
    public synchronized Set<DeviceType> obtain() {
        Preconditions.checkState(!isObtained(), "FarIr want to obtain but had obtained here");
        // FunctionStatus.fromFunction has no FarIr case, so this path does not go through
        // DeviceType lookup.
        return FunctionStatus.FarIr.obtain();

    }

    @Override
    public synchronized void relinquish() {
        Preconditions.checkState(isObtained(), "FarIr want to relinquish but not obtained here");
        FunctionStatus.FarIr.relinquish();
    }


    @Override
    public synchronized boolean isObtained() {
        return FunctionStatus.FarIr.isObtained();
    }


    @Override
    public Components.Rs485Port.Rs485Settings getBridge() {
        return channelBridge;
    }
}
