package pl.ralririo.pgo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.preference.Preference;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import pl.ralririo.pgo.AppDevice;
import pl.ralririo.pgo.R;
import pl.ralririo.pgo.rfid2.UsbDevicePermissionBroadcastReceiver;
import pl.ralririo.pgo.utils.Tools;

/** The settings screen the ⚙ button opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsShowSummariesChooseTheTempFolderResetAndListUsbDevices() {
        AppDevice.prepare();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.ib_settings).performClick();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        SettingsActivity.SettingsFragment screen =
                (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Preference scanMode = screen.findPreference(activity.getString(R.string.pref_key_scan_mode));
        Preference tempPath = screen.findPreference(activity.getString(R.string.pref_key_temporary_files_path));

        assertEquals("1.0", screen.findPreference(activity.getString(R.string.pref_key_version)).getSummary());
        prefs.edit().putString(activity.getString(R.string.pref_key_scan_mode), "1").commit();
        assertEquals(activity.getString(R.string.pref_value_always_qr), scanMode.getSummary());

        // the folder chooser: a new folder, then OK
        tempPath.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        chooser.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String chosen = prefs.getString(activity.getString(R.string.pref_key_temporary_files_path), null);
        assertEquals("iPGOTemp", new File(chosen).getName());
        assertTrue(new File(chosen).isDirectory());
        assertEquals(chosen, tempPath.getSummary());

        screen.findPreference(activity.getString(R.string.pref_key_reset_to_default)).performClick();
        assertEquals("0", prefs.getString(activity.getString(R.string.pref_key_scan_mode), null));
        assertEquals("20", prefs.getString(activity.getString(R.string.pref_key_pgo_list_page_size), null));
        assertEquals(Tools.getDefaultTempFilesPath(activity), prefs.getString(activity.getString(R.string.pref_key_temporary_files_path), null));
        assertEquals(activity.getString(R.string.pref_value_choice), scanMode.getSummary());

        UsbDevice reader = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(reader, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(reader, "mVendorId", 1155);
        ReflectionHelpers.setField(reader, "mProductId", 22336);
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(reader, false);
        screen.findPreference(activity.getString(R.string.pref_key_usb_devices)).performClick();
        ListView devices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        // picking it asks for the permission to use it
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof UsbDevicePermissionBroadcastReceiver));
    }
}
