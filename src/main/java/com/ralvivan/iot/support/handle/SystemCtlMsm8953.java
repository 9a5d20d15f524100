/*
 * Exposes one barcode, laser IR and UHF handle per instance to the product layer. The barcode
 * handle is returned directly; the other two are reached through a Components object that
 * delegates to the fields. No collisions between device functions are reported.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.support.device.ProductManager;
import com.ralvivan.iot.support.device.SystemControl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SystemCtlMsm8953 extends SystemControl {
    private final static String TAG = "SystemCtlMsm8953QingdaoS917V9GMS";

    private final BarcodeHandle barcodeHandle = new BarcodeHandle();
    private final PowerHandle powerHandle = new PowerHandle();
    private final UhfHandle uhfHandle = new UhfHandle();

    @Override
    public ProductManager.ReaderBase getBarcodeScannerHandle() {
        return barcodeHandle;
    }

    @Override
    public ProductManager.Components getIotHandle() {
        return handles;
    }

    @Override
    public Set<ProductManager.DeviceType> checkCurrentFunctionsCollisionWith(ProductManager.DeviceType deviceType) {
        // A fresh empty set is built on every call and wrapped read-only, so callers cannot add to
        // it.
        return Collections.unmodifiableSet(new HashSet<ProductManager.DeviceType>());
    }

    private final ProductManager.Components handles = new ProductManager.Components() {
        @Override
        public ProductManager.Components.LaserIrMeter getLaserIrMeter() {
            return SystemCtlMsm8953.this.powerHandle;
        }

        @Override
        public GunModule getRfidModule() {
            return SystemCtlMsm8953.this.uhfHandle;
        }
    };
}
