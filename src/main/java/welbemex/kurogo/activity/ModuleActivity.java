package welbemex.kurogo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import app.core.R;
import app.webbridge.handlers.BridgeHandler;
import app.config.AppConfig;
import app.error.AppError;
import app.webpage.BaseWebFragment;
import app.webpage.LoginFragment;
import app.webpage.ModuleFragment;
import app.webpage.SplashFragment;
import app.core.util.LoginBundles;
import app.menu.FragmentRoutes;
import app.menu.MenuModel;
import app.navigation.NavigationHandler;
import app.navigation.PageNavigator;
import app.request.ApiException;
import app.request.HelloRequest;
import app.request.LoginRequest;
import app.request.Network;
import app.request.OutboundLinkRequest;
import app.core.result.WebViewResultHandler;
import app.config.ActionBarSetup;
import app.ui.LoginRunnable;
import app.ui.ModuleLoaderView;
import app.ui.NetworkActivity;
import app.url.AppUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONObject;

/**
 * Activity hosting the module web fragments, the side menu and the action bar.
 */
public class ModuleActivity extends ModuleLoaderView implements LoginRequest.LoginCallback {

    public static final String TAG = ModuleActivity.class.getSimpleName(); // for log messages

    // Used when doing an activity-for-result for a bridge handler
    public SparseArray<BridgeHandler> m_bridgeHandlers;

    // to tell onResume if it needs to update the view with the passed in URL
    public boolean mGotNewIntent = false;

    // State handed to the login request
    public Bundle loginBundle;

    // Offers to reload the page when its content was updated
    public Snackbar updateSnackbar;

    // Dialogs dismissed when the activity pauses
    public final ArrayList<AlertDialog> dialogs = new ArrayList<>();

    public final Runnable invalidateMenuRunnable = new Runnable() {
        @Override
        public void run() {
            ModuleActivity.this.supportInvalidateOptionsMenu();
        }
    };

