/*
 * Tests each way the load screen's code fields get filled: a QR code decoded from a synthetic
 * camera preview frame, an NFC tag delivered as a new intent, a remembered scan mode that skips
 * the choice dialog, and RFID read from a collector's internal serial reader, from a USB reader on
 * a phone, and from a PAD's LF module. Each test opens the screen on a PGO with id 7 through start
 * or open. The device's make and model are switched with model(), and the fake serial readers
 * return frames built by lfFrame. After each test the DeviceUtil and ExternalRfid singletons and
 * the USB fake are reset, so the next test detects its device again.
 */
package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.ralvivan.function.openapi.unstable.FakeLfReader;
import com.ralvivan.iot.support.device.TestDevice;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.models.PGOGet;
import pl.ralririo.pgo.rfid2.ExternalRfid;
import pl.ralririo.pgo.rfid2.ExternalRfidController;
import pl.ralririo.pgo.rfid2.FakeUsbRfidReader;
import pl.ralririo.pgo.utils.DeviceUtil;
import pl.ralririo.pgo.utils.Preferences;

/**
 * The load screen's scanners: the code by the camera's QR scan, RFID by NFC, by the collector's
 * internal reader, by a USB reader on a phone and by the LF module of a PAD device.
 */
@RunWith(RobolectricTestRunner.class)
public class AddEditLoadScanTest {

    @Before
    public void device() {
        // Runs before every test, so each starts with fresh permissions and without the Global and
        // EventBus singletons.
        AppDevice.prepare();
        // the screen beeps on each tag
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void phone() {
        // Static singletons outlive a test in Robolectric; clearing them here keeps one test's
        // make, model or running reader from leaking into the next.
        ReflectionHelpers.setStaticField(DeviceUtil.class, "instance", null);
        ReflectionHelpers.setStaticField(ExternalRfid.class, "instance", null);
        ExternalRfidController.setUsbDevice(null);
        FakeUsbRfidReader.reset();
    }

    /** Makes this device the given make and model (DeviceUtil reads them once). */
    private static void model(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        // Clearing the cached instance makes DeviceUtil read the new Build values the next time it
        // is asked.
        ReflectionHelpers.setStaticField(DeviceUtil.class, "instance", null);
    }

    /**
     * An LF reader's tag frame: 0x02, 26 hex digits (serial 10, country 4, then flags; each field
     * least significant digit first), the XOR of the digits, its complement, 0x03.
     */
    public static byte[] lfFrame(long serial, int country) {
        // Worked example for (1234567890, 528): "%010X" gives "00499602D2", reversed to
        // "2D20699400"; "%04X" gives "0210", reversed to "0120"; then twelve fixed flag digits, 26
        // characters in all. A serial above ten hex digits would make the string longer than 26,
        // and only the first 26 characters are used.
        String digits = new StringBuilder(String.format("%010X", serial)).reverse()
                + new StringBuilder(String.format("%04X", country)).reverse().toString() + "010000000000";
        // 30 bytes: start byte at 0, digits at 1..26, XOR at 27, complement at 28, end byte at 29.
        byte[] frame = new byte[30];
        frame[0] = 0x02;
        byte sum = 0;
        // Each ASCII digit is stored at i + 1 and folded into the XOR in the same expression.
        for (int i = 0; i < 26; i++) sum ^= frame[i + 1] = (byte) digits.charAt(i);
        frame[27] = sum;
        // The complement flips every bit of the XOR, for example 0x35 becomes 0xCA.
        frame[28] = (byte) ~sum;
        frame[29] = 0x03;
        return frame;
    }

    private static ActivityController<AddEditLoadActivity> start() {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are ready when the test gets it back.
        PGOGet pgo = new PGOGet(false);
        pgo.id = 7L;
        return Robolectric.buildActivity(AddEditLoadActivity.class, new Intent().putExtra("pgo_options_dialog_pgo_get", pgo)).setup();
    }

    private static AddEditLoadActivity open() {
        return start().get();
    }

    @Test
    public void qrChoiceScansTheCodeWithTheCamera() throws Exception {
        // The device reports a camera before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        AddEditLoadActivity screen = open();
        screen.findViewById(R.id.add_edit_load_code0Button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Item 0 is the QR choice; it must start the scan for a result, which the next line reads.
        shadowOf((ListView) dialog.findViewById(R.id.scan_options_list)).performItemClick(0);
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));

        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
        Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
        Camera.Parameters parameters = camera.getParameters();
        // The preview size must match the 240×240 frame built below.
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        BitMatrix code = new QRCodeWriter().encode("KOD-0042", BarcodeFormat.QR_CODE, 240, 240);
        // Buffer sized for YUV 4:2:0: 57600 luma bytes plus 28800 chroma bytes, 86400 in all. Only
        // the luma plane is written, with 0 for dark modules and 255 for light ones.
        byte[] frame = new byte[240 * 240 * 3 / 2];
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) frame[y * 240 + x] = (byte) (code.get(x, y) ? 0 : 255);
        // Passing the frame to the preview callback lets CaptureActivity decode it; the next lines
        // check that it finished with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());

