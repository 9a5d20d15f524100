/*
 * Robolectric tests of the settings screen, opened from the login screen's settings button:
 * preference summaries, the temporary folder chooser, reset to defaults, the USB device list and
 * the diagnostics dialog. openSettings has to run first, since it sets the activity field that the
 * tests and openDiagnostics use. openDiagnostics registers ShadowStatFs figures for internal and
 * external storage before opening the dialog, so the sizes it shows can be worked out from the
 * block counts.
 */
package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.rfid2.UsbDevicePermissionBroadcastReceiver;
import pl.ralririo.pgo.utils.Tools;

/** The settings screen the ⚙ button opens, and the diagnostics it shows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Set only by openSettings; the tests read preferences and strings through it.
     */
    private SettingsActivity activity;

    /** Opens the settings as the user does: the login screen's settings button. */
    private SettingsActivity.SettingsFragment openSettings() {
        AppDevice.prepare();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.ib_settings).performClick();
        // The settings screen is built from the intent the button started, with setup() running
        // create, start and resume.
        activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The SettingsFragment is the fragment in android.R.id.content.
        return (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsShowSummariesChooseTheTempFolderResetAndListUsbDevices() {
        SettingsActivity.SettingsFragment screen = openSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Preference scanMode = screen.findPreference(activity.getString(R.string.pref_key_scan_mode));
        Preference tempPath = screen.findPreference(activity.getString(R.string.pref_key_temporary_files_path));

        assertEquals("1.0", screen.findPreference(activity.getString(R.string.pref_key_version)).getSummary());
        // The summary follows a committed change at once, so the screen must be listening to the
        // preferences.
        prefs.edit().putString(activity.getString(R.string.pref_key_scan_mode), "1").commit();
        assertEquals(activity.getString(R.string.pref_value_always_qr), scanMode.getSummary());

        // the folder chooser: a new folder, then OK
        tempPath.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The neutral button makes the new folder, and OK saves it; its path is stored, created,
        // named "iPGOTemp" and shown as the summary.
        chooser.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String chosen = prefs.getString(activity.getString(R.string.pref_key_temporary_files_path), null);
        assertEquals("iPGOTemp", new File(chosen).getName());
        assertTrue(new File(chosen).isDirectory());
        assertEquals(chosen, tempPath.getSummary());

        // The reset restores scan mode "0", a page size of "20" and the default temporary path,
        // and the summary follows.
        screen.findPreference(activity.getString(R.string.pref_key_reset_to_default)).performClick();
        assertEquals("0", prefs.getString(activity.getString(R.string.pref_key_scan_mode), null));
        assertEquals("20", prefs.getString(activity.getString(R.string.pref_key_pgo_list_page_size), null));
        assertEquals(Tools.getDefaultTempFilesPath(activity), prefs.getString(activity.getString(R.string.pref_key_temporary_files_path), null));
        assertEquals(activity.getString(R.string.pref_value_choice), scanMode.getSummary());

        // A UsbDevice is made through its shadow and given a name, vendor id and product id by
        // reflection, as it has no public constructor.
        UsbDevice reader = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(reader, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(reader, "mVendorId", 1155);
        ReflectionHelpers.setField(reader, "mProductId", 22336);
        // The device is added without permission, so picking it must ask for the permission.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(reader, false);
        screen.findPreference(activity.getString(R.string.pref_key_usb_devices)).performClick();
        ListView devices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        // picking it asks for the permission to use it
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof UsbDevicePermissionBroadcastReceiver));
    }

    /** Opens the diagnostics from the settings on storage of 1 Gb (a quarter free) and 2 Gb (all free). */
    private Dialog openDiagnostics() {
        SettingsActivity.SettingsFragment screen = openSettings();
        // 1 Gb of 4 Kb blocks, a quarter of them free
        ShadowStatFs.registerStats(activity.getApplicationInfo().dataDir, 262144, 65536, 65536);
        // External storage: 524288 blocks of 4096 bytes are 2 Gb, all of them free.
        ShadowStatFs.registerStats(activity.getExternalCacheDir().getParentFile(), 524288, 524288, 524288);

        screen.findPreference(activity.getString(R.string.pref_key_stats)).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void diagnosticsShowTheDevicesStorageAndMemory() {
        Dialog dialog = openDiagnostics();
        View statistics = dialog.findViewById(R.id.diag_statistics);
        // The figures are filled in after the dialog opens, so the test waits for them to show.
        AppDevice.waitUntil(() -> statistics.getVisibility() == View.VISIBLE);

        assertEquals("1 Gb", text(dialog, R.id.diag_phone_total));
        // The phone figures follow from the blocks: 65536 of 262144 is 25.00 % free, and 1024 Mb
        // minus 256 Mb leaves 768 Mb in use.
        assertEquals("256 Mb", text(dialog, R.id.diag_phone_free));
        assertEquals("25.00 %", text(dialog, R.id.diag_phone_free_p));
        assertEquals("768 Mb", text(dialog, R.id.diag_phone_busy));
        // The app's own size depends on the files present, so only its unit is checked.
        assertTrue(text(dialog, R.id.diag_phone_app).endsWith("b"));
        assertEquals("2 Gb", text(dialog, R.id.diag_sd_free));
        // With all blocks free, 0.00 % of the external storage is in use.
        assertEquals("0.00 %", text(dialog, R.id.diag_sd_busy_p));
        assertEquals("100.00 %", text(dialog, R.id.diag_runtime_available_p));
        assertTrue(text(dialog, R.id.diag_runtime_allocated).endsWith("b"));
        dialog.dismiss();
    }

    @Test
    public void diagnosticsClosedBeforeTheirStatisticsStartNoRefresh() {
        Dialog dialog = openDiagnostics();
        // The dialog is dismissed before its statistics are filled in.
        dialog.dismiss();
        View statistics = dialog.findViewById(R.id.diag_statistics);
        AppDevice.waitUntil(() -> statistics.getVisibility() == View.VISIBLE);

        // The dialog's private handler and message code are read by reflection: no message means
        // no refresh is scheduled after the dismiss.
        Handler heapRefresh = ReflectionHelpers.getField(dialog, "handler");
        assertFalse(heapRefresh.hasMessages(ReflectionHelpers.getField(dialog, "HANDLER_WHAT")));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
