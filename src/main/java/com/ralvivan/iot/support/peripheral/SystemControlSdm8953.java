/*
 * Board-level SystemControl that owns one instance of each peripheral handle and hands them out
 * through ProductManager accessors. The barcode reader is returned directly; the Components object
 * maps getRfidModule to the Lf handle, getBarcodeModule to the Uhf handle and getLaserIrMeter to
 * the fingerprint handle. Collision queries go to FunctionStatement.findConflictsOf, and its
 * function constants are turned into device types.
 */
package com.ralvivan.iot.support.peripheral;

import com.ralvivan.iot.support.device.ProductManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SystemControlSdm8953 extends com.ralvivan.iot.support.device.SystemControl {
    private final static String TAG = "SystemCtlSdm8953QingdaoS917V9";
    private final BarcodeHandle barcodeHandle = new BarcodeHandle();
    private final FingerPrintHandle fingerPrintHandle = new FingerPrintHandle();
    private final UhfHandle uhfHandle = new UhfHandle();
    private final LfHandle lfHandle = new LfHandle();

    @Override
    public ProductManager.ReaderBase getBarcodeScannerHandle() {
        return barcodeHandle;
    }

    @Override
    public ProductManager.Components getIotHandle() {
        return handles;
    }

    /**
     * The anonymous methods read the handle fields only when called, so the order of field
     * declarations does not matter here.
     */
    private final ProductManager.Components handles = new ProductManager.Components() {
        @Override
        public GunModule getRfidModule() {
            return lfHandle;
        }

        @Override
        public RfModule getBarcodeModule() {
            return uhfHandle;
        }

        @Override
        public LaserIrMeter getLaserIrMeter() {
            return fingerPrintHandle;
        }
    };

    @Override
    public Set<ProductManager.DeviceType> checkCurrentFunctionsCollisionWith(ProductManager.DeviceType type) {
        // Empty when this process already holds the function or nothing conflicting is in use; a
        // type other than Barcode, FingerPrint, Lf or Uhf makes forType throw
        // IllegalArgumentException.
        Set<ProductManager.DeviceType> r = new HashSet<ProductManager.DeviceType>();
        for (FunctionStatement f : FunctionStatement.findConflictsOf(type))
            r.add(f.getType());
        return Collections.unmodifiableSet(r);
    }

}
