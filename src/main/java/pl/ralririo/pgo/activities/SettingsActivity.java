/*
 * Shows the app's settings screen. The activity applies the saved theme and then fills its content
 * area with a preference fragment built from the preferences XML. The fragment sets summaries from
 * stored values when it is created. While it is resumed, it listens for changes and refreshes the
 * summary for the changed key. Its click handlers open a directory chooser, reset every value to
 * its default, or show the diagnostics and USB device dialogs. The chosen directory returns
 * through the activity's chooser callbacks, which save it. That write in turn updates the
 * fragment's summary. While resumed, the activity also takes NFC foreground dispatch.
 */
package pl.ralririo.pgo.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.preference.PreferenceFragmentCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import javax.annotation.Nonnull;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.diagnostics.DiagnosticsDialog;
import pl.ralririo.pgo.rfid2.ExternalRfid;
import pl.ralririo.pgo.utils.Tools;
import pl.ralririo.pgo.utils.VersionProvider;

public class SettingsActivity
    extends FragmentActivity
    implements DirectoryChooserFragment.OnFragmentInteractionListener {

  /**
   * Static so the fragment's click listener, which creates and shows the chooser, and the
   * activity's callbacks, which dismiss it, reach the same instance; the callbacks rely on the
   * listener having set it first.
   */
  static DirectoryChooserFragment mDialog;

  protected void onCreate(Bundle savedInstanceState) {
    /**
     * This must be called before super.onCreate(savedInstanceState)
     */
    Tools.updateTheme(this);

    super.onCreate(savedInstanceState);

    // replace() clears whatever fragment the container already holds, so a recreated activity
    // shows one settings fragment rather than a stacked copy.
    getSupportFragmentManager().beginTransaction()
        .replace(android.R.id.content, new SettingsFragment())
        .commit();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back finishes the activity at once and skips the superclass key handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }

  public static class SettingsFragment
      extends PreferenceFragmentCompat
      implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Cached because the initial summary, the change handler and the click listener all use this
     * one preference.
     */
    Preference prefTempFilesPath;
    /**
     * Default shared preferences of the hosting activity; they back every summary the fragment
     * reads.
     */
    SharedPreferences preferences;

    /**
     * super.onCreate must run first, because PreferenceFragmentCompat calls onCreatePreferences
     * from it; findPreference would return null before the XML is inflated.
     */
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
      prefTempFilesPath = findPreference(getString(R.string.pref_key_temporary_files_path));

      setPreferencesSummaries();
      setTempFilesPathOnClickListener();
      setResetToDefaultsOnClickListener();
      setStatsOnClickListener();
      setUsbDevicesOnClickListener();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * Set list preferences summaries based on current values.
     */
    private void setPreferencesSummaries() {
      // Only keys that already have a stored value are visited, so a list preference that was
      // never set keeps the summary from its XML. getEntry maps the stored value to its display
      // text: a stored "1" with entry values {"0","1"} shows the second entry.
      Map<String, ?> sharedPrefs = getPreferenceScreen().getSharedPreferences().getAll();
      for (Map.Entry<String, ?> prefItem : sharedPrefs.entrySet()) {
        Preference pref = findPreference(prefItem.getKey());
        if (pref instanceof ListPreference) {
          ListPreference listPref = (ListPreference) pref;
          pref.setSummary(listPref.getEntry());
        }
      }
      // The version summary is always set from VersionProvider, whatever is stored.
      findPreference(getString(R.string.pref_key_version)).setSummary(VersionProvider.getVersionName());

      // An empty default leaves the summary blank until a path has been saved.
      String pathToTempFiles = preferences.getString(getString(R.string.pref_key_temporary_files_path), "");
      prefTempFilesPath.setSummary(pathToTempFiles);
    }

    /**
     * Each key is tested against its resource string in its own block, and a key that matches none
     * is ignored. The mapped keys keep integer strings, such as "2", because Integer.parseInt
     * throws on any other text.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // The reset's clear() reports a null key (targetSdk 30 and later); the defaults it then
      // writes report their own keys.
      if (key == null) return;
      // Scan mode is stored as an index string, with "0" as the default, and Tools turns it into a
      // readable name.
      if (key.equals(getString(R.string.pref_key_scan_mode))) {
        String scanModeKey = preferences.getString(key, "0");
        String scanModeName = Tools.getScanModeName(getActivity(), Integer.parseInt(scanModeKey));

        Preference pref = findPreference(key);
        pref.setSummary(scanModeName);

      }

      // The summary shows the raw stored value and is not mapped through Tools.
      if (key.equals(getString(R.string.pref_key_displaying_results))) {
        String nameDisplayKey = preferences.getString(key, "");
        Preference pref = findPreference(key);
        pref.setSummary(nameDisplayKey);
      }

      if (key.equals(getString(R.string.pref_key_pgo_name_display))) {
        String nameDisplayKey = preferences.getString(key, "0");
        String nameDisplay = Tools.getPgoDisplayName(getActivity(), Integer.parseInt(nameDisplayKey));

        Preference pref = findPreference(key);
        pref.setSummary(nameDisplay);
      }

      // Concatenating with "" keeps the summary a String built from the stored page size.
      if (key.equals(getString(R.string.pref_key_pgo_list_page_size))) {
        String pgoPage = "" + preferences.getString(key, "0");

        Preference pref = findPreference(key);
        pref.setSummary(pgoPage);
      }

      // Besides the summary, the new theme is applied to the hosting activity at once.
      if (key.equals(getString(R.string.pref_key_app_theme))) {
        String themeKey = preferences.getString(key, "0");
        String themeName = Tools.getThemeName(getActivity(), Integer.parseInt(themeKey));

        Tools.updateTheme(getActivity());

        Preference pref = findPreference(key);
        pref.setSummary(themeName);
      }

      // This block runs after onSelectDirectory saves a path and again when the reset writes the
      // default path.
      if (key.equals(getString(R.string.pref_key_temporary_files_path))) {
        String nameDisplayKey = preferences.getString(getString(R.string.pref_key_temporary_files_path), "");
        prefTempFilesPath.setSummary(nameDisplayKey);
      }

      // Defaults to index "1", which Tools.getDayHide turns into its label.
      if (key.equals(getString(R.string.pref_key_hide_rm))) {
        String daysKey = preferences.getString(key, "1");
        String nameDisplay = Tools.getDayHide(getActivity(), Integer.parseInt(daysKey));

        Preference pref = findPreference(key);
        pref.setSummary(nameDisplay);
      }

      if (key.equals(getString(R.string.pref_key_check_code))) {
        String scanModeKey = preferences.getString(key, "0");
        String scanModeName = Tools.checkCode(getActivity(), Integer.parseInt(scanModeKey));

        Preference pref = findPreference(key);
        pref.setSummary(scanModeName);

      }

      // Uses the same Tools.checkCode mapping as the check-code setting above.
      if (key.equals(getString(R.string.pref_key_change_stocktaking_roads))) {
        String scanModeKey = preferences.getString(key, "0");
        String scanModeName = Tools.checkCode(getActivity(), Integer.parseInt(scanModeKey));

        Preference pref = findPreference(key);
        pref.setSummary(scanModeName);

      }

      // Uses Tools.checkTurn for the label instead of checkCode.
      if (key.equals(getString(R.string.pref_key_turn_on_print_mode))) {
        String scanModeKey = preferences.getString(key, "0");
        String scanModeName = Tools.checkTurn(getActivity(), Integer.parseInt(scanModeKey));

        Preference pref = findPreference(key);
        pref.setSummary(scanModeName);

      }
    }

    /**
     * Uses external Directory Chooser lib to choose path to directory.
     */
    private void setTempFilesPathOnClickListener() {
      // The chooser is shown on the activity's fragment manager, and the activity implements the
      // chooser listener, so the activity receives the result. Returning false leaves the click
      // unconsumed.
      prefTempFilesPath.setOnPreferenceClickListener(pref -> {
        SettingsActivity.mDialog = DirectoryChooserFragment.newInstance("iPGOTemp", null);
        SettingsActivity.mDialog.show(getActivity().getSupportFragmentManager(), null);
        return false;
      });
    }


    /**
     * The reset runs in three steps. clear() empties every key, then setDefaultValues with
     * readAgain=true writes the XML defaults back. Last comes the temp-files path, which has no
     * XML default and is computed at runtime. Each write reports its key to the listener, so the
     * summaries refresh.
     */
    private void setResetToDefaultsOnClickListener() {
      findPreference(getString(R.string.pref_key_reset_to_default))
          .setOnPreferenceClickListener(preference -> {
            preferences.edit().clear().apply();
            PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true);
            preferences.edit()
                .putString(getString(R.string.pref_key_temporary_files_path), Tools.getDefaultTempFilesPath(getActivity()))
                .apply();
            return false;
          });
    }




    /**
     * Opens the diagnostics dialog; returning true marks the click as handled.
     */
    private void setStatsOnClickListener() {
      findPreference(getString(R.string.pref_key_stats))
          .setOnPreferenceClickListener(preference -> {
            new DiagnosticsDialog(getActivity()).show();
            return true;
          });
    }

    /**
     * Opens the USB device selector from ExternalRfid, passing null for the two object arguments
     * and false, true for the flags.
     */
    private void setUsbDevicesOnClickListener() {
      findPreference(getString(R.string.pref_key_usb_devices))
          .setOnPreferenceClickListener(preference -> {
            ExternalRfid
                .getSimpleUsbDeviceSelectorDialog(
                    getActivity(), null, null, false, true
                )
                .show();
            return true;
          });
    }

    /**
     * The listener is registered only between onResume and onPause, so summaries refresh only
     * while the screen is in front; onCreate fills them otherwise.
     */
    @Override
    public void onResume() {
      super.onResume();
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
      super.onPause();
      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  /**
   * Saving the path fires the fragment's listener, which updates the summary. Then the chooser
   * that the fragment stored in mDialog is dismissed.
   */
  public void onSelectDirectory(@Nonnull String path) {
    PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putString(getString(R.string.pref_key_temporary_files_path), path).apply();
    mDialog.dismiss();
  }

  /**
   * Cancelling dismisses the same shared chooser without saving anything.
   */
  public void onCancelChooser() {
    mDialog.dismiss();
  }

  /**
   * Takes NFC foreground dispatch so that scanned tags come back to this activity. The intent
   * targets this class with SINGLE_TOP, so a tag reaches the running instance instead of opening a
   * new one.
   */
  @Override
  public void onResume() {
    super.onResume();
    NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
    PendingIntent mPendingIntent;
    // Android S and later require an explicit mutability flag on a PendingIntent; earlier versions
    // take 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
    } else {
      mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }
    // getDefaultAdapter returns null on devices without NFC. Null filters and tech lists let every
    // tag through.
    if (mAdapter != null) {
      mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }
}
