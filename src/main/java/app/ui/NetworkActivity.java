/*
 * Base activity that keeps the app-wide online flag in step with connectivity broadcasts and
 * reacts to changes in the current module activity. In onStart it attaches itself to each
 * registered plugin service, passing the current page's display URL, and registers the shared
 * static receiver; onStop unregisters it. On reconnect the receiver hides the offline indicator,
 * dismisses dialogs and resets or reloads the page. On loss it stops loading spinners and shows
 * either a launch error dialog or the bottom-bar offline indicator. Permission results are matched
 * by request code against the pending requests held in LocationUtils.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.AppIds;
import app.config.AppConfig;
import app.registry.PluginRegistry;
import app.webpage.BaseWebFragment;
import app.webpage.ModuleFragment;
import app.config.LocationManager2;
import app.request.HelloRequest;
import app.core.plugin.PluginEntry;
import app.core.plugin.PluginService;
import app.url.AppUrl;
import app.util.DialogUtils;
import app.util.LocationUtils;
import app.util.PermissionRequest;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * Base activity that tracks the network connection state, dispatches permission results
 * and attaches itself to the registered plugins.
 */
public class NetworkActivity extends AppCompatActivity {
  public static final String TAG = NetworkActivity.class.getSimpleName();
  
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    int currentApiVersion = android.os.Build.VERSION.SDK_INT;
    // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar
    // colour.
    if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP){
      getWindow().setStatusBarColor(Color.BLACK);
    }
  }
  
  /* --- BroadcastReceiver Section --- */
  public static final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    // Connectivity is re-read through networkCheck, not taken from the intent extras, so the
    // current active network decides which branch runs.
    public void onReceive(Context context, Intent intent) {
      if (networkCheck(context)) {
        KurogoApplication app = KurogoApplication.instance;
        // Recovery runs only on an offline-to-online transition, so repeated "connected"
        // broadcasts do not reset the page again.
        if (app != null && !app.isOnline()) {
          app.setOnline(true);
          final ModuleActivity activity = currentModuleActivity();
          if (activity != null) {
            activity.runOnUiThread(new Runnable() {
              @Override public void run() {
                hideNetworkAlert();
                activity.dismissDialogs();
                
                BaseWebFragment fragment = activity.getCurrentFragment();
                Dialog networkDialog = KurogoApplication.instance.getNetworkAlertDialog();
                // Order matters: a showing launch-error dialog means start-up never finished, so
                // the whole activity is reset. With no fragment it is also reset. Otherwise the
                // fragment is reloaded with handleUrl(null), and only if it reports that a reload
                // is needed.
                if (networkDialog != null && networkDialog.isShowing()) {
                  networkDialog.dismiss();
                  activity.resetActivity();
                } else if (fragment == null) {
                  activity.resetActivity();
                } else if (fragment.isReloadNeeded()) {
                  fragment.handleUrl(null);
                }
              }
            });
          }
        }
      } else {
        // Unlike the online branch, this one runs on every disconnected broadcast, whatever the
        // previous state.
        KurogoApplication app = KurogoApplication.instance;
        if (app != null) {
          app.setOnline(false);
          final Activity activity = NetworkActivity.currentModuleActivity();
          if (activity != null) {
            activity.runOnUiThread(new Runnable() {
              @Override public void run() { handleNetworkLost(); }
            });
          }
        }
      }
    }
  };
  
  public static void handleNetworkLost() {
    // The flag is set here as well because this method is public and may be called outside the
    // receiver.
    KurogoApplication.instance.setOnline(false);
    ModuleActivity activity = currentModuleActivity();
    if (activity != null) {
      activity.updateLoader(false);
      
      // Cancel any pull-to-refresh that may have been in progress.
      SwipeRefreshLayout v = (SwipeRefreshLayout) activity.findViewById(AppIds.pullToRefreshContainer);
      if (v != null && v.isRefreshing()) v.setRefreshing(false);
    }
    // While the hello request is running, the failure is reported as a blocking dialog; after
    // that, only the offline indicator is shown.
    if (HelloRequest.helloInProgress) {
      networkErrorAtLaunch(activity);
    } else {
      showNetworkAlert();
    }
  }
  
  public static ModuleActivity currentModuleActivity() {
    // A finishing activity or one that is not a ModuleActivity gives null, and every caller then
    // skips its UI work.
    Activity activity = KurogoApplication.instance.getCurrentActivity();
    if (activity != null && !activity.isFinishing() && activity instanceof ModuleActivity) {
      return (ModuleActivity)activity;
    }
    return null;
  }
  
  public static void hideNetworkAlert() {
    ModuleActivity activity = currentModuleActivity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          BottomBarLoader loader = KurogoApplication.instance.getBottomBarLoader();
          // Acts only on a visible loader. The mode is reset to Loading before hiding, so the next
          // time the loader appears it does not still show Offline.
          if (loader != null && loader.getVisibility() == View.VISIBLE) {
            loader.setIndicatorMode(BottomBarLoader.IndicatorMode.Loading);
            loader.setVisibility(View.GONE);
          }
        }
      });
    }
  }
  
  /**
   * Returns a boolean flag to indicate the network connection state.
   * @param context The context object, which is needed to retrieve the connectivity service instance.
   * @return True if there is a connected active network. False otherwise.
   */
  public static boolean networkCheck(Context context) {
    // getActiveNetworkInfo returns null when there is no default network, and that case counts as
    // offline.
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnected();
  }
  
  /**
   * Shows an alert dialog to let user know the app cannot be initialized due to network failure.
   * @param activity The ModuleActivity instance that calls this method.
   */
  public static void networkErrorAtLaunch(ModuleActivity activity) {
    // Returns early if a network dialog is already showing, so repeated failures do not stack
    // dialogs, and also when there is no activity to attach one to.
    if ((KurogoApplication.instance.getNetworkAlertDialog() != null && KurogoApplication.instance.getNetworkAlertDialog().isShowing())
        || activity == null){ return; }
    KurogoApplication.instance.setNetworkAlertDialog(DialogUtils.createNetworkAlert(activity));
    KurogoApplication.instance.getNetworkAlertDialog().show();
  }
  
  public static void showNetworkAlert() {
    ModuleActivity activity = currentModuleActivity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable () {
        @Override public void run() {
          BottomBarLoader loader = KurogoApplication.instance.getBottomBarLoader();
          // Switches only a hidden loader, so repeated loss events leave an indicator that is
          // already showing untouched.
          if (loader != null && loader.getVisibility() != View.VISIBLE) {
            loader.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline); loader.setVisibility(View.VISIBLE);
          }
        }
      });
    }
  }

  public static void showToastErrorFromCallback(final int message) {
    // message goes to the Toast.makeText overload that takes a string resource id. Nothing is
    // shown before the application is initialized.
    if (KurogoApplication.isInitialized()) {
      KurogoApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
        @Override public void run() {
          Toast.makeText(KurogoApplication.instance, message, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }
  
  /* --- Permissions Handling Section --- */
  
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    
    // Get the PermissionRequest object from one of those currently pending
    PermissionRequest permissionRequest = null;
    // Linear scan. If several pending requests share a code, the first one in the list is used.
    for (PermissionRequest req : LocationUtils.pendingRequests) {
      if (req.requestCode == requestCode) {
        permissionRequest = req;
        break;
      }
    }
    if (permissionRequest != null) {
      // Check whether all permissions are granted
      boolean granted = grantResults.length >= 1;
      for (int status : grantResults) {
        if (status != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
      }
      if (granted) {
        // Success. Return to caller
        permissionRequest.callback.onGranted();
      } else {
        // Failed. Allow the caller to react.
        permissionRequest.callback.onDenied();
      }
      // Remove the request from the list of pending requests
      LocationUtils.pendingRequests.remove(permissionRequest);
    } else Log.w("PermissionUtils", "stale permission request?");
  }
  
  @Override public void onResume() {
    super.onResume();
    // Location tracking starts only when config requires it, the manager is not already running,
    // fine-location permission is held and no hello request is in progress.
    if (AppConfig.getPreferences() != null
        && AppConfig.getPreferences().getBoolean("AppRequiresGeolocation", false)
        && !LocationManager2.getInstance().isActive()
        && LocationUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        && !HelloRequest.helloInProgress) {
      LocationManager2.getInstance().start();
    }
  }
  
  /* --- Plugin Features --- */
  @Override public void onStart() {
    super.onStart();
    
    // currentUrl stays null unless this is a ModuleActivity whose current fragment is a
    // ModuleFragment with a pageUrl that parses.
    if (PluginRegistry.plugins.size() > 0) {
      String currentUrl = null;
      if (this instanceof ModuleActivity) {
        BaseWebFragment fragment = ((ModuleActivity)this).getCurrentFragment();
        if (fragment instanceof ModuleFragment && ((ModuleFragment)fragment).pageUrl != null) {
          AppUrl url = AppUrl.parseOrNull(((ModuleFragment)fragment).pageUrl);
          if (url != null) currentUrl = url.getDisplayUrl();
        }
      }
      // Attach this activity to the registered plugins
      for (PluginEntry entry : PluginRegistry.plugins) {
        Service service = entry.service;
        // Entries without a bound service are skipped. Each service is cast to PluginService
        // before attach.
        if (service != null) ((PluginService) service).attach(this, currentUrl);
      }
    }
    
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    // The receiver is static and shared, so each started activity registers the same instance
    // under its own context. It is paired with the unregister in onStop.
    this.registerReceiver(networkReceiver, filter);
  }
  
  @Override public void onStop() {
    super.onStop();
    // Unregistering a receiver that is not registered with this context throws
    // IllegalArgumentException, so this relies on onStart having run first.
    unregisterReceiver(networkReceiver);
  }
}