        // The test hands the capture's result intent to the screen itself, as the screen's
        // onActivityResult would receive it.
        screen.onActivityResult(0, Activity.RESULT_OK, shadowOf(capture.get()).getResultIntent());
        assertEquals("KOD-0042", ((EditText) screen.findViewById(R.id.add_edit_load_code0EditText)).getText().toString());
    }

    @Test
    public void nfcTagFillsTheFocusedRfidField() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<AddEditLoadActivity> screen = start();
        EditText rfid2 = screen.get().findViewById(R.id.add_edit_load_code2EditText);
        // The focused field decides which code field the tag fills; code2 is used here.
        rfid2.requestFocus();
        // the screen takes the tags held to the device while it is in front
        assertSame(screen.get(), shadowOf(NfcAdapter.getDefaultAdapter(screen.get())).getEnabledActivity());

        // Delivered as a new intent while the screen is resumed; the tag id bytes 18 90 AB CD
        // become the uppercase hex text "1890ABCD".
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
                Tag.createMockTag(new byte[]{0x18, (byte) 0x90, (byte) 0xAB, (byte) 0xCD}, new int[0], new Bundle[0], 0)));

        assertEquals("1890ABCD", rfid2.getText().toString());
    }

    @Test
    public void rememberedScanModeSkipsTheChoice() {
        AddEditLoadActivity screen = open();
        screen.findViewById(R.id.add_edit_load_code0Button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.scan_modes_checkbox)).setChecked(true);
        // Item 1 (RFID) is saved as setting value 2, which the assertion below checks.
        shadowOf((ListView) dialog.findViewById(R.id.scan_options_list)).performItemClick(1);
        // RFID on a phone looks for a USB reader; none is plugged in
        assertEquals(screen.getString(R.string.usb_device_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(2, new Preferences(screen).getSettingAsInt(Preferences.SettingsKey.SCAN_MODE));

        ShadowToast.reset();
        screen.findViewById(R.id.add_edit_load_code0Button).performClick();
        // On the second press the same dialog object is still the latest and is not shown; the
        // remembered mode goes straight to the USB lookup.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
        assertEquals(screen.getString(R.string.usb_device_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collectorReadsRfidFromItsInternalReader() throws Exception {
        // Switches make and model to the collector's and clears the cached DeviceUtil.
        model("Texas_Instruments_Inc", "PDA");
        // Creates proc/driver under the test device root so the file checked at the end can be
        // written there.
        Files.createDirectories(Paths.get(TestDevice.root(), "proc/driver"));
        // one frame of another tag already waits on the port; the held tag's frames come a few ticks after the press
        AtomicBoolean held = new AtomicBoolean();
        AtomicInteger ticks = new AtomicInteger();
        // ticks counts each poll: poll 0 returns the other tag (1122334455, 276), later polls
        // return null until held is set, then the held tag's frame.
        try (FakeLfReader reader = new FakeLfReader("/dev/ttyS2", command -> null, () -> ticks.getAndIncrement() == 0
                ? lfFrame(1122334455L, 276) : held.get() ? lfFrame(1234567890L, 528) : null)) {
            AddEditLoadActivity screen = open();
            // Pressing only after the first frame has been polled means the stale tag is already
            // waiting and must not end up in the field.
            AppDevice.waitUntil(() -> ticks.get() > 1);
            screen.findViewById(R.id.add_edit_load_code1Button).performClick();
            int pressedAt = ticks.get();
            // At least two more empty polls pass after the press before the held tag appears.
            AppDevice.waitUntil(() -> ticks.get() > pressedAt + 2);
            held.set(true);
            EditText rfid1 = screen.findViewById(R.id.add_edit_load_code1EditText);
            AppDevice.waitUntil(() -> rfid1.length() > 0);
            // country 528 in the top 10 bits, serial in the low 38
            assertEquals("08400499602D2", rfid1.getText().toString());
            // Reading stops by itself after one tag; the driver file is checked only once it has
            // stopped.
            AppDevice.waitUntil(() -> !screen.rfidController.isReading());
            assertEquals("onoff", TestDevice.read("proc/driver/as3992"));
        }
    }

    @Test
    @Config(shadows = FakeUsbRfidReader.class)
    public void phoneReadsRfidFromTheUsbReaderOnceAllowed() throws Exception {
        // The reader is added without permission first, so the press has to go through the
        // permission step.
        UsbDevice reader = FakeUsbRfidReader.device(1155, 22336);
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(reader, false);
        AddEditLoadActivity screen = open();
        screen.findViewById(R.id.add_edit_load_code1Button).performClick();
        // the user allows the reader in the system's prompt
        shadowOf(usb).addOrUpdateUsbDevice(reader, true);
        // The broadcast is limited to the app's package and carries the device and the granted
        // flag, as the screen's receiver for this action expects.
        screen.sendBroadcast(new Intent("FILTER_USB_PERMISSION").setPackage(screen.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, reader).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The scanning progress dialog showing the scanning message means the reader has started,
        // so the tag is presented only after this.
        AppDevice.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()
                && screen.getString(R.string.scanning_in_progress).equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
        // Presents tag 0x1890ABCD to the fake USB reader; the field must show it as "1890ABCD".
        FakeUsbRfidReader.hold(0x1890ABCDL);
        EditText rfid1 = screen.findViewById(R.id.add_edit_load_code1EditText);
        AppDevice.waitUntil(() -> rfid1.length() > 0);
        assertEquals("1890ABCD", rfid1.getText().toString());

        // closing the scanning dialog stops the reader
        ShadowDialog.getLatestDialog().dismiss();
        // Waits until the ExternalRfid instance reports it is no longer running.
        AppDevice.waitUntil(() -> !ExternalRfid.isInstanceRunning());
    }

    @Test
    public void padReadsRfidThroughItsLfModule() throws Exception {
        model("PAD", "PAD");
        // The simulated device is set before the LF reader opens its port.
        TestDevice.use("ST-T012", "", "V1.0OG");
        // Every poll returns the same frame; one press must still fill the field only once.
        try (FakeLfReader reader = new FakeLfReader("/dev/ttyHSL0", command -> null, () -> lfFrame(1234567890L, 528))) {
            AddEditLoadActivity screen = open();
            screen.findViewById(R.id.add_edit_load_code1Button).performClick();
            EditText rfid1 = screen.findViewById(R.id.add_edit_load_code1EditText);
            AppDevice.waitUntil(() -> rfid1.length() > 0);
            // the tag's first 64 bits: animal flag, country 528, serial
            assertEquals("80008400499602d2", rfid1.getText().toString());
            // one tag per start: the module is powered off again
            assertTrue(TestDevice.read("/sys/class/senter_ctrl/LDO_FB_EN/value").endsWith("0"));
        }
    }
}
