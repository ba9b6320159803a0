/*
 * Finishes as soon as it is created, returning RESULT_OK with a JSON string under
 * webbridge.plugin.result_data. The JSON holds getPluginName() and the did_invoke extra, and
 * invoked is false when that extra is absent. supportedCapabilities reports a single "echo"
 * capability set to true.
 */
package welbemex.kurogo.plugin;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import app.ui.PluginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Example plugin (manifest meta-data kurogo.plugin.name "echo", version 1): answers the page at
 * once with its name and whether the web bridge started it.
 */
public class EchoPlugin extends PluginActivity {

  /** Read by the bridge's plugin_exists. */
  public static Map<String, Object> supportedCapabilities() {
    Map<String, Object> capabilities = new HashMap<>();
    capabilities.put("echo", true);
    return capabilities;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    JSONObject result = new JSONObject();
    try {
      result.put("plugin", getPluginName());
      result.put("invoked", getIntent().getBooleanExtra("webbridge.plugin.did_invoke", false));
    } catch (JSONException e) {}
    setResult(RESULT_OK, new Intent().putExtra("webbridge.plugin.result_data", result.toString()));
    finish();
  }
}
