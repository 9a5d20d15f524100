/*
 * Drives a barcode scanner that names the same serial device path as FarIrHandle and IdcardHandle.
 * refresh switches the power pins on and records a powered flag. close clears the flag and
 * switches the pins off unless a conflicting module is held. Claims go through FunctionModule,
 * picking BarcodeOf2100 or Barcode from the stored scanner model, so getSupportedTypes, isReady
 * and release must see the same model between claim and release. start and stop only assert that
 * the claim is held here.
 */
package com.ralvivan.iot.support.device.handle;

import android.os.SystemClock;

import com.ralvivan.iot.core.config.store.StoredSetting;
import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.handles.HandleSettings;
import com.ralvivan.iot.support.device.sdm636.TtyDevice;
import com.ralvivan.iot.support.device2.GatedLog;
import com.ralvivan.iot.support.device2.Preconditions;

import java.io.IOException;
import java.util.Set;

final class BarcodeHandle extends ProductManager.ReaderBase {
    private static final String TAG = "HandleOfBarcodeScanner";

    @Override
    public ReaderSettings getSettings() {
        return barcodeProvider;
    }


    @Override
    public String getName() {
        return TtyDevice.ttyMSM2_Jecket.getPath();
    }

    @Override
    public synchronized void refresh() {
        // gpio_bb2 stays low and gpio_bb3 is raised, where FarIrHandle.open keeps both low. The
        // 200 ms sleep holds this object's monitor, so other synchronized calls on it wait for the
        // settle delay.
        PowerPin.gpio_bb2.disable();
        PowerPin.gpio_bb3.enable();
        PowerPin.bb_ctrl_on.enable();
        PowerPin.switch_vbat.enable();
        powered = true;
        SystemClock.sleep(200);
    }

    @Override
    public int getId() {
        return 9600;
    }

    @Override
    public synchronized boolean isAvailable() {

        return powered;
    }

    /**
     * Reflects only the last refresh or close on this object; the pins are never read back.
     */
    private boolean powered = false;

    @Override
    public synchronized void close() {
        // The check is always made for Barcode, even when the stored model selects BarcodeOf2100.
        // findCollisions returns an empty set whenever Barcode is claimed in this process, and
        // then the pins are switched off. Otherwise any clashing module held by some process keeps
        // the power on, and only the flag is cleared.
        Set<FunctionModule> functionModules = FunctionModule.findCollisions(FunctionModule.Barcode);
        if (GatedLog.isEnabled())
            GatedLog.verbose(TAG, "冲突的功能模块个数-->" + functionModules.size());
        powered = false;
        if (GatedLog.isEnabled())
            GatedLog.verbose(TAG, "barcode power off");
        if ((functionModules != null) && (functionModules.size() > 0)) return;
        PowerPin.switch_vbat.disable();
        PowerPin.bb_ctrl_on.disable();
        PowerPin.gpio_bb2.disable();
        PowerPin.gpio_bb3.disable();
    }

    @Override
    public synchronized void stop() {
        Preconditions.checkState(isReady(), "barcode want to trigOff but not obtained here");
    }

    @Override
    public synchronized void start() {
        Preconditions.checkState(isReady(), "barcode want to trigOn but not obtained here");
    }

    @Override
    public synchronized Set<DeviceType> getSupportedTypes() {
        // A refused claim returns the conflicting holders' device types; a successful claim
        // returns an empty set.
        Preconditions.checkState(!isReady(), "barcode want to obtain but had obtained here");
        switch (ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel()) {
            case ZebraSE2100:
                return FunctionModule.BarcodeOf2100.obtain();
            default:
                return FunctionModule.Barcode.obtain();
        }

    }

    @Override
    public synchronized boolean isReady() {
         switch (ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel()) {
            case ZebraSE2100:
                return FunctionModule.BarcodeOf2100.isObtained();
            default:
                return FunctionModule.Barcode.isObtained  ();
        }
    }

    @Override
    public synchronized void release() {
        Preconditions.checkState(isReady(), "barcode want to relinquish but not obtained here");
         switch (ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel()) {
               case ZebraSE2100:
                         FunctionModule.BarcodeOf2100.release();
                break;
            default:
                FunctionModule.Barcode.release();
                break;
        }

    }

    StoredSetting<ScanModel> port = HandleSettings.scanModel;

    /**
     * getConfig reads lockWrapper when it is called, so declaring that field later does not matter
     * at construction.
     */
    ReaderSettings barcodeProvider=new ReaderSettings() {
        @Override
        public ReaderConfig getConfig() {
            return lockWrapper;
        }

        @Override
        public ReaderSetting getSetting() {
            // There is no per-reader setting object; callers get null.
            return null;
        }
    };

    ReaderSettings.ReaderConfig lockWrapper=new ReaderSettings.ReaderConfig() {
        @Override
        public ScanModel getModel() {
            return port.get();
        }

        @Override
        public void setModel(ScanModel scanModel) throws IOException {
            port.set(scanModel);
        }

        @Override
        public boolean isValid() {
            return port.isSet();
        }

        @Override
        public void apply() {
            // apply calls reset on the stored setting instead of writing a value to it.
            port.reset();
        }

        @Override
        public Set<ScanModel> getModels() {
            return port.getOptions();
        }
    };
}
