/*
 * Powers and claims the barcode scanner on the shared serial node. refresh and close switch the
 * rails, counting the two shared ones through CountedPin, and keep a local powered flag that
 * isAvailable reports. Ownership goes through getSupportedTypes, isReady and release. These pick
 * FunctionModule.BarcodeOf2100 for the ZebraSE2100 model and FunctionModule.Barcode otherwise. The
 * model is recorded when the module is obtained, so release frees the same module. The settings
 * bridges forward the scanner model to HandleSettings.scanModel.
 */
package com.ralvivan.iot.support.device.handles;

import android.os.SystemClock;

import com.ralvivan.iot.core.config.store.StoredSetting;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.ReaderBase;
import com.ralvivan.iot.support.device.handle.FunctionModule;
import com.ralvivan.iot.support.device.sdm636.CountedPin;
import com.ralvivan.iot.support.device.sdm636.TtyDevice;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Preconditions;

import java.io.IOException;
import java.util.Set;

public final class BarcodeHandle extends ReaderBase {
    private static final String TAG = "HandleOfBarcodeScanner";

    /**
     * Holds a reference to the shared HandleSettings.scanModel entry; channelBridge reads and
     * writes the model through it.
     */
    StoredSetting<ScanModel> serialChannel = HandleSettings.scanModel;
    /**
     * Only refresh and close on this instance change it, so it does not reflect rails powered by
     * other handles.
     */
    private boolean powered = false;
    private ScanModel obtainedModel = null;

    /**
     * While a module is held, returns the model recorded by getSupportedTypes. Otherwise it reads
     * the currently configured model, so isReady checks whichever module that model selects.
     */
    private ScanModel activeModel() {
        return obtainedModel != null ? obtainedModel
                : ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel();
    }


    @Override
    public String getName() {
        return TtyDevice.ttyMSM2_Jecket.getPath();
    }

    @Override
    public synchronized void refresh() {
        // Each refresh adds one use to both counted rails, so every refresh must be matched by one
        // close or the rails stay up for other users.
        CountedPin.xt_ldo_bb_en.increaseUseCount();
        CountedPin.xt_gpio_bb2.powerOff();
        CountedPin.xt_gpio_bb3.powerOn();
        CountedPin.xt_switch_vbat_1A5_en.increaseUseCount();
        powered = true;
        // Blocks for 200 ms after switching the rails on, before returning.
        SystemClock.sleep(200);
    }

    @Override
    public synchronized boolean isAvailable() {
        return powered;
    }

    @Override
    public synchronized void close() {

        CountedPin.xt_switch_vbat_1A5_en.decreaseUseCount();
        CountedPin.xt_ldo_bb_en.decreaseUseCount();
        CountedPin.xt_gpio_bb2.powerOff();
        CountedPin.xt_gpio_bb3.powerOff();
        powered = false;
        if (GatedLog.isEnabled()) GatedLog.verbose(TAG, "barcode power off");
    }

    @Override
    public synchronized void stop() {
        // stop only checks ownership; it fails unless isReady holds.
        Preconditions.checkState(isReady(), "barcode want to trigOff but not obtained here");

    }

    @Override
    public synchronized void start() {
        // start only checks ownership; it fails unless isReady holds.
        Preconditions.checkState(isReady(), "barcode want to trigOn but not obtained here");
    }

    @Override
    public synchronized Set<DeviceType> getSupportedTypes() {
        Preconditions.checkState(!isReady(), "barcode want to obtain but had obtained here");

        // getSupportedTypes records the scanner model it obtains for; isReady and release use that
        // model while the scanner is held, so a later model change does not switch counters.
        obtainedModel = ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel();
        // Example: with ZebraSE2100 configured, BarcodeOf2100 is obtained; any other model obtains
        // Barcode.
        switch (obtainedModel) {
            case ZebraSE2100: {
                return FunctionModule.BarcodeOf2100.obtain();
            }
            default: {
                return FunctionModule.Barcode.obtain();
            }
        }
    }

    @Override
    public synchronized boolean isReady() {
        switch (activeModel()) {
            case ZebraSE2100: {
                return FunctionModule.BarcodeOf2100.isObtained();
            }
            default: {
                return FunctionModule.Barcode.isObtained();
            }
        }

    }

    @Override
    public synchronized void release() {
        Preconditions.checkState(isReady(), "barcode want to relinquish but not obtained here");
        switch (activeModel()) {
            case ZebraSE2100: {
                FunctionModule.BarcodeOf2100.release();
                break;
            }
            default: {
                FunctionModule.Barcode.release();
                break;
            }
        }
        // Cleared so activeModel falls back to the configured model once the module is no longer
        // held.
        obtainedModel = null;

    }

    /**
     * Adapter that turns ReaderConfig calls into calls on serialChannel; apply resets the stored
     * model rather than committing it.
     */
    ReaderBase.ReaderSettings.ReaderConfig channelBridge = new ReaderSettings.ReaderConfig() {
        @Override
        public ScanModel getModel() {
            return serialChannel.get();
        }

        @Override
        public void setModel(ScanModel mode) throws IOException {
            serialChannel.set(mode);
        }

        @Override
        public boolean isValid() {
            return serialChannel.isSet();
        }

        @Override
        public void apply() {
            serialChannel.reset();
        }

        @Override
        public Set<ScanModel> getModels() {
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
            // This handle has no separate reader setting, so callers get null.
            return null;
        }
    };


    @Override
    public ReaderSettings getSettings() {
        return handleBridge;
    }

    @Override
    public int getId() {
        return 9600;
    }
}