    /**
     * If a page changes while its module is displayed, opens a snackbar which
     * allows the user to reload the page.
     */
    public final BroadcastReceiver contentUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without extras are ignored completely, and the loader is left as it is.
            if (intent.getExtras() != null) {
                final FragmentRoutes tabOptions = (FragmentRoutes) intent.getExtras().get("PageOptions");
                final String[] content = (String[]) intent.getExtras().get("PageContent");

                updateLoader(false);

                // The duration is in milliseconds, so the snackbar stays for 5 seconds.
                updateSnackbar.setDuration(5000);
                updateSnackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.updateScreenColor));

                if (content != null) {
                    String message = "Content update receiver called for fragment with tag: " + content[0];
                }

                // The single snackbar is reused. Each broadcast replaces the previous action and
                // its captured content.
                updateSnackbar.setAction(R.string.reload, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // content[0] carries the updated page URL. Reload happens only if that URL
                        // still matches the page on screen when the action is clicked, so a stale
                        // snackbar does nothing.
                        if ((content != null) && (content[0] != null)) {
                            AppUrl url = AppUrl.parseOrNull(content[0]);
                            if (url != null) {
                                String contentUrl = url.getDisplayUrl();
                                String currentTag = getCurrentFragment().getTag();

                                // Only reload when the updated content belongs to the current page
                                if ((currentTag != null) && (currentTag.equals(contentUrl))) {
                                    ApiException.reloadPage(ModuleActivity.this, content, tabOptions);
                                }
                            }
                        }
                    }
                });

                updateSnackbar.show();
            }
        }
    };

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, ModuleActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    /**
     * Shows or hides the loader per the given parameter value on the bottom of the webView.
     * @param show: Whether to show the loader or not.
     */
    public void updateLoader(boolean show) {
        Fragment currentFragment = getCurrentFragment();

        if (currentFragment != null && currentFragment.isAdded()) {
            if (show) {
                showBottomLoader();
            } else {
                hideBottomLoader();
            }
        }
    }

    /**
     * Checks the menu item cache and shows an error if it's not available.
     * @param url: The url to check against the cache.
     * @return Returns true if the cache does not have a match for this url, false otherwise.
     */
    public boolean checkMenuItemCache(String url) {

        AppUrl clickedApp = AppUrl.parseOrNull(url);

        // Returning true means the menu item must not be opened. Only URLs that parse but are not
        // cached are blocked.
        if ((clickedApp != null) && !Network.isCached(clickedApp.getDisplayUrl())) {
            // Don't open the menu item and show an error
            Log.w(TAG, "Menu item not in cache, error toast");
            Toast.makeText(this,
                R.string.error_connection_not_established_detail,
                Toast.LENGTH_SHORT).show();
            return true;
        }

        if (KurogoApplication.instance.getCurrentActivity() instanceof NetworkActivity) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(KurogoApplication.instance.getCurrentActivity());
            // The connectivity action is sent through the local broadcast manager. It reaches only
            // receivers registered with that manager, not the system.
            Intent connect = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            localBroadcastManager.sendBroadcast(connect);
        }

        return false;
    }

    /**
     * Dismisses all open dialogs.
     */
    public void dismissDialogs() {
        for (Dialog d : dialogs) {
            if (d != null) d.dismiss();
        }
        dialogs.clear();
    }

    /*  The fragment in the content frame may be out of sync,
        so the checks ensure the returned fragment is active. */
    public BaseWebFragment getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.content_frame);

        // While the splash screen is shown, no web fragment is reported, even if others are still
        // in the manager.
        if (f instanceof SplashFragment) {
            return null;
        }

        if ((f != null) && (f.isVisible() || f.isAdded())) {
            return ((BaseWebFragment) f);
        }

        // The fragment in the content frame can lag behind a transaction, so the first web
        // fragment in the manager that passes the same check is used instead.
        for (Fragment frag : fm.getFragments()) {
            if (frag instanceof BaseWebFragment) {
                if (frag.isVisible() || frag.isAdded()) {
                    return (BaseWebFragment) frag;
                }
            }
        }
        return null;
    }

    public boolean hideCustomView() {
        FrameLayout customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

        // This returns false when there is no full screen view, so callers can fall through to
        // their normal handling.
        if ((customViewContainer == null) || (customViewContainer.getVisibility() == View.GONE)) {
            return false;
        } else {
            customViewContainer.removeAllViews();
            customViewContainer.setVisibility(View.GONE);
            findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
            refreshActionBar();
            return true;
        }
    }

    /**
     * Updates the navigation state of the action bar.
     */
    public void refreshActionBar() {
        final BaseWebFragment currentFragment = getCurrentFragment();
        updateNavigationState(currentFragment);
    }

    /**
     * App config files have changed, update the local models and views.
     */
    public void resetActivity() {
        // show the splash screen while everything is reloaded
        NavigationHandler.showSplash(this);

        // Both view tags are cleared so the anchor and the drawer are built again from the new
        // configuration.
        findViewById(R.id.anchor).setTag(null);
        drawerLayout.setTag(R.id.drawer_layout, null);

        // remove the old views if there are any
        if (menuListView.getFooterViewsCount() > 0) {
            menuListView.removeFooterView(footerView);
            footerView = null;
        }

        // headerView is removed only when more than one header is present.
        if (menuListView.getHeaderViewsCount() > 1) {
            menuListView.removeHeaderView(headerView);
            headerView = null;
        }

        // reload all the data for the configs and menu
        new ConfigTask().execute();
        new MenuTask().execute();

        // set up the site settings and the action bar again
        AppConfig.setup(this);
        ActionBarSetup.apply(this);

        if (AppConfig.getActionBarSetup() != null) {
            applyActionBarSetup(AppConfig.getActionBarSetup());
        }

        refreshMenu();
        // update the shape of the layouts for the configuration
        onConfigurationChanged(getResources().getConfiguration());
        cache.reload();
    }

    /**
     * Starts a login request with the saved state unless the activity is finishing.
     */
    public void startLoginRequest() {
        if (isFinishing()) return;
        LoginRequest login = new LoginRequest(this, loginBundle, AppConfig.getPreferences());
        if (LoginRequest.handleLoginAction(true, this, loginBundle, AppConfig.getPreferences())) {
            login.returnFromLogin();
        }
    }

    /**
     * This assumes the container exists, unlike hideCustomView. The content frame is hidden until
     * hideCustomView shows it again.
     */
    public FrameLayout showCustomView() {
        FrameLayout customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

        customViewContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.content_frame).setVisibility(View.GONE);
        return customViewContainer;
    }

    @Override
    public void menuClick(View view) {
        // item view has the right tag based on the menu item
        AppUrl objectAppUrl = getMenuTag(view);

        // Offline, only uncached items are blocked. Cached items go on to normal navigation.
        if (!KurogoApplication.instance.isOnline()) {
            if (checkMenuItemCache(objectAppUrl.getDisplayUrl())) {
                // don't open menu item
                return;
            }
        }

        BaseWebFragment currentFragment = getCurrentFragment();
        final boolean handled = NavigationHandler.handleUrl(this, objectAppUrl);

        if (!handled) {
            // The home menu item only goes home when the current page is not already the navigation home.
            if (AppConfig.isHomeUrl(objectAppUrl.getDisplayUrl()) && (objectAppUrl.getNativePlugin() == null)) {
                // The home item does nothing if the current page is already the navigation home,
                // so that page is not reloaded.
                if (!(currentFragment instanceof ModuleFragment) || !(((ModuleFragment) currentFragment).isNavigationHome())) {
                    NavigationHandler.goHome(this);
                }
            }
            else if (currentFragment != null) {
                PageNavigator.loadHome(this, objectAppUrl);
            }
            else {
                // no current fragment yet, so navigate directly
                NavigationHandler.navigate(this, objectAppUrl, !"external".equals(objectAppUrl.type));
            }
        }

        // The analytics setting is taken from the saved preference only when that preference reads
        // "true". Boolean.valueOf ignores case and treats null as false.
        if (AppConfig.supportsExternalLinkAnalytics == null) {
            String externalAnalyticsPref = AppConfig.getString("SupportsExternalLinkAnalytics", null);
            if (externalAnalyticsPref != null) {
                if (Boolean.valueOf(externalAnalyticsPref)) {
                    AppConfig.supportsExternalLinkAnalytics = externalAnalyticsPref;
                }
            }
        }

        if (Boolean.valueOf(AppConfig.supportsExternalLinkAnalytics)) {
            // Send Analytics event for navmenu usage (for module and external link menu items)
            Fragment fragment = getCurrentFragment();

            // Only module items and items of type "external" are reported. All other items end the
            // method here.
            if (!objectAppUrl.isModuleUrl()) {
                if ((objectAppUrl.type == null) || (!objectAppUrl.type.equals("external"))) {
                    return;
                }
            }

            OutboundLinkRequest outboundLinkRequest = new OutboundLinkRequest();
            String fragmentTag = fragment == null ? null : fragment.getTag();
            if (fragmentTag != null) {
                AppUrl clickedPage = AppUrl.parseOrNull(fragmentTag);
                if (clickedPage != null) {
                    // The current page must parse to a URL with a non-null type other than
                    // "external", and its route must have a module and a command. Otherwise
                    // nothing is sent.
                    if ((clickedPage.type != null) && (!clickedPage.type.equals("external"))) {
                        FragmentRoutes navigation = FragmentRoutes.parse(clickedPage.getDisplayUrl());
                        if (navigation != null
                                && navigation.module != null
                                && navigation.command != null) {
                            String subtitle = null;

                            // Module and Command
                            outboundLinkRequest.params.put("module", Collections.singletonList(navigation.module));
                            outboundLinkRequest.params.put("command", Collections.singletonList(navigation.command));

                            // URL
                            outboundLinkRequest.params.put("url", Collections.singletonList(objectAppUrl.getDisplayUrl()));

                            // Menu item text (Title and Subtitle)
                            TextView title = (TextView) view.findViewById(R.id.navmenuItemTitle);
                            TextView subtitleView = (TextView) view.findViewById(R.id.navmenuItemSubtitle);

                            // For a title "Maps" and a subtitle "Campus", the text sent is "Maps
                            // Campus".
                            if ((title != null) && !title.getText().toString().isEmpty()) {
                                subtitle = title.getText().toString();
                            }

                            if ((subtitleView != null) && !subtitleView.getText().toString().isEmpty()) {
                                subtitle = (subtitle == null ? "" : subtitle + " ") + subtitleView.getText().toString();
                            }

                            if (subtitle != null && !subtitle.isEmpty()) {
                                outboundLinkRequest.params.put("text", Collections.singletonList(subtitle));
                            }

                            // Area
                            outboundLinkRequest.params.put("area", Collections.singletonList("navmenu"));

                            // Execute the request
                            outboundLinkRequest.execute();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void navigationMenuUpdate(MenuModel menu) {
        // A null menu is ignored. The options menu is invalidated on the UI thread because updates
        // may arrive from background threads.
        if (menu != null) {
            super.navigationMenuUpdate(menu);
            runOnUiThread(invalidateMenuRunnable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result comes back from tab login
        if (requestCode == TabLoginActivity.REQUEST_CODE) {
            // Any tab login result clears the flag. Only a cancelled one leads to further
            // navigation.
            NavigationHandler.isLoginInProgress = false;
            if (resultCode == Activity.RESULT_CANCELED) {
                // login was canceled
                if ((data != null) && (data.getExtras() != null) &&
                    data.getExtras().containsKey(LoginActivity.EXTRA_LOGIN_URL)) {
                    // A cancelled login that returns its URL is handled like a completed login
                    // result.
                    String loginResult = data.getExtras().getString(LoginActivity.EXTRA_LOGIN_URL);
                    handleLoginResult(loginResult);
                } else {
                    // a login run from the content page while on the root of a module
                    if (((toolbar.getTag(R.id.loginLoader) != null) || (getSupportFragmentManager().getBackStackEntryCount() == 0))
                            && NavigationHandler.handlePendingLogin(this)) {
                        return;
                    }
                    // The login is treated as pending only when the toolbar has a login loader tag
                    // or the back stack is empty. In every other case a cancel sends the user
                    // home.
                    NavigationHandler.goHome(this);
                }
            }
            return;
        }

        // result comes from open menu item view
        if (resultCode == 111) {
            // A result of 111 with an empty url falls through to the request code checks below.
            String url = data.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                AppUrl appUrl = AppUrl.parseOrNull(url);
                if (appUrl != null) {
                    NavigationHandler.navigate(this, appUrl, !"external".equals(appUrl.type));
                }
                if (hasWebBridgeHandler(requestCode)) {
                    m_bridgeHandlers.remove(requestCode);
                }
                return;
            }
        }

        // Requests 21 and 512 are matched before the bridge handlers. A handler registered under
        // either code is never run.
        if (requestCode == 21) {
            boolean retry = (resultCode == Activity.RESULT_OK);
            retryPage(retry);
        } else if (requestCode == 512) {
            WebViewResultHandler.onResult(resultCode, data);
        } else if (hasWebBridgeHandler(requestCode)) {
            // Each bridge handler runs at most once and is then removed.
            m_bridgeHandlers.get(requestCode).onResult(resultCode, data);
            m_bridgeHandlers.remove(requestCode);
        }
    }

    /**
     * Application back button handler. Has to handle several special cases where the module
     * is being loaded instead of displayed.
     */
    @Override
    public void onBackPressed() {

        // if the side menu is open, close on back pressed
        if (drawerLayout.isDrawerOpen(drawerView)) {
            // The back steps are checked in order: drawer, loading, full screen view, missing
            // page, loading state, overlays, login, then the parent pop mode.
            drawerLayout.closeDrawer(drawerView);
            return;
        }

        // cancel loading on back pressed
        if (isLoadingNow()) {
            super.onBackPressed();
            return;
        }

        // if a video is full screen, collapse it and return
        FrameLayout customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

        if ((customViewContainer != null) && (customViewContainer.getVisibility() == View.VISIBLE)) {
            hideCustomView();
            return;
        }

        BaseWebFragment activeFragment = getCurrentFragment();
        if (activeFragment == null) {
            finish();
            return;
        }

        if (isLoadingNow()) {
            return;
        }

        // An open update snackbar is dismissed, but back handling continues.
        if (updateSnackbar.isShown()) {
            updateSnackbar.dismiss();
        }

        // remove the last matching view that was added on top of the web view
        WebView webView = activeFragment.webView;
        if (webView != null) {
            List<View> overlays = new ArrayList<>();
            for (int index = 0; index < webView.getChildCount(); index++) {
                View child = webView.getChildAt(index);
                if (BaseWebFragment.isRemovableOverlay(child)) {
                    overlays.add(child);
                }
            }
            // Only the last matching child is removed, the one added most recently, so each back
            // press peels off one overlay.
            if (!overlays.isEmpty()) {
                webView.removeView(overlays.get(overlays.size() - 1));
                return;
            }
        }

        // Only the end of this method or handleLoginResult clears the lock. The branches below
        // that return after goBack or finish leave it set.
        NavigationHandler.isNavigationLocked = true;

        if (activeFragment instanceof LoginFragment) {
            // A login page with arguments is finished through handleLoginResult using its own
            // "url" argument.
            Bundle arguments = activeFragment.getArguments();
            if (arguments != null) {
                handleLoginResult(arguments.getString("url"));
                return;
            }
        }

        if (NavigationHandler.isLoginInProgress) {
            // While a login is in progress, back finishes the login with the URL the web view
            // originally loaded.
            final String originalUrl = activeFragment.webView.getOriginalUrl();
            handleLoginResult(originalUrl);
            return;
        }

        if (!(activeFragment instanceof ModuleFragment)) {
            // we're on a non-module fragment, so pop it
            toolbar.setTitle("");
            NavigationHandler.goBack(this);

            // if webview has title, update the actionbar to reflect that
            BaseWebFragment shownFragment = getCurrentFragment();
            if (shownFragment != null && shownFragment.webView != null
                    && !TextUtils.isEmpty(shownFragment.webView.getTitle()) && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(shownFragment.webView.getTitle());
            }
            return;
        }

        // the current active fragment is now a module fragment

        // finish when the login extra is set and the current page is the site home
        if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey(LoginActivity.EXTRA_LOGIN_URL))) {
            // An activity started with a login URL finishes when back is pressed on the site home
            // page.
            AppUrl currentRoute = AppUrl.parseOrNull(activeFragment.getTag());
            AppUrl homeRoute = AppUrl.parseOrNull(AppConfig.getHomeUrl());

            if ((currentRoute != null) && (homeRoute != null)) {
                if (currentRoute.getDisplayUrl().equals(homeRoute.getDisplayUrl())) {
                    finish();
                    return;
                }
            }
        }

        final ModuleFragment moduleFragment = (ModuleFragment) activeFragment;
        // On the navigation home, back finishes the activity instead of going back.
        if (moduleFragment.isNavigationHome()) {
            // on the navigation home, back leaves the app
            finish();
            return;
        }

        final String parentPopMode = moduleFragment.parentPopMode;

        // if the parent pop mode is not set, go straight back
        if ((parentPopMode == null) || parentPopMode.isEmpty()) {
            // Without a parent pop mode, back behaves as a plain goBack. Modes that are not known
            // names are handled as a parent URL in the default case.
            NavigationHandler.goBack(this);
        } else {
            switch (parentPopMode) {
                case "current":
                    try {
                        // The index found for a fragment is passed to popBackStackImmediate as the
                        // entry id. Flag 0 keeps that entry and pops everything above it.
                        final FragmentManager manager = getSupportFragmentManager();

                        // Only stacks with at least two entries get the redirect comparison. With
                        // fewer entries, and when popToHomeIfEmpty returns false, back does
                        // nothing in this mode.
                        if (!NavigationHandler.popToHomeIfEmpty(this, manager)) {
                            int fragmentCount = manager.getBackStackEntryCount();
                            if (fragmentCount >= 2) {
                                BaseWebFragment currentFragment = getCurrentFragment();
                                BaseWebFragment previousFragment = NavigationHandler.getFragmentAt(this, 0);
                                BaseWebFragment candidateFragment = NavigationHandler.getFragmentAt(this, 1);
                                BaseWebFragment secondPreviousFragment = NavigationHandler.getFragmentAt(this, 2);
                                BaseWebFragment thirdPreviousFragment;
                                if (fragmentCount >= 3) {
                                    thirdPreviousFragment = NavigationHandler.getFragmentAt(this, 3);
                                } else {
                                    thirdPreviousFragment = null;
                                }
                                // When the current fragment sits at the last back stack index,
                                // positions 0 and 1 become the pair that is compared and positions
                                // 2 and 3 the pop targets. Otherwise the current fragment is
                                // compared with position 0, and positions 1 and 2 become the pop
                                // targets.
                                if (NavigationHandler.findFragmentIndex(this, AppUrl.parseOrNull(currentFragment.getTag())) == fragmentCount - 1) {
                                    // the current fragment is the last one, so compare the fragments below it
                                    currentFragment = previousFragment;
                                    previousFragment = candidateFragment;
                                } else {
                                    thirdPreviousFragment = secondPreviousFragment;
                                    secondPreviousFragment = candidateFragment;
                                }
                                boolean isCurrentFragmentOriginalMatch = NavigationHandler.isOriginalMatchingLastAccessed(currentFragment);
                                int secondPreviousFragmentIndex;
                                if (secondPreviousFragment != null) {
                                    secondPreviousFragmentIndex = NavigationHandler.findFragmentIndex(this, AppUrl.parseOrNull(secondPreviousFragment.getTag()));
                                } else {
                                    secondPreviousFragmentIndex = -1;
                                }
                                int thirdPreviousFragmentIndex = -1;
                                if (thirdPreviousFragment != null) {
                                    thirdPreviousFragmentIndex = NavigationHandler.findFragmentIndex(this, AppUrl.parseOrNull(thirdPreviousFragment.getTag()));
                                }
                                // If both compared fragments match their last accessed URL, the
                                // target is the third previous fragment and its last accessed URL
                                // is loaded. If neither matches, the target is the second previous
                                // fragment and its last accessed URL is loaded. In the mixed case
                                // the second previous fragment is popped to and reloaded with its
                                // original URL.
                                if (previousFragment != null) {
                                    boolean isPreviousFragmentOriginalMatch = NavigationHandler.isOriginalMatchingLastAccessed(previousFragment);
                                    if (isCurrentFragmentOriginalMatch && isPreviousFragmentOriginalMatch) {
                                        // two redirects, go back to the third previous fragment
                                        if ((thirdPreviousFragment == null) || (thirdPreviousFragmentIndex < 0)
                                                || !manager.popBackStackImmediate(thirdPreviousFragmentIndex, 0)) {
                                            // Every failure in this block throws, including a
                                            // target that is not a ModuleFragment when it is cast
                                            // below, and the catch sends the user home. A partial
                                            // pop is never left on screen without a page load.
                                            throw new Exception("Third previous fragment is null, or failed to pop backstack.");
                                        }
                                        AppUrl lastAccessedUrlObj = AppUrl.parseOrNull(((ModuleFragment) thirdPreviousFragment).lastAccessedUrl);
                                        if ((lastAccessedUrlObj == null) || (lastAccessedUrlObj.getDisplayUrl() == null)) {
                                            throw new Exception("Last accessed URL is null in third previous fragment.");
                                        }
                                        // Load the last accessed URL.
                                        thirdPreviousFragment.handleUrl(lastAccessedUrlObj);
                                    } else if (!isCurrentFragmentOriginalMatch && !isPreviousFragmentOriginalMatch) {
                                        if ((secondPreviousFragment == null) || !manager.popBackStackImmediate(secondPreviousFragmentIndex, 0)) {
                                            throw new Exception("Second previous fragment is null, or failed to pop backstack.");
                                        }
                                        AppUrl lastAccessedUrlObj = AppUrl.parseOrNull(((ModuleFragment) secondPreviousFragment).lastAccessedUrl);
                                        if ((lastAccessedUrlObj == null) || (lastAccessedUrlObj.getDisplayUrl() == null)) {
                                            throw new Exception("Last accessed URL is null in second previous fragment.");
                                        }
                                        // Load the last accessed URL.
                                        secondPreviousFragment.handleUrl(lastAccessedUrlObj);
                                    } else if ((secondPreviousFragment != null) && manager.popBackStackImmediate(secondPreviousFragmentIndex, 0)) {
                                        // Reload original URL.
                                        String s = "Popped back to second previous fragment, loading original URL: "
                                                + ((ModuleFragment) secondPreviousFragment).originalUrl;
                                        // Passing null asks the fragment to load its own URL
                                        // rather than the last accessed one. If the pop fails in
                                        // this mixed case, nothing else happens.
                                        secondPreviousFragment.handleUrl((AppUrl) null);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        NavigationHandler.goHome(this);
                    }
                    break;
                case "module":
                    // pop to module home
                    BaseWebFragment parent = getCurrentFragment();

                    if (!(parent instanceof ModuleFragment)) {
                        Log.w(TAG, "nav group home not found");
                        if (KurogoApplication.isInForeground()) {
                            NavigationHandler.goHome(this);
                        }
                    } else {
                        AppUrl homeTarget = NavigationHandler.getRouteFromFragment((ModuleFragment) parent);
                        if (homeTarget != null) {
                            // if the URL is in the backstack, navigate up to it, else open it
                            if (getSupportFragmentManager().findFragmentByTag(homeTarget.getDisplayUrl()) != null) {
                                NavigationHandler.navigateUp(this, homeTarget);
                            } else {
                                NavigationHandler.openUrl(this, homeTarget);
                            }
                        } else {
                            if (KurogoApplication.isInForeground()) {
                                NavigationHandler.goHome(this);
                            }
                            Log.w(TAG, "nav group parent not found");
                        }
                    }
                    break;
                case "none":
                    finish();
                    break;
                case "site":
                    NavigationHandler.goHome(this);
                    break;
                default:
                    // An unparsable custom mode falls back to goBack. isRecovering is set before
                    // navigateUp runs.
                    AppUrl parentUrl = AppUrl.parseOrNull(parentPopMode);
                    if (parentUrl != null) {
                        NavigationHandler.isRecovering = true;
                        NavigationHandler.navigateUp(this, parentUrl);
                    } else {
                        NavigationHandler.goBack(this);
                    }
                    break;
            }
        }
        NavigationHandler.isNavigationLocked = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The snackbar is created before the readiness check so that onBackPressed and the content
        // receiver always find it, even when the app is not ready.
        updateSnackbar = Snackbar.make(findViewById(R.id.content_frame), R.string.updateScreen, Snackbar.LENGTH_LONG);
        // Check to make sure the app is ready or quit
        if (!KurogoApplication.instance.isReady()) {
            return;
        }

        Bundle extras = extrasBundle;
        if (extras == null) {
            // default to showing the splash screen
            NavigationHandler.showSplash(this);

            // if a bundle was passed in (notification, etc) use that to set the
            // current url and open it.
        } else {
            AppConfig.setup(this);
            ActionBarSetup.apply(this);

            // a deep link overrides any existing current url
            String deepLink = extras.getString(NotificationActivity.EXTRA_DEEP_LINK);
            // A deep link takes precedence over a "url" extra, and mGotNewIntent is left untouched
            // on this path.
            if (!TextUtils.isEmpty(deepLink)) {
                // DEEP LINKING
                AppUrl path = AppUrl.parseOrNull(deepLink);
                if (path != null) {
                    NavigationHandler.navigate(this, path,
                        !"external".equals(path.type));
                }
            } else {
                mGotNewIntent = false;
                String contentUrl = extras.getString("url");
                if (!TextUtils.isEmpty(contentUrl)) {
                    AppUrl objectAppUrl = AppUrl.parseOrNull(contentUrl);

                    if ((objectAppUrl != null) && (contentUrl != null) && objectAppUrl.hasParam("_kgourl_navigationparent")) {
                        // For example, "…_kgourl_navigationparent=current" becomes
                        // "…_kgourl_navigationparent=site"; any other "current" in the URL stays.
                        String siteParentUrl = contentUrl.replace("_kgourl_navigationparent=current", "_kgourl_navigationparent=site");
                        objectAppUrl = AppUrl.parseOrNull(siteParentUrl);
                    }

                    if ((objectAppUrl != null) && (!NavigationHandler.handleUrl(this, objectAppUrl))) {
                        NavigationHandler.navigate(this, objectAppUrl,
                            !"external".equals(objectAppUrl.type));
                        Log.w(TAG, "module activity set Fragment: " + objectAppUrl.getDisplayUrl());
                    }
                } else {
                    // An empty "url" extra, as set by createIntentForPage for a path without a
                    // display URL, ends up here like a missing one.
                    AppUrl data = AppUrl.fromIntent(getIntent());
                    Bundle extraParams = getIntent().getExtras();

                    if (data != null) {
                        if (extraParams != null) {
                            extraParams.putString("url", data.getDisplayUrl());
                        }
                        NavigationHandler.navigate(this, data,
                            !"external".equals(data.type));
                    } else {
                        Log.w(TAG, "no intent param extra");

                        NavigationHandler.showSplash(this);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Results that arrive after this point find no handler, because hasWebBridgeHandler allows
        // for a null map.
        m_bridgeHandlers = null;
    }

    /**
     * Stores the URL of the new intent so that onResume() can open it.
     *
     * @param intent Intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // if a bundle was passed in (notification, etc) use that to set the
        // current url and open it.
        Bundle extras = intent.getExtras();
        AppUrl path = AppUrl.fromIntent(intent);

        // With no extras and no URL in the intent, the flag stays false and onResume opens nothing
        // new. The absolute URL stored here is what onResume reads under "url".
        if ((extras == null) || (extras.isEmpty())) {
            if (path == null) {
                return;
            } else {
                getIntent().putExtra("url", path.getAbsoluteUrl());
            }
        } else {
            if (path != null) {
                extras.putString("url", path.getAbsoluteUrl());
            }
            getIntent().putExtras(extras);

            BaseWebFragment currentFragment = getCurrentFragment();

            // if we have a new URL, and the current fragment is not null, show the bottom loader
            if (extras.containsKey("url") && (currentFragment != null)) {
                // The loader is shown only if a page is already displayed. onResume hides it again
                // before navigating.
                showBottomLoader();
            }
        }

        // set this to true so onResume() knows to refresh with new intent
        mGotNewIntent = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        BaseWebFragment currentFragment = getCurrentFragment();
        // Dialogs are dismissed before the fragment is notified, and the list is emptied, so none
        // are left attached to a paused activity.
        dismissDialogs();

        if (currentFragment != null) {
            currentFragment.onPause();
        }
        // This pairs with the registration in onResume. On resumes that return early, nothing was
        // registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contentUpdateReceiver);
    }

    /**
     * Handles a notification state passed in the intent, resumes the current
     * web view when returning from another activity, and opens the URL of a
     * new intent.
     */
    @Override
    public void onResume() {

        super.onResume();
        hideBottomLoader();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle intentBundle = getIntent().getExtras();

            if ((intentBundle != null) && intentBundle.containsKey("STATE")) {
                String state = intentBundle.getString("STATE");
                if ((state != null) && !state.isEmpty()) {
                    // clear intent so it is only used once
                    intent.removeExtra("STATE");
                    // The url is read below from the bundle taken before these extras were
                    // removed. The STATE value is handled only once.
                    intent.removeExtra("url");
                    setIntent(intent);

                    switch (state) {
                        case "STATE_NOTIFICATION_RECEIVED":
                            String newurl = intentBundle.getString("url");
                            AppUrl path = AppUrl.parseOrNull(newurl);

                            if (path != null) {
                                Log.w(TAG, "new intent url: " + path.getDisplayUrl());
                                NavigationHandler.navigate(this, path, !"external".equals(path.type));
                            }
                            // Returning here skips the receiver registration below. No content
                            // update snackbar is offered until the next resume.
                            return;
                    }
                }
            }
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(contentUpdateReceiver, new IntentFilter("e.a.y.a"));

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.content_frame);

        // A missing fragment counts as the splash screen, so the cast to BaseWebFragment below
        // only runs on a real page.
        boolean loadingSplash = (f == null) || SplashFragment.TAG.equals(f.getTag());

        // returning from an activity started by an intent
        if (((intent != null) && (intent.getExtras() != null)
                && (intent.getExtras().containsKey(LoginActivity.EXTRA_LOGIN_URL)))
                || (toolbar.getTag(R.id.refresh) != null)
        ) {
            // After a login activity or a refresh tagged on the toolbar, the web view is only
            // resumed, not reloaded.
            Log.w(TAG, "onResume has extra, has tag, do not refresh after return");
            if (!loadingSplash) {
                BaseWebFragment mf = (BaseWebFragment) f;
                if (mf.webView != null) {
                    mf.webView.resumeTimers();
                    mf.webView.onResume();
                }
            }
        } else if (loadingSplash) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            if (!KurogoApplication.instance.isReady()) {
                NetworkActivity.networkErrorAtLaunch(this);
                Log.e(TAG, "no network");
            } else if (HelloRequest.helloAborted) {
                NavigationHandler.showSplash(this);
            }
        } else {
            f.onResume();

            // don't refresh or process any further if we are returning from a
            // startActivityForResult()
            if (toolbar.getTag(R.id.content_frame) != null) {
                // clear the tag so normal behavior resumes
                toolbar.setTag(R.id.content_frame, null);
                // The pending new intent is dropped as well, so a URL delivered while a started
                // activity was open is not opened on this resume.
                mGotNewIntent = false;
                Log.w(TAG, "reset tag to null");
                return;
            }

            if (mGotNewIntent) {
                mGotNewIntent = false;
                if (NavigationHandler.isLoginInProgress) {
                    NavigationHandler.isLoginInProgress = false;
                }

                // onNewIntent sets the flag only after putting a url or other extras into
                // getIntent(), so the extras are expected here.
                if (intent != null) {
                    extrasBundle = intent.getExtras();
                    if (extrasBundle.containsKey("url")) {
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().hide();
                        }

                        String extraData = extrasBundle.getString("url", null);
                        AppUrl path = AppUrl.parseOrNull(extraData);
                        if (path != null) {
                            Log.w(TAG, "new intent url: " + path.getDisplayUrl());
                            NavigationHandler.navigate(this, path,
                                !"external".equals(path.type));
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes the drawer and opens the search URL.
     *
     * @param appSearch appSearch
     */
    @Override
    public void runSearch(AppUrl appSearch) {
        drawerLayout.closeDrawer(drawerView);
        NavigationHandler.openUrl(this, appSearch);
    }

    /**
     * Updates the user menu and refreshes the options menu.
     *
     * @param menu The menu.
     */
    @Override
    public void userMenuUpdate(MenuModel menu) {
        if (menu != null) {
            super.userMenuUpdate(menu);
            runOnUiThread(invalidateMenuRunnable);
        }
    }

    public static Intent createIntentForPage(Context context, AppUrl path) {
        Intent intent = new Intent(context, ModuleActivity.class);

        // clears the existing task before the activity starts
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (path != null) {
            // A null display URL is stored as "", which onCreate treats the same as no URL.
            intent.putExtra("url", path.getDisplayUrl() == null ? "" : path.getDisplayUrl());
        }
        return intent;
    }

    /**
     * The map is created only by startHandlerActivity and set to null in onDestroy.
     */
    public boolean hasWebBridgeHandler(int requestCode) {
        return (m_bridgeHandlers != null) && (m_bridgeHandlers.size() > 0) &&
            (m_bridgeHandlers.indexOfKey(requestCode) >= 0);
    }

    public void handleLoginResult(String loginResult) {
        // Every path clears both the lock and the login flag at the end, and hides the loader.
        NavigationHandler.isNavigationLocked = true;
        AppUrl path = AppUrl.parseOrNull(loginResult);

        if (path != null) {
            AppUrl appUrl = NavigationHandler.getNavParentRoute(path);
            String authority = path.allParams.get("_kgologin_authority");

            Fragment currentFrag = getCurrentFragment();

            if (appUrl != null) {
                // A return URL is followed only when a LoginFragment is on screen. Otherwise the
                // login result is ignored unless it matches the site login authority.
                if ((currentFrag instanceof LoginFragment) &&
                    (currentFrag.getActivity() instanceof ModuleActivity)) {
                    NavigationHandler.navigateUp(this, appUrl);
                }
            } else if ((AppConfig.authority != null) &&
                (AppConfig.authority.equals(authority)) &&
                (AppConfig.getHomeUrl() != null)) {
                PageNavigator.loadUrl(this, AppConfig.getHomeUrl());
            }

            // reset the login loader tag
            getToolbar().setTag(R.id.loginLoader, null);
            NavigationHandler.isLoginInProgress = false;

        } else {
            // A result that does not parse as a URL always goes home.
            NavigationHandler.goHome(this);
        }

        NavigationHandler.isNavigationLocked = false;
        NavigationHandler.isLoginInProgress = false;
        updateLoader(false);
    }

    /**
     * Loads a page in the web view.
     *
     * @param url The URL to load. This can be of any type, KGOURL or not.
     */
    public void loadPage(String url) {
        loadPageAsync(url, true);
    }

    /**
     * Tags the content frame with the URL and starts an AsyncTask which loads it.
     *
     * @param url The URL to load. This can be of any type, KGOURL or not.
     * @param reload Passed on to the load task.
     */
    public void loadPageAsync(String url, boolean reload) {
        // The tag makes onResume skip its refresh once, and lets retryPage find the URL again
        // after a login.
        toolbar.setTag(R.id.content_frame, url);
        new LoadPageTask(reload).execute(this);
    }

    /**
     * Reloads the tagged page after a login, or handles the cancelled login.
     *
     * @param loginSuccess login success
     */
    public void retryPage(boolean loginSuccess) {
        // This is the URL tagged by loadPageAsync. It can be null if onResume has already cleared
        // the tag.
        String url = (String) toolbar.getTag(R.id.content_frame);
        if (loginSuccess) {
            AppUrl appUrl = AppUrl.parseOrNull(url);
            if (LoginBundles.hasValidLogin(appUrl)) {
                new LoadPageTask(url).execute(this);
            } else {
                // Without a valid login, the login activity is started with request code 0. The
                // tag is cleared so onResume refreshes normally afterwards.
                NavigationHandler.startActivityWithRequest(this,
                    LoginActivity.createIntent(this, url), 0);
                toolbar.setTag(R.id.content_frame, null);
            }
        } else {
            handleLoginResult(url);
        }
    }

    /**
     * Launch an activity-for-result given an intent and handler
     *
     * @param intent Intent with the KGOURL
     */
    public void startHandlerActivity(Intent intent, BridgeHandler handler, int requestCode) {
        // A handler stored under an existing request code replaces the previous one.
        if (m_bridgeHandlers == null) {
            m_bridgeHandlers = new SparseArray<>();
        }
        m_bridgeHandlers.put(requestCode, handler);
        NavigationHandler.startActivityWithRequest(this, intent, requestCode);
    }

    /**
     * Applies the action bar style and the drawer state for the given fragment.
     *
     * @param fragment The fragment currently in view.
     */
    public void updateNavigationState(final BaseWebFragment fragment) {
        // hide on the splash screen
        if ((fragment != null) && !SplashFragment.TAG.equals(fragment.getTag())) {
            // get the action bar style for this loaded page and apply it
            ActionBarSetup setup = AppConfig.getActionBarSetup();
            if (setup != null) {
                toolbar.setBackgroundColor(setup.backgroundColor);
                toolbar.setTitleTextColor(setup.titleColor);
            }

            // Until both menus are loaded, pendingActionBar is set and the drawer and title are
            // not updated. Only the colors above are applied.
            if (AppConfig.getNavigationMenu() == null ||
                AppConfig.getUserMenu() == null) {
                pendingActionBar = true;
                return;
            }

            // the drawer home state applies only when both fragments are the navigation home
            boolean needDrawerHome = false;

            // if this is a ModuleFragment
            if (fragment instanceof ModuleFragment) {
                BaseWebFragment currentFragment = getCurrentFragment();
                boolean drawerHome = Boolean.valueOf(AppConfig.getDrawerHome());
                // The drawer home layout needs both the passed fragment and the fragment now on
                // screen to be the navigation home, and the drawer home setting not to be "true".
                // A missing setting counts as false.
                needDrawerHome = (currentFragment instanceof ModuleFragment) &&
                    (((ModuleFragment) currentFragment).isNavigationHome()) && !drawerHome &&
                    (((ModuleFragment) fragment).isNavigationHome());
            }

            // View changes are posted through runOnUiThread so this method can be called from a
            // background thread.
            if (!needDrawerHome) {
                // enable the sidemenu
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().show();

                            // update support actionbar title
                            if (fragment.webView != null) {
                                String webViewTitle = fragment.webView.getTitle();
                                if (webViewTitle != null) {
                                    getSupportActionBar().setTitle(webViewTitle);
                                }
                            }
                        }
                    }
                });
            } else {
                // drawer home: clear and hide the action bar and lock the drawer
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle("");
                            getSupportActionBar().hide();
                        }
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }
                });
            }

        } else {
            // on the splash screen hide the action bar, refresh the options menu
            // and lock the drawer
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    supportInvalidateOptionsMenu();
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            });
        }
    }

    public void sendNativeCallback(int nativeAPIId, JSONObject resultData, AppError err) {
        String json = "null";
        String jsError = "null";
        if (resultData == null) {
            json = "null";
        } else {
            json = resultData.toString();
        }

        // If building the error object fails, the error argument stays null, the same as for a
        // success.
        if (err != null) {
            JSONObject errorObject = new JSONObject();
            try {
                errorObject.put("code", err.code);
                if (err.title != null) {
                    errorObject.put("title", err.title);
                }
                String errMsg = err.getMessage();
                if (errMsg != null) {
                    errorObject.put("message", errMsg);
                }
                // With code 404 and title "Not found" and no message, this gives
                // {"code":404,"title":"Not found"}.
                jsError = errorObject.toString();
            } catch (Exception e) {
                Log.w(TAG, "Unable to build error json object: " + e.toString());
            }
        }

        // Both arguments are inserted as JavaScript literals. For example, id 7, no error and
        // result {"a":1} give kurogo.nativeAPICallback(7, null, {"a":1}).
        final String jsPayload = "kurogo.nativeAPICallback(" + nativeAPIId + ", " + jsError + ", " + json + ")";

        BaseWebFragment webFragment = getCurrentFragment();
        if (webFragment == null || webFragment.webView == null) {
            return;
        }
        WebView webView = webFragment.webView;
        webView.evaluateJavascript(jsPayload, null);
    }

    public void addDialog(AlertDialog dialog) {
        dialogs.add(dialog);
    }

    @Override
    public void onLoginResult(final String loginUrl, final boolean success) {
        // Login results are dropped while the app is inactive.
        if (!KurogoApplication.isInForeground()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty or unparsable URL shows an error toast, but the login is still passed
                // on.
                if (TextUtils.isEmpty(loginUrl) || (AppUrl.parseOrNull(loginUrl) == null)) {
                    Toast.makeText(ModuleActivity.this, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                }
                PageNavigator.login(ModuleActivity.this, loginUrl);
            }
        });
    }

    /**
     * Loads a page in the webView.
     */
    public static class LoadPageTask extends AsyncTask<ModuleActivity, Void, Void> {
        public final boolean reload;
        public String pageUrl;

        /**
         * @param refresh: Whether to refresh the page load
         */
        public LoadPageTask(boolean refresh) {
            // This constructor leaves pageUrl null.
            this.reload = refresh;
        }

        /**
         * @param pageString The URL of the page to load
         */
        public LoadPageTask(String pageString) {
            // Loading a given URL always counts as a reload.
            this.reload = true;
            this.pageUrl = pageString;
        }

        @Override
        public Void doInBackground(ModuleActivity... params) {
            if (params != null) {
                // Only the first activity passed in is used. The work itself runs back on the UI
                // thread through LoginRunnable.
                ModuleActivity activity = params[0];
                activity.runOnUiThread(new LoginRunnable(this, activity));
            }
            return null;
        }
    }
}
