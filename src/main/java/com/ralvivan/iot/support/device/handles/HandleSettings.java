package com.ralvivan.iot.support.device.handles;

import com.ralvivan.iot.core.config.store.StoredSetting;
import com.ralvivan.iot.support.device.ProductManager.Components.RfModule.RfBuildMode;
import com.ralvivan.iot.support.device.ProductManager.Components.RfModule.RfModel;
import com.ralvivan.iot.support.device.ProductManager.Components.Rs485Port.Rs485Mode;
import com.ralvivan.iot.support.device.ProductManager.ReaderBase.ScanModel;

/**
 * The options the peripheral handles read: the barcode engine fitted, the far-IR jacket's mode, and
 * how and which UHF module is fitted. One store serves every board's handles.
 */
public final class HandleSettings {
    /**
     * The key strings name the stored entries, so changing one reads a different entry than
     * before.
     */
    public static final StoredSetting<ScanModel> scanModel = StoredSetting.create(ScanModel.class, "scanModel");
    public static final StoredSetting<Rs485Mode> farIrMode = StoredSetting.create(Rs485Mode.class, "farIrMode");
    /**
     * The device handle ConflictTable reads this on every getTable call for the S917 V6. It
     * decides whether UHF collides with far IR or with LF.
     */
    public static final StoredSetting<RfBuildMode> rfBuildMode = StoredSetting.create(RfBuildMode.class, "rfBuildMode");
    public static final StoredSetting<RfModel> rfModel = StoredSetting.create(RfModel.class, "rfModel");

    private HandleSettings() {
    }
}
