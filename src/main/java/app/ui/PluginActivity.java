package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.config.ActionBarSetup;
import app.config.AppConfig;
import app.core.plugin.ActivityPlugin;
import app.plugin.PluginInfo;
import app.url.AppUrl;

import welbemex.kurogo.application.KurogoApplication;

public class PluginActivity extends ModuleLoaderView {
  public static final String TAG = PluginActivity.class.getName();
  public String pluginName;

  @Override public void onBackPressed() {
    // Back always reports a cancel to the caller and closes this activity.
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override public void menuClick(View view) {
    String path = super.getMenuTag(view).getDisplayUrl();
    ActivityPlugin.handleMenuClick(this, path);
  }
  
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppConfig.setup(this);
    ActionBarSetup.apply(this);
  }
  
  /**
   * @return the plugin name registered for this activity's class, or null otherwise.
   */
  public String getPluginName() {
    // Only a found name is cached. While none is found, every call scans the manifest activities
    // again. If several activities match, the last one wins. Lookup errors are logged, and null is
    // returned.
    if (pluginName == null) {
      try {
        String thisClassName = getClass().getName();
        PackageInfo thisAppInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
        if (thisAppInfo != null) {
          for (ActivityInfo info : thisAppInfo.activities) {
            PluginInfo pluginInfo = PluginInfo.fromActivityInfo(info);
            if (pluginInfo != null && pluginInfo.activityClass != null && thisClassName.equals(pluginInfo.activityClass.getName())) {
              pluginName = pluginInfo.name;
            }
          }
        }
      } catch (Exception e) {
        Log.e(TAG, e.getMessage());
      }
    }
    return pluginName;
  }
  
  /**
   * Gets a persistent app-wide String value from the plugin's SharedPreferences.
   * The preferences file is named by app id, then by user key, then by plugin name.
   * Stored preference values are unencrypted, so do not use this for sensitive info.
   * @param key Identifier that the value is mapped to.
   * @param defaultValue A String value that will be returned if no value is stored for the key.
   * @return The String value mapped by the specified key, or null if this activity has no plugin name.
   */
  public String getPluginPreference(String key, String defaultValue) {
    String pluginName = getPluginName();
    // A missing or empty plugin name returns null, not defaultValue.
    if (pluginName == null || pluginName.isEmpty()) return null;
    // Example: app id "demo", user key "u1" and plugin "maps" give the file
    // "demo.PluginPrefs.u1.maps".
    String fileName = AppConfig.getAppId() + ".PluginPrefs." + AppConfig.getUserKey() + "." + pluginName;
    SharedPreferences prefs = KurogoApplication.instance.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    String ret = defaultValue;
    if (prefs != null) {
      ret = prefs.getString(key, defaultValue);
    }
    return ret;
  }

  public SharedPreferences getPluginPreferences() {
    // Without a user key there is no per-user file. Null is returned, so setPluginPreference
    // stores nothing.
    if (AppConfig.getUserKey() == null) return null;
    String pluginName = getPluginName();
    if (pluginName == null || pluginName.isEmpty()) return null;
    String fileName = AppConfig.getAppId() + ".PluginPrefs." + AppConfig.getUserKey() + "." + pluginName;
    return KurogoApplication.instance.getSharedPreferences(fileName, Context.MODE_PRIVATE);
  }

  @Override public void runSearch(AppUrl url) {
    ActivityPlugin.handleSearch(this, url);
  }

  /**
   * Sets a persistent app-wide String value in the plugin's SharedPreferences.
   * The preferences file is named by app id, then by user key, then by plugin name.
   * Stored preference values are unencrypted, so do not use this for sensitive info.
   * @param key Identifier that the value is mapped to.
   * @param value The String value to be mapped to the key and stored in SharedPreferences.
   */
  public void setPluginPreference(String key, String value) {
    String pluginName = getPluginName();
    if (pluginName == null || pluginName.isEmpty()) return;
    SharedPreferences prefs = getPluginPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(key, value);
      // apply makes the value visible to readers of these preferences at once and writes it to
      // disk in the background.
      editor.apply();
    }
  }

  public void showMenu(boolean on) {
    if (AppConfig.getNavigationMenu() == null || AppConfig.getMenuItems() == null) {
      Log.e(TAG, "menu data is not ready");
      // The flag is only recorded here; the action bar and drawer are still switched below.
      menuNotReady = true;
    }
    if (on) {
      if (getSupportActionBar() != null) getSupportActionBar().show();
      // 3: undefined drawer lock mode
      drawerLayout.setDrawerLockMode(3);
    } else {
      supportInvalidateOptionsMenu();
      // 1: drawer locked closed
      drawerLayout.setDrawerLockMode(1);
      if (getSupportActionBar() != null) getSupportActionBar().hide();
    }
  }
}
