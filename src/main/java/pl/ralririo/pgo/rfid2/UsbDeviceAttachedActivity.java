/*
 * Closes itself as soon as it is created, without a transition animation, so launching it shows
 * nothing.
 */
package pl.ralririo.pgo.rfid2;

import android.app.Activity;
import android.os.Bundle;

public class UsbDeviceAttachedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
        overridePendingTransition(0, 0);
    }
}
