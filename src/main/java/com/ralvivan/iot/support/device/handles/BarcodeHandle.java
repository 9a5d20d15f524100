package com.ralvivan.iot.support.device.handles;

import android.os.SystemClock;

import com.ralvivan.iot.core.config.store.StoredSetting;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.ReaderBase;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Preconditions;

import java.io.IOException;
import java.util.Set;

/**
 * Barcode scanner handle. The power rails use counted pins shared with the far-IR handle; the gpio
 * lines are written directly.
 */
final class BarcodeHandle extends ReaderBase {
    private static final String TAG = "HandleOfBarcodeScanner";

    StoredSetting<ScanModel> serialChannel = HandleSettings.scanModel;
    private boolean powered = false;


    @Override
    public String getDevicePath() {
        return TtyPort.ttyMSM2_Jecket.getPath();
    }

    @Override
    public synchronized void powerOn() {
        PowerPin.xt_ldo_bb_en.increaseUseCount();
        // The bb2 off and bb3 on pair selects this scanner on the shared port, while FarIr drives
        // both lines low.
        PowerPin.xt_gpio_bb2.powerOff();
        PowerPin.xt_gpio_bb3.powerOn();
        PowerPin.xt_switch_vbat_1A5_en.increaseUseCount();
        powered = true;
        // This gives the module 200 ms to start up before the caller opens the port.
        SystemClock.sleep(200);
    }

    @Override
    public synchronized boolean getDeviceTypes() {
        return powered;
    }

    @Override
    public synchronized void reset() {

        // The counted rails drop only when no other user remains; both gpio lines are then driven
        // low.
        PowerPin.xt_switch_vbat_1A5_en.decreaseUseCount();
        PowerPin.xt_ldo_bb_en.decreaseUseCount();
        PowerPin.xt_gpio_bb2.powerOff();
        PowerPin.xt_gpio_bb3.powerOff();
        powered = false;
        if (GatedLog.isEnabled()) GatedLog.verbose(TAG, "barcode power off");
    }

    @Override
    public synchronized void trigOff() {
        Preconditions.checkState(isObtained(), "barcode want to trigOff but not obtained here");

    }

    @Override
    public synchronized void isEnabled() {
        Preconditions.checkState(isObtained(), "barcode want to trigOn but not obtained here");
    }

    @Override
    public synchronized Set<DeviceType> obtain() {
        Preconditions.checkState(!isObtained(), "barcode want to obtain but had obtained here");

        // Obtain, isObtained and relinquish all choose the counter from the current scanner model.
        // Changing the model while the scanner is held makes relinquish look at the other counter
        // and throw.
        switch (ProductManager.getInstance().getReaderBase().getBridge().getConfig().get()) {
            case ZebraSE2100: {
                return FunctionStatus.BarcodeOf2100.obtain();
            }
            default: {
                return FunctionStatus.Barcode.obtain();
            }
        }
    }

    @Override
    public synchronized boolean isObtained() {
        switch (ProductManager.getInstance().getReaderBase().getBridge().getConfig().get()) {
            case ZebraSE2100: {
                return FunctionStatus.BarcodeOf2100.isObtained();
            }
            default: {
                return FunctionStatus.Barcode.isObtained();
            }
        }

    }

    @Override
    public synchronized void relinquish() {
        Preconditions.checkState(isObtained(), "barcode want to relinquish but not obtained here");
        switch (ProductManager.getInstance().getReaderBase().getBridge().getConfig().get()) {
            case ZebraSE2100: {
                FunctionStatus.BarcodeOf2100.relinquish();
                break;
            }
            default: {
                FunctionStatus.Barcode.relinquish();
                break;
            }
        }

    }

    ReaderBase.ReaderSettings.ReaderConfig channelBridge = new ReaderSettings.ReaderConfig() {
        @Override
        public ScanModel get() {
            return serialChannel.get();
        }

        @Override
        public void set(ScanModel mode) throws IOException {
            serialChannel.set(mode);
        }

        @Override
        public boolean isSet() {
            return serialChannel.isSet();
        }

        @Override
        public void reset() {
            serialChannel.reset();
        }

        @Override
        public Set<ScanModel> getOptions() {
            return serialChannel.getOptions();
        }
    };
    ReaderSettings handleBridge = new ReaderSettings() {
        @Override
        public ReaderConfig getConfig() {
            return channelBridge;
        }

        @Override
        public ReaderSetting getSetting() {
            // No reader setting is offered; callers get null.
            return null;
        }
    };


    @Override
    public ReaderSettings getBridge() {
        return handleBridge;
    }

    @Override
    public int getBaudRate() {
        // The baud rate is fixed at 9600 whatever the configured scanner model.
        return 9600;
    }
}
