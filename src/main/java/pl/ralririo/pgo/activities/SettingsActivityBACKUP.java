/*
 * Older settings screen built on the framework PreferenceActivity. It applies the theme, inflates
 * the same preferences XML, and sets list summaries and the version summary from stored values.
 * Back returns to the main menu. Change handling covers only the page-size and theme lists, and
 * the theme is applied again on every resume.
 */
package pl.ralririo.pgo.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.Map;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.utils.Tools;
import pl.ralririo.pgo.utils.VersionProvider;

public class SettingsActivityBACKUP
    extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    /**
     * This must be called before super.onCreate(savedInstanceState)
     */
    Tools.updateTheme(this);

    super.onCreate(savedInstanceState);

    PreferenceManager.getDefaultSharedPreferences(this);
    addPreferencesFromResource(R.xml.preferences);

    setListPreferencesSummaries();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing MainMenuActivity and brings
    // it forward. The extra "main_menu_activity_restart" is passed as true, and then this activity
    // finishes.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Intent backToMenu = new Intent(this, MainMenuActivity.class)
          .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          .putExtra("main_menu_activity_restart", true);
      startActivity(backToMenu);
      finish();
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Set list preferences summaries based on current values.
   */
  private void setListPreferencesSummaries() {
    // Only keys with stored values are visited, so a list preference that was never set keeps its
    // XML summary.
    Map<String, ?> sharedPrefs = getPreferenceScreen().getSharedPreferences().getAll();
    for (Map.Entry<String, ?> prefItem : sharedPrefs.entrySet()) {
      Preference pref = findPreference(prefItem.getKey());
      if (pref instanceof ListPreference) {
        ListPreference listPref = (ListPreference) pref;
        pref.setSummary(listPref.getEntry());
      }
    }
    findPreference(getString(R.string.pref_key_version)).setSummary(VersionProvider.getVersionName());
  }

  /**
   * Only the page-size and theme keys update a summary; both are cast to ListPreference, so they
   * must be list preferences in the XML.
   */
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if (key.equals(getString(R.string.pref_key_pgo_list_page_size))
        || key.equals(getString(R.string.pref_key_app_theme))) {
      ListPreference listPref = (ListPreference) findPreference(key);
      listPref.setSummary(listPref.getEntry());
    }
  }



  @Override
  protected void onResume() {
    super.onResume();
    // The theme is applied here on every resume as well as in onCreate.
    Tools.updateTheme(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Unregisters this activity as a change listener while it is paused.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }
}
