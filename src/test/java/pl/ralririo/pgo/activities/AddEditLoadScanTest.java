package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.PGOGet;

@RunWith(RobolectricTestRunner.class)
public class AddEditLoadScanTest {

    @Before
    public void device() {
        AppDevice.prepare();
    }

    private static AddEditLoadActivity open() {
        PGOGet pgo = new PGOGet(false);
        pgo.id = 7L;
        Intent intent = new Intent().putExtra("pgo_options_dialog_pgo_get", pgo);
        return Robolectric.buildActivity(AddEditLoadActivity.class, intent).setup().get();
    }

    @Test
    public void qrChoiceScansTheCodeWithTheCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        AddEditLoadActivity screen = open();
        screen.findViewById(R.id.add_edit_load_code0Button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf((ListView) dialog.findViewById(R.id.scan_options_list)).performItemClick(0);
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));

        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
        Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        BitMatrix code = new QRCodeWriter().encode("KOD-0042", BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[240 * 240 * 3 / 2];
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) frame[y * 240 + x] = (byte) (code.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());

        screen.onActivityResult(0, Activity.RESULT_OK, shadowOf(capture.get()).getResultIntent());
        assertEquals("KOD-0042", ((EditText) screen.findViewById(R.id.add_edit_load_code0EditText)).getText().toString());
    }
}
