/*
 * Connects the shared find-by-code dialog to PGOFilterActivity: the RFID choice calls
 * startRFIDScanner with true when the device is not a collector, the QR choice opens the camera
 * scanner only if cameraOk passes, and laser text goes to onLaserScanResult.
 */
package pl.ralririo.pgo.activities;

import android.content.Context;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.dialogs.FindFromCodeDialog;
import pl.ralririo.pgo.utils.DeviceUtil;
import pl.ralririo.pgo.utils.Tools;

class PGOFilterCodeDialog extends FindFromCodeDialog {
    final PGOFilterActivity filterActivity;

    PGOFilterCodeDialog(PGOFilterActivity filterActivity, Context context) {
        super(context);
        this.filterActivity = filterActivity;
    }

    @Override
    public void onRFID() {
        filterActivity.startRFIDScanner(!DeviceUtil.getInstance().isCollector());
    }

    @Override
    public void onQR() {
        if (!filterActivity.cameraOk()) {
            Tools.makeToast(filterActivity, filterActivity.getString(R.string.cameraNotAvailable));
        } else {
            filterActivity.qr.openQRActivity(filterActivity);
        }
    }

    @Override
    public void onLaser(String text) {
        filterActivity.onLaserScanResult(text);
    }
}
