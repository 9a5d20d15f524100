/*
 * Drives a barcode scan module: it powers the scanner and its UART start line through SysfsPin and
 * takes exclusive use through FunctionLock. Every method picks its behaviour from the scan model
 * in ProductManager's reader-base config. For HoneywellN6603 and ZebraSE4710, refresh, close,
 * start and stop throw IllegalStateException, and locking goes through each model's own
 * FunctionLock constant. All other models share the Barcode constant and the pin path. The
 * settings returned by getSettings hold no state and pass every call to DeviceAccess.scanAccess.
 */
package com.ralvivan.iot.support.function.handle;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.ProductManager.DeviceType;
import com.ralvivan.iot.support.device.ProductManager.ReaderBase;

import java.io.IOException;
import java.util.Set;

final class BarcodeHandle extends ReaderBase {

    /**
     * Set true by refresh and false by close, on the default-model path only; isAvailable reports
     * it.
     */
    private boolean scanning = false;

    /**
     * getConfig reads serialState when it is called, so declaring serialState after this field is
     * fine; getSetting always returns null, so callers must not rely on a ReaderSetting from this
     * handle.
     */
    ReaderSettings            serialHolder = new ReaderSettings() {
        @Override
        public ReaderConfig getConfig() {
            return serialState;
        }

        @Override
        public ReaderSetting getSetting() {
            return null;
        }
    };
    /**
     * Keeps no state of its own: each call goes straight to DeviceAccess.scanAccess, and apply
     * clears the stored mode there.
     */
    ReaderSettings.ReaderConfig serialState  = new ReaderSettings.ReaderConfig() {
        @Override
        public ScanModel getModel() {
            return DeviceAccess.scanAccess.getMode();
        }

        @Override
        public void setModel(ScanModel scanModel) throws IOException {
            DeviceAccess.scanAccess.setMode(scanModel);
        }

        @Override
        public boolean isValid() {
            return DeviceAccess.scanAccess.isAvailable();
        }

        @Override
        public void apply() {
            DeviceAccess.scanAccess.clearMode();
        }

        @Override
        public Set<ScanModel> getModels() {
            return DeviceAccess.scanAccess.getModes();
        }
    };

    @Override
    public String getName() {
        // The same serial node that FarIrHandle and InfraredThermometerHandle use; each of them
        // sets its own placement before use.
        return TtyPort.ttyHSL1.getPath();
    }

    @Override
    public int getId() {
        // Returns a baud rate: 115200 only for NewLandEm3096_115200, and 9600 for every other
        // model.
        switch (ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel()) {
            case NewLandEm3096_115200:
                return 115200;
            default:
                return 9600;
        }
    }

    @Override
    public void refresh() {
        // Routes ttyHSL1 to the Top placement before it powers the scan enable pin, then marks the
        // handle as scanning.
        switch (ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel()) {
            case HoneywellN6603:
            case ZebraSE4710:
                throw new IllegalStateException();
            default:
                TtyPort.ttyHSL1.applyPlacement(TtyPort.Placement.Top);
                SysfsPin.xt_scan_en.setPower(true);
                scanning = true;
                break;
        }
    }

    @Override
    public synchronized boolean isAvailable() {
        return scanning;
    }

    @Override
    public void close() {
        // Cuts power to the scan enable pin but leaves the ttyHSL1 placement as refresh set it.
        switch (ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel()) {
            case HoneywellN6603:
            case ZebraSE4710:
                throw new IllegalStateException();
            default:
                SysfsPin.xt_scan_en.setPower(false);
                scanning = false;
                break;
        }
    }

    @Override
    public void start() {
        // Only raises xt_uart1_start; stop lowers the same pin, and power must already be on
        // through refresh.
        switch (ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel()) {
            case HoneywellN6603:
            case ZebraSE4710:
                throw new IllegalStateException();
            default:
                SysfsPin.xt_uart1_start.setPower(true);
                break;
        }
    }

    @Override
    public void stop() {
        switch (ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel()) {
            case HoneywellN6603:
            case ZebraSE4710:
                throw new IllegalStateException();
            default:
                SysfsPin.xt_uart1_start.setPower(false);
                break;
        }
    }

    @Override
    public Set<DeviceType> getSupportedTypes() {
        // An empty set means the model's lock is now held, or was already held here; a non-empty
        // set lists the device types whose locks conflict, and nothing is acquired.
        switch (ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel()) {
            case HoneywellN6603:
                return FunctionLock.BarcodeOfHoneywellN6603.tryObtain();
            case ZebraSE4710:
                return FunctionLock.BarcodeOfSe4710.tryObtain();
            default:
                return FunctionLock.Barcode.tryObtain();
        }
    }

    @Override
    public boolean isReady() {
        // True only when this holder owns the model's flag (isLockedHere), not merely when someone
        // does.
        switch (ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel()) {
            case HoneywellN6603:
                return FunctionLock.BarcodeOfHoneywellN6603.isLocked();
            case ZebraSE4710:
                return FunctionLock.BarcodeOfSe4710.isLocked();
            default:
                return FunctionLock.Barcode.isLocked();
        }
    }

    @Override
    public void release() {
        // Each branch checks ownership first, so calling release without holding the lock does
        // nothing.
        switch (ProductManager.getInstance().getReaderBase().getSettings().getConfig().getModel()) {
            case HoneywellN6603:
                if (FunctionLock.BarcodeOfHoneywellN6603.isLocked()) {
                    FunctionLock.BarcodeOfHoneywellN6603.release();
                }
                break;
            case ZebraSE4710:
                if (FunctionLock.BarcodeOfSe4710.isLocked()) {
                    FunctionLock.BarcodeOfSe4710.release();
                }
                break;
            default:
                if (FunctionLock.Barcode.isLocked()) {
                    FunctionLock.Barcode.release();
                }
                break;
        }
    }

    @Override
    public ReaderSettings getSettings() {
        return serialHolder;
    }

}
