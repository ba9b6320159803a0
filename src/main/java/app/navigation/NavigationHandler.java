/*
 * Routes navigation requests for the module activity. handleUrl first checks for special URL
 * types: site and app switches, contact links, native apps, logins, intent links, external links
 * and activity plugins. Anything it declines goes to PageNavigator.showPage, usually after
 * showScreenLoader has paused the current fragment. Back, up and home navigation work on the
 * support FragmentManager back stack, whose entries are named by page display URLs, so a page can
 * be popped to by name and its fragment found by the same string as a tag. Login moves between a
 * login fragment, a login dialog, a device-credential prompt and TabLoginActivity, chosen by
 * LoginBundles checks and saved authority preferences. Static volatile flags carry navigation and
 * login state shared by every activity in the process.
 */
package app.navigation;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager.BackStackEntry;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.AppIds;
import app.core.AppStrings;
import app.config.AppConfig;
import app.core.UrlPrefixes;
import app.error.AppError;
import app.menu.MenuItem;
import app.core.plugin.ActivityPlugin;
import app.plugin.PluginInfo;
import app.request.HelloTask;
import app.request.LocateSiteRequest;
import app.request.NotificationRegistration;
import app.request.SitesRequest;
import app.ui.NetworkActivity;
import app.url.AppUrl;
import app.util.DialogUtils;
import app.core.util.ExternalLinkUtils;
import app.core.util.LoginBundles;
import app.util.PathUtils;
import app.util.UrlUtils;
import app.webpage.BaseWebFragment;
import app.webpage.LoginDialogFragment;
import app.webpage.LoginFragment;
import app.webpage.ModuleFragment;
import app.webpage.PrefKeys;
import app.webpage.SplashFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONObject;

/**
 * Every member is static, so the class holds no per-instance state; the flags below are shared by
 * all callers in the process.
 */
public class NavigationHandler {

    /**
     * The flags are volatile so that a write from a background thread or a posted Runnable is seen
     * on the UI thread's next read.
     */
    public static volatile boolean isNavigationLocked = false;
    /**
     * When true, navigate skips showing the screen loader but still shows the page.
     */
    public static volatile boolean isRecovering = false;
    /**
     * Every write to this flag shown here clears it: relaunchModule, launchModule,
     * handlePendingLogin and the showLoginFragment runnable.
     */
    public static volatile boolean isLoginInProgress = false;
    public static volatile boolean isReturningFromLogin = false;

    /**
     * The argument is stored unchanged in isReturningFromLogin; the parameter name does not match
     * the field it sets.
     */
    public static void setReturningFromLogin(boolean inProgress) {
        isReturningFromLogin = inProgress;
    }

    /**
     * Shows the splash screen in the content frame and hides the action bar; with a null or
     * finishing activity only a warning is logged.
     */
    public static void showSplash(final ModuleActivity modActivity) {
        if (modActivity != null && !modActivity.isFinishing()) {
            if (modActivity.getSupportActionBar() != null)
                modActivity.getSupportActionBar().hide();

            FragmentManager fm = modActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The transaction is not added to the back stack, so Back cannot return to the
            // fragment it replaced. The SplashFragment.TAG tag lets it be found later by tag.
            ft.replace(AppIds.content_frame, new SplashFragment(), SplashFragment.TAG);
            ft.commit();
            // Runs the commit at once, so the splash is already in place when switchSite calls
            // refreshActionBar right after this method.
            fm.executePendingTransactions();
        } else {
            Log.w("NavigationHandler", "cannot set splash fragment");
        }
    }


    /**
     * Replaces the current activity with a fresh ModuleActivity that opens startWithModule. The
     * current activity is finished after the start request.
     */
    public static void relaunchModule(final AppCompatActivity activity,
        final String startWithModule)
    {
        // do a "hard" refresh, creating a new activity and killing this one
        final Intent moduleIntent = ModuleActivity.createIntent(activity, startWithModule);

        // mark the relaunch unless this activity was started from a login URL
        Bundle bundle = activity.getIntent().getExtras();
        // An activity started with no extras leaves bundle null, so it also gets no OPT_LATENT
        // extra. Only an intent that has extras but lacks the _kgologin_from_url key is marked.
        if (bundle != null && !bundle.containsKey("_kgologin_from_url")) {
            moduleIntent.putExtra(LoginActivity.OPT_LATENT, "true");
        }
        // setFlags overwrites any flags ModuleActivity.createIntent may already have set on the
        // intent, instead of adding to them.
        moduleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);


        activity.startActivity(moduleIntent);
        // startActivity returns before the new activity runs, so the new activity reads this flag
        // as already false.
        isLoginInProgress = false;
        activity.finish();
    }
    /**
     * Moves the app to the site named by url when its normalised address (without a trailing
     * slash) lies outside the current root. A root change is saved in AppConfig. The UI is then
     * rebuilt on the UI thread, or an alert is shown when the change failed.
     */
    public static void switchSite(final AppCompatActivity activity, final AppUrl url) {
        boolean isSiteChangeSuccessful = true;
        // Captured before any change, so the runnable can tell whether the root really moved and a
        // HelloTask is needed.
        final String oldSite = AppConfig.getRootUrl();
        String newSite = UrlUtils.normalizeUrl(url.getDisplayUrl());

        // removing trailing, if it exists
        newSite = PathUtils.removeTrailing(newSite, "/");

        if (!PathUtils.removeTrailing(AppConfig.getRootUrl(), "/").equals(newSite) && !newSite.startsWith(PathUtils.removeTrailing(AppConfig.getRootUrl(), "/") + "/")) { // new base url
            // here we need to compare old root url and new root url
            try {
                // Only a URL carrying _kgourl_siteswitch changes the root; without it this block
                // only sets LocateSiteRequest.loading.
                String siteName= url.allParams.get("_kgourl_siteswitch");
                if(siteName!=null) {
                    boolean updated = false;
                    // When the named site is unknown, a SitesRequest is started before the sites
                    // object is read below.
                    if(AppConfig.findSite(siteName)==null) {
                        new SitesRequest().execute(); // we need to refresh site configs
                    }
                    JSONObject sitesObj = AppConfig.getSitesObject();
                    if(sitesObj!=null) {
                        // org.json's getJSONObject throws JSONException when "sites" is missing.
                        // The catch below turns that into a failed switch and the alert.
                        JSONObject sitesJSON= sitesObj.getJSONObject("sites");
                        if(sitesJSON!=null) {
                            ObjectMapper mapper = new ObjectMapper();
                            // The sites JSON is parsed again with Jackson to look up the entry
                            // named siteName and read its rootURL.
                            JsonNode siteDataTree = mapper.readTree(sitesJSON.toString());
                            if(siteDataTree!=null && siteDataTree.isNull()==false) {
                                if(siteDataTree.has(siteName)) {
                                    JsonNode node = siteDataTree.get(siteName);
                                    if(node!=null && node.isNull()==false && node.has("rootURL")) {
                                        String newRootUrl = node.get("rootURL").asText();
                                        if(newRootUrl!=null) {
                                            // A configured rootURL overrides the address taken
                                            // from the link. It gets the same normalising and
                                            // trailing-slash removal, so later comparisons stay
                                            // consistent.
                                            newSite = UrlUtils.normalizeUrl(newRootUrl);
                                            // removing trailing, if it exists
                                            newSite = PathUtils.removeTrailing(newSite, "/");
                                            AppConfig.setRootUrl(newSite);
                                            AppConfig.save();
                                            updated = true;
                                        }
                                    }
                                }

                            }


                        }

                    }
                    // If the site has no entry or no rootURL, the link's own normalised address
                    // becomes the new root.
                    if(updated==false) {
                        // assume the site exists
                        AppConfig.setRootUrl(newSite);
                        AppConfig.save();
                    }
                }
                // loading is true only for URLs of type "site". Links of type "app" reach logout
                // through handleUrl instead of this method.
                LocateSiteRequest.loading = "site".equals(url.type);
            } catch (Exception e) {
                Log.e("NavigationHandler","Cannot not update root server. Failed with error: " + e.toString());
                isSiteChangeSuccessful = false;
            }
        } else {
            Log.w("NavigationHandler", "Root server URL matches current site. Skipping update");
        }

        if (isSiteChangeSuccessful) {
            // The rest touches fragments, the action bar and activity starts, so it runs on the UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (activity instanceof ModuleActivity) {
                        HelloTask helloRequest = null;

                        // A hello request is built only when the saved root now differs from the
                        // one captured at entry.
                        if (!oldSite.equals(AppConfig.getRootUrl())) {
                            helloRequest = new HelloTask(activity);
                        }

                        // This branch is taken when AppConfig.isSiteUrl does not accept the
                        // display URL: the page is opened directly after the old stack is cleared.
                        // Otherwise the splash is shown and the action bar refreshed.
                        if (!AppConfig.isSiteUrl(url.getDisplayUrl())) {
                            if (helloRequest != null) {
                                // The flag is set before execute, so it is already in place when
                                // the request runs.
                                helloRequest.helloRequest.handleParseErrors = false;
                                helloRequest.execute();
                            }

                            // on a new site we want to clear ui
                            FragmentManager fm = activity.getSupportFragmentManager();

                            if (fm.getBackStackEntryCount() > 0) {
                                // Pops the entry with id 0 and everything above it, inclusive, so
                                // pages from the old site are no longer reachable with Back.
                                fm.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }

                            // The URL is parsed again from its normalised display form; if that
                            // fails, nothing is opened after the stack was cleared.
                            AppUrl mURL = AppUrl.parseOrNull(UrlUtils.normalizeUrl(url.getDisplayUrl()));
                            if (mURL != null) {
                                navigateWithParent((ModuleActivity)activity, mURL);
                            }
                        } else {
                            showSplash((ModuleActivity)activity);
                            ((ModuleActivity) activity).refreshActionBar();
                        }
                    } else {
                        // An activity that is not a ModuleActivity hands the page to a new
                        // ModuleActivity and finishes itself.
                        Intent intent = ModuleActivity.createIntentForPage(activity, url);
                        // A request code of 0 makes startActivityWithRequest use a plain
                        // startActivity with no result expected.
                        startActivityWithRequest(activity, intent, 0);

                        activity.finish();
                    }
                }
            });
        } else {
            // Reached only when the try block above threw; the alert uses the site-switch failure
            // strings.
            Resources res = activity.getResources();
            DialogUtils.showAlert(activity, res.getString(AppStrings.error_site_switch_failed), res.getString(AppStrings.error_site_switch_failed_description));
        }
    }
    // handles special URL types (site and app switches, contact links, native apps, logins,
    // intents, external links and native plugins); returns false for regular page handling
    public static boolean handleUrl(ModuleActivity activity, AppUrl appUrl)  {
        // Site-switch URLs of type "app" log out and those of type "site" switch sites. Any other
        // type returns false and gets regular page handling.
        if (appUrl.isSiteSwitch()) { // site switch
            if (appUrl.type != null && appUrl.type.equals("app")) {
                logout(activity, appUrl);
            } else if (appUrl.type != null && appUrl.type.equals("site")) {
                switchSite(activity, appUrl);
            } else {
                return false;
            }
            return true;
        } else if (appUrl.isContactLink()) {
            // Contact links are always opened outside the app with the display URL.
            ExternalLinkUtils.openExternal(activity, appUrl.getDisplayUrl());
            return true;

        } else if (appUrl.type.equals("native_app")) { // keyword native app
            // The result of openNativeType is returned directly. When no native app and no display
            // URI can be opened, false sends the URL to regular page handling.
            return openNativeType(activity, appUrl);
        } else if (appUrl.isAppLogin()) {
            if (appUrl.hasParam("_kgologin_return_api")) {
                // the end of a login: its return API is called through LoginRunnable
                activity.loadPageAsync(appUrl.getAbsoluteUrl(), false);
                return true;
            }
            // A raw URL beginning with the login prefix opens LoginFragment on the absolute URL.
            if(appUrl.getRawUrl().startsWith(UrlPrefixes.loginPrefix)) {
                LoginFragment.showLogin(activity, appUrl.getAbsoluteUrl());
                return true;
            }
            else {

                // Other app-login URLs are taken only when LoginBundles.isLoginPage accepts them;
                // the rest fall through to the intent check below.
                if (LoginBundles.isLoginPage(appUrl)) {
                    handleLoginRedirect(activity, appUrl);
                    return true;
                }
            }
        }
        
        Uri uri = Uri.parse(appUrl.getAbsoluteUrl());
        boolean noIntentSupport = (uri == null || uri.getScheme() == null) ? true : !uri.getScheme().equals("intent");
        if (!noIntentSupport) {

            ExternalLinkUtils.openIntentUrl(activity, appUrl.getAbsoluteUrl());
            return true;
        }
        

        // External URLs are routed by _kgourl_nativebrowser when present, then by the
        // external-browser flag. Every other type goes through the activity plugin check.
        if (appUrl.type.equals("external")) {
            // the server can choose how an external page is opened
            if (appUrl.hasParam("_kgourl_nativebrowser")) {
                // external_app - open in a native app or the external browser
                // internal, internal_page - left to regular page handling
                // external_embedded - open in the embedded browser
                String browseType = appUrl.allParams.get("_kgourl_nativebrowser");
                // -1 marks an unrecognised value: no case below matches it, so control reaches the
                // external-browser test after the switch.
                int type = -1;
                switch(browseType) {
                    case "external_app":
                        type = 0;
                        break;
                    case "internal":
                        type = 1;
                        break;
                    case "internal_page":
                        type = 2;
                        break;
                    case "external_embedded":
                        type = 3;
                        break;
                }
                switch (type) {
                    case 0: // open in external browser
                        // For external_app, a native app reference is tried first. If
                        // openNativeType returns false, the display URL opens in the external
                        // browser.
                        if (appUrl.hasParam("_kgourl_nativeappreference")) {
                            // external app
                            if (openNativeType(activity, appUrl)) {
                                return true;
                            }
                        }
                        // external browser
                        ExternalLinkUtils.openExternal(activity, appUrl.getDisplayUrl());
                        return true;

                    case 1: // render in our app
                    case 2:
                        // false hands the URL back to the caller, which renders it as an in-app
                        // page.
                        return false;

                    case 3: // open in embedded browser
                        // The EmbeddedBrowser constructor is given the activity and display URL;
                        // the new instance is not stored here.
                        new EmbeddedBrowser(activity, appUrl.getDisplayUrl());
                        return true;
                }
            }
            // Example: _kgourl_externalbrowser equal to "1", or a path that
            // UrlUtils.isExternalPath accepts, opens outside the app. Any other external URL
            // returns false at the end.
            if ("1".equals(appUrl.allParams.get("_kgourl_externalbrowser")) ||
                    UrlUtils.isExternalPath(appUrl.getPath())) {

                ExternalLinkUtils.openExternal(activity, appUrl.getDisplayUrl());
                return true;
            }
        } else {

            PluginInfo pi = appUrl.getNativePlugin();
            // A plugin that is not an ActivityPlugin is only logged. The instanceof test below is
            // false for it and for null, so such URLs fall through to false.
            if (pi!=null && pi instanceof ActivityPlugin == false) {
                Log.w("NavigationHandler","Plugin is not an activity "+pi.name);
            }

            if (pi instanceof ActivityPlugin) {


                PluginInfo pinfo = appUrl.getNativePlugin();
                if (pinfo == null) {
                    return false;
                }

                // The intent targets the plugin's activityClass and carries its extras bundle when
                // one is set.
                final Intent intent = new Intent(activity, pinfo.activityClass);
                ActivityPlugin aplugin = (ActivityPlugin) pinfo;
                // add any extras related to this plugin


                Bundle extras = aplugin.extras;
                if (extras != null) {
                    intent.putExtras(extras);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Request code 45 routes the plugin activity's result back to this activity's
                // onActivityResult.
                activity.startActivityForResult(intent, 45);

                return true;
            }
        }
        return false;
    }



    /**
     * Opens appUrl from the activity, giving handleUrl the first chance. An ordinary page may
     * first send the user back to a named parent page already on the stack.
     */
    public static void openUrl(final ModuleActivity activity, AppUrl appUrl) {

        // When the application reports it is not in the foreground, the request is dropped with
        // only a log line.
        if (!KurogoApplication.isInForeground()) {
            Log.e("NavigationHandler", "App is not in the foreground");
            return;
        }

        if(appUrl == null) { // just show module nothing more
            // navigate replaces a null URL with the site home, so a null here opens the home page.
            navigate(activity, appUrl, true);
        }
        else if (!handleUrl(activity, appUrl)) {

            // handle default navigation/URL types/fall through to regular
            // pagehandling

            BaseWebFragment webFragment = activity.getCurrentFragment();

            // "none", "module", "site" and "current" are keywords rather than URLs; any other
            // non-empty value is treated as the encoded URL of an earlier page.
            String parent = appUrl.getNavigationParent();
            // if there is a specified parent, let's see if we can find it
            if (!TextUtils.isEmpty(parent) && !parent.equals("none") && !parent.equals("module") && !parent.equals("site") && !parent.equals("current")) {
                AppUrl parentFC = AppUrl.parseOrNull(Uri.decode(parent));
                if (parentFC!=null && "web".equals(parentFC.type) && webFragment instanceof ModuleFragment) {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    // Fragments are tagged and back stack entries named with the same display URL,
                    // so one string serves both the lookup and the pop.
                    if (manager.findFragmentByTag(parentFC.getDisplayUrl()) != null) {
                        // the fragment is found in the fragment manager, now
                        // try to pop back to there
                        if (manager.popBackStackImmediate(parentFC.getDisplayUrl(), 0)) {
                            // if the fragment is still there after reloading it
                            // into the single fragment displayed on this
                            // activity, abort the navigation
                            if (activity.getCurrentFragment() != null) {
                                // Returning here means appUrl itself is never shown: the existing
                                // parent page takes its place.
                                return;

                            } else {
                                Log.w("NavigationHandler","bad nav to custom parent: "+parentFC.getDisplayUrl());
                            }
                        }
                    }
                }
            }
            // Reached when there is no usable parent, the parent is not on the stack, or the pop
            // failed.
            PageNavigator.showPage(activity, appUrl);
        }
    }
    /**
     * Clears the in-memory user, session, site, push, device and token fields in AppConfig, then
     * starts an unregister request. A site URL also gets the splash screen.
     */
    public static void logout(final AppCompatActivity activity, AppUrl appUrl) {

        AppConfig.userId = null;
        AppConfig.sessionId = null;
        AppConfig.sitesData=null;
        AppConfig.pushKey = null;
        AppConfig.deviceId = null;
        AppConfig.authToken = null;

        // logging out, remove client from server
        new NotificationRegistration(activity, "unregister").execute();

        // a site URL gets the splash screen on top of the stack
        if(AppConfig.isSiteUrl(appUrl)) {
            // handleUrl, the only caller shown, always passes a ModuleActivity, so this cast holds
            // on that path.
            showSplash((ModuleActivity) activity);
        }
    }
    /**
     * Tries to open the app named by _kgourl_nativeappreference, then the URL's display URI with
     * ACTION_VIEW. Returns true when either is handed off.
     */
    public static boolean openNativeType(ModuleActivity activity, AppUrl reference) {
        Log.w("NavigationHandler","open native type");

        try {

            String appReference = reference.allParams.get("_kgourl_nativeappreference");
            Uri externalAppUri = reference.displayUri;

            // An empty or missing reference returns false at once, even when a display URI exists,
            // so callers fall back to their own route.
            if (TextUtils.isEmpty(appReference)) {
                Log.w("NavigationHandler","bad native app reference parameter");
                return false;
            }
            if (ExternalLinkUtils.openNativeApp(activity, appReference)) {
                return true;
            }
            if (externalAppUri != null) {
                // If no activity can handle the view intent, startActivity throws; the catch below
                // turns that into a false result.
                activity.startActivity(new Intent(
                        Intent.ACTION_VIEW, externalAppUri));
                return true;
            }
        } catch(Exception e) {
            Log.e("NavigationHandler", "Exception in openNativeType: "+e.getMessage());
        }
        return false;
    }
    /**
     * Navigates up to url: pops back past its entry when it is on the stack, else pops one entry,
     * else lets the current fragment handle it.
     */
    public static void navigateUp(ModuleActivity activity, AppUrl url) {
        FragmentManager manager = activity.getSupportFragmentManager();
        int idx = findFragmentIndex(activity, url);
        // Only a positive id counts as a match here; -1 (not found) and an id of 0 both take the
        // single-pop branch below.
        if (idx > 0) {
            // The inclusive pop removes the matching entry as well, so showPage builds url fresh
            // on top of its predecessor.
            if (manager.popBackStackImmediate(idx , FragmentManager.POP_BACK_STACK_INCLUSIVE)) {

                    PageNavigator.showPage(activity, url);
            }

        } else if (manager.popBackStackImmediate()) {
            PageNavigator.showPage(activity, url);

        } else {

            // With nothing to pop, the current fragment loads url itself. If no fragment is shown,
            // the page is shown normally.
            BaseWebFragment frag = activity.getCurrentFragment();
            if (frag != null) {
                frag.handleUrl(url);
            } else {
                PageNavigator.showPage(activity, url);
            }
        }
    }
    /**
     * Returns the back stack entry id, not its position, of the topmost entry named by appUrl's
     * display URL, or -1 when none matches.
     */
    public static int findFragmentIndex(ModuleActivity activity, 
            AppUrl appUrl) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // The scan runs from the top down to index 1, so the bottom entry at index 0 is never
        // matched.
        for (int i = manager.getBackStackEntryCount()-1; i > 0; i--) {
            BackStackEntry entry = manager.getBackStackEntryAt(i);
            if (entry.getName() != null) {
                BackStackEntry record = entry;
                if (record.getName().equals(appUrl.getDisplayUrl())) {
                    // The id is what popBackStackImmediate(int, int) expects, as used by
                    // navigateUp.
                    return record.getId();
                }
            }
        }
        return -1;
    }

    /**
     * Like openUrl, it first tries to return to a named parent page already on the stack;
     * otherwise it goes through navigate with a duplicates setting chosen from the parent and URL
     * type.
     */
    public static void navigateWithParent(ModuleActivity activity, AppUrl newUrl) {
        BaseWebFragment webFragment = activity.getCurrentFragment();
        // Unlike openUrl, only null is excluded before the keyword checks, so an empty parent
        // string also takes the parent branch.
        String parent = newUrl.getNavigationParent();
        // if there is a specified parent, let's see if we can find it
        if (parent != null && !parent.equals("none")
                && !parent.equals("module") && !parent.equals("site")
                && !parent.equals("current")) {

            AppUrl parentFC = AppUrl.parseOrNull(Uri.decode(parent));
            if (parentFC!=null && "web".equals(parentFC.type) && (webFragment instanceof ModuleFragment)) {
                FragmentManager manager = activity.getSupportFragmentManager();

                if (manager.findFragmentByTag(parentFC.getDisplayUrl()) != null) {
                    // the fragment is found in the fragment manager, now try to pop back to there
                    if (manager.popBackStackImmediate(parentFC.getDisplayUrl(), 0)) {
                        // if the fragment is still there after reloading it into the single fragment displayed
                        // on this activity, abort the navigation
                        if (activity.getCurrentFragment() != null) {
                            return;
                        } else {
                            Log.w("NavigationHandler","bad nav to custom parent: "+parentFC.getDisplayUrl());
                        }
                    }
                }
            }
            // A URL parent that was not reached always allows duplicates, so navigate shows the
            // screen loader unless recovering.
            navigate(activity, newUrl, true);
        } else {
            // Example: type "external" gives false, so an internal_page external link skips the
            // loader; a null type also gives false.
            navigate(activity, newUrl, newUrl.type != null && !newUrl.type.equals("external"));
        }
    }
    // opens the URL, falling back to the site home when it is null
    public static void navigate(ModuleActivity activity, AppUrl appUrl, boolean allowDuplicates) {

        // When the home URL itself cannot be parsed, appUrl stays null and nothing is opened.
        if (appUrl == null) {
            appUrl = AppUrl.parseOrNull(AppConfig.getHomeUrl());
            Log.e("NavigationHandler", "null parameter, going to site home");
        }

        if (appUrl != null && !handleUrl(activity, appUrl)) {

            // The loader is skipped while recovering. With allowDuplicates false it is also
            // skipped for URLs whose _kgourl_nativebrowser is "internal_page". Example: false with
            // "internal" still shows it.
            if(isRecovering==false && (allowDuplicates
                    || !(appUrl.hasParam("_kgourl_nativebrowser") && "internal_page".equals((appUrl.allParams.get("_kgourl_nativebrowser")))))) {
                showScreenLoader(activity.getCurrentFragment(), activity);
            }

            // showPage runs for every URL handleUrl declines, whether or not the loader was shown.
            PageNavigator.showPage(activity, appUrl);
        }

    }
    /**
     * Posts to the UI thread: an attached fragment is paused and the bottom loader shown, and the
     * action bar title is cleared even when the fragment is null.
     */
    public static void showScreenLoader(final BaseWebFragment fragment,final ModuleActivity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.w("NavigationHandler", "screen change shows loader");
                if(fragment!=null && fragment.isAdded()) {
                    // onPause is called as a plain method here, outside the fragment's lifecycle
                    // callbacks.
                    fragment.onPause();

                    activity.showBottomLoader();
                }
                // reset action bar title
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setTitle("");
                }
            }
        });
    }
    /**
     * Looks up the fragment's route key in the configured menu items and returns that item's URL.
     * It returns null for a missing route, an empty key, no menu or no item.
     */
    public static AppUrl getRouteFromFragment(ModuleFragment moduleFragment) {
        AppUrl matchingUrl = null;
        if (moduleFragment.route != null && (!TextUtils.isEmpty(moduleFragment.route.key))) {
            String key = moduleFragment.route.key;
            if (AppConfig.getMenuItems() != null) {
                final MenuItem item = (MenuItem) AppConfig.getMenuItems().get(key);
                if (item != null) {
                    matchingUrl = item.url;
                }
            }
        }
        return matchingUrl;
    }

    /**
     * On the UI thread, replaces the content frame with a LoginFragment for the login URL and
     * pushes it on the back stack. The action bar is shown afterwards.
     */
    public static void showLoginFragment(final ModuleActivity activity, final AppUrl appUrl) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Cleared before the URL check, so the flag is reset even when no login URL is
                // found and nothing is shown.
                isLoginInProgress = false;
                String loginUrl = LoginBundles.getLoginUrl(activity, appUrl);
                if (loginUrl != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    Fragment fragment = new LoginFragment();
                    Bundle args = new Bundle();
                    args.putString("url", loginUrl);
                    fragment.setArguments(args);

                    // The fragment is tagged with the absolute URL, while its back stack entry
                    // below is named with the display URL.
                    transaction.replace(AppIds.content_frame, fragment,
                            appUrl.getAbsoluteUrl());

                    // add the transaction to the back stack under the display URL
                    String backStackName = appUrl.getDisplayUrl();
                    // addToBackStack would reject such a transaction anyway; this check fails
                    // first with its own message.
                    if (!transaction.isAddToBackStackAllowed()) {
                        throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
                    }
                    transaction.addToBackStack(backStackName);
                    // commitAllowingStateLoss lets the commit run even after the activity saved
                    // its state; the transaction may then be lost if that state is restored.
                    transaction.commitAllowingStateLoss();
                    // Executes the commit now, so the login fragment is in place before the action
                    // bar is shown.
                    fragmentManager.executePendingTransactions();

                    if (activity.getSupportActionBar() != null)
                        activity.getSupportActionBar().show();
                }
            }
        });
    }

    /**
     * When a pending login URL is stored and parses, shows that page, clears the toolbar's
     * loginLoader tag and the login flag, and returns true.
     */
    public static boolean handlePendingLogin(ModuleActivity sender) {

        if (AppConfig.pendingLoginUrl != null) {


            AppUrl appUrl = AppUrl.parseOrNull(AppConfig.pendingLoginUrl);
            if  (appUrl != null) {
                PageNavigator.showPage(sender, appUrl);

                // Setting the keyed tag to null removes the value stored under AppIds.loginLoader.
                sender.getToolbar().setTag(AppIds.loginLoader,null);
                isLoginInProgress = false;
                return true;
            }
            else {
                return false;
            }

        }
        return false;


    }

    /**
     * Same hard restart as relaunchModule, but the new intent never gets the OPT_LATENT extra.
     */
    public static void launchModule(final AppCompatActivity activity, final String startWithModule) {

        // do a "hard" refresh, creating a new activity and killing this one
        final Intent moduleIntent = ModuleActivity.createIntent(activity, startWithModule);
        moduleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        activity.startActivity(moduleIntent);
        isLoginInProgress = false;
        activity.finish();
    }

    /**
     * Pops back to the first entry, hides the action bar under the condition below, and loads the
     * home URL.
     */
    public static void goHome(ModuleActivity activity) {
        final FragmentManager fm = activity.getSupportFragmentManager();


        if (fm.getBackStackEntryCount() > 0) {
            // popBackStackImmediate(0, 0) pops every entry above the one with id 0 but keeps that
            // entry.
            fm.popBackStackImmediate(0, 0);

        }


        // Boolean.parseBoolean gives false for null or any value other than "true"
        // (case-insensitive). So with a home module set, the bar is hidden unless the setting
        // reads "true".
        if (AppConfig.getHomeModule()!=null && !Boolean.parseBoolean(AppConfig.getActionBarHidden())
                && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }
        PageNavigator.loadUrl(activity, AppConfig.getHomeUrl());
    }

    // user has clicked back button
    public static void goBack(final ModuleActivity activity) {

        final FragmentManager fm = activity.getSupportFragmentManager();
        boolean isEmpty = false;

        // An empty back stack sends the user home and ends the method, the same as
        // popToHomeIfEmpty.
        if (fm.getBackStackEntryCount() < 1) {
            isEmpty = true;
            goHome(activity);
        }
        if(isEmpty) {
            return;
        }


        BaseWebFragment fragment = activity.getCurrentFragment();
        // Kept so later steps can tell whether a pop really shrank the stack.
        final int initialCount = fm.getBackStackEntryCount();

        // First Back inside a ModuleFragment that has moved away from its original URL: the
        // fragment handles null without popping. alreadyNavigatedBack makes the next Back pop the
        // stack instead.
        if (fragment != null && fragment instanceof ModuleFragment &&
                !isOriginalMatchingLastAccessed(fragment)
                && !((ModuleFragment) fragment).alreadyNavigatedBack)
        {

            // the current fragment has not yet been navigated back to the original
            // url, go back
            ((ModuleFragment) fragment).setLastAccessedUrl((String)null);

            ((ModuleFragment) fragment).alreadyNavigatedBack = true;

            fragment.handleUrl((AppUrl) null);
            return;

        }

        // Pops the top entry; the fragment now shown decides what page to return to.
        if (fm.popBackStackImmediate()) {

            fragment = activity.getCurrentFragment();
            if (fragment != null) {
                if (fragment instanceof ModuleFragment) {
                    // navigate back to the page stored in lastAccessedUrl, which might be empty
                    String url = ((ModuleFragment)fragment).lastAccessedUrl; // can be null

                    ((ModuleFragment) fragment).setLastAccessedUrl((String) null);
                    // A stored last URL is reopened in the revealed fragment. Otherwise the
                    // fragment is marked as navigated back and handles null.
                    if (url != null) {
                        fragment.handleUrl(AppUrl.parseOrNull(url));

                    } else {
                        // no page to go back to

                        ((ModuleFragment) fragment).alreadyNavigatedBack = true;

                        fragment.handleUrl((AppUrl) null);
                    }

                    return;

                } else {
                    // A fragment that is not a ModuleFragment handles null only when the pop
                    // really removed an entry.
                    if (fm.getBackStackEntryCount() < initialCount) {
                        fragment.handleUrl((AppUrl) null);
                        return;
                    }
                }
            }
        }

        // Reached when the pop failed or the revealed fragment did not return; count is the
        // current stack size.
        final int count = fm.getBackStackEntryCount();
        if(count >= 1) {
            BackStackEntry bsEntry = fm.getBackStackEntryAt(count - 1);

            // When this pop does not succeed, the top entry's name, a display URL, is loaded as a
            // page instead.
            if (!fm.popBackStackImmediate(bsEntry.getName(), 0)) {
                PageNavigator.loadUrl(activity, bsEntry.getName());
                return;
            }
            fragment = activity.getCurrentFragment();
            // After a successful pop, the new fragment handles null only if the stack is now
            // smaller than count.
            if (fragment != null && fm.getBackStackEntryCount() < count) {
                fragment.handleUrl((AppUrl) null);
                return;
            }
        } else { // back stack is empty
            fragment = activity.getCurrentFragment();
            // With an empty stack, the current fragment's referer is the only way back. An empty
            // referer is logged and falls through to home.
            if(fragment!=null && !TextUtils.isEmpty(fragment.referer)) {
                AppUrl content = AppUrl.parseOrNull(fragment.referer);
                // The referer page must still exist as a fragment tagged with its display URL
                // before a pop to it is tried.
                if (content!=null && fm.findFragmentByTag(content.getDisplayUrl()) != null) {
                    if (fm.popBackStackImmediate(content.getDisplayUrl(), 0)) {
                        fragment = activity.getCurrentFragment();
                        if (fragment != null
                                && fm.getBackStackEntryCount() < count) {
                            fragment.handleUrl((AppUrl) null);
                            return;
                        }
                    }
                    // Reached when the pop failed or the check above did not return; the referer
                    // page is then shown fresh.
                    PageNavigator.showPage(activity, content);
                    return;
                }
            } else {
                Log.e("NavigationHandler","pop missed refer url, falling through to home");
            }
        }

        // nothing to go back to, so go home
        Log.w("NavigationHandler","pop fell through, error to home");
        // Every path that did not return above ends on the home page.
        goHome(activity);
    }

    /**
     * Chooses the login route. When login is required, either startLogin (for an authority with a
     * saved preference) or the login fragment is used. Otherwise TabLoginActivity is started for a
     * result.
     */
    public static void handleAuthRoute(ModuleActivity activity, AppUrl authRoute) {
        if (LoginBundles.isLoginRequired(authRoute)) {
            showScreenLoader(activity.getCurrentFragment(), activity);

            // Both must hold: the URL has an authority, and a preference exists under the key
            // PrefKeys builds from its _kgologin_authority value.
            if (LoginBundles.hasAuthority(authRoute) && AppConfig.getPreferences().contains(PrefKeys.forAuthority(authRoute.allParams.get("_kgologin_authority")))) {
                startLogin(activity, authRoute);
            } else {
                // not a special authority
                showLoginFragment(activity, authRoute);
            }
        } else {
            Intent loginIntent = TabLoginActivity.createIntent(activity, authRoute);
            int requestCode = TabLoginActivity.REQUEST_CODE;
            // setFlags replaces any flags TabLoginActivity.createIntent set on the intent.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (requestCode == 0) {
                activity.startActivity(loginIntent);
            } else {
                // Request code TabLoginActivity.REQUEST_CODE routes the login result back to this
                // activity.
                activity.startActivityForResult(loginIntent, requestCode);
            }
        }
    }


    /**
     * Shows the loader, then starts a login directly for an authority with a saved preference, or
     * defers to handleAuthRoute for every other login page.
     */
    public static void handleLoginRedirect(ModuleActivity activity, final AppUrl appUrl) {
            showScreenLoader(activity.getCurrentFragment(), activity);

            SharedPreferences prefs = AppConfig.getPreferences();

            if (LoginBundles.hasAuthority(appUrl) && prefs.contains(PrefKeys.forAuthority(appUrl.allParams.get("_kgologin_authority")))) {
                startLogin(activity, appUrl);
            } else {
                handleAuthRoute(activity, appUrl);
            }
    }
    /**
     * Starts a login for a URL with an authority, through a login dialog or a device-credential
     * prompt. A URL without one goes to handleAuthRoute.
     */
    public static void startLogin(ModuleActivity activity, AppUrl appUrl) {
        BaseWebFragment bwf = activity.getCurrentFragment();
        if(bwf!=null) {
            showScreenLoader(bwf, activity);
        }

        if (LoginBundles.hasAuthority(appUrl)) {

            if (LoginDialogFragment.canShow(activity)) {
                // The referer is added before getAbsoluteUrl is read, so the dialog URL carries
                // it.
                appUrl.addParam("_kgologin_referer_url", LoginBundles.getRefererUrl(activity, appUrl));

                String dialogUrl = appUrl.getAbsoluteUrl();

                LoginDialogFragment dialog = new LoginDialogFragment();

                Bundle args = new Bundle();
                args.putString("url",dialogUrl);
                dialog.setArguments(args);

                // The dialog is shown with LoginActivity.OPT_LATENT as its fragment tag.
                dialog.show(activity.getSupportFragmentManager(), LoginActivity.OPT_LATENT);

            } else {

                String dialogUrl = appUrl.getAbsoluteUrl();

                // confirm the device credentials before continuing
                KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                // A null KeyguardManager leaves only the loader shown above; no login step
                // follows.
                if (keyguardManager != null) {
                    // KeyguardManager returns null here when no secure lock screen is set, which
                    // leads to the else branch below.
                    Intent keyIntent = keyguardManager.createConfirmDeviceCredentialIntent(activity.getString(AppStrings.opt_title),
                            activity.getString(AppStrings.confirm_credential_msg));

                    // The dialog URL is stored on the toolbar's tag under the AppIds.content_frame
                    // key, so it outlasts this call while the credential screen is open.
                    activity.getToolbar().setTag(AppIds.content_frame,dialogUrl);

                    showScreenLoader(activity.getCurrentFragment(), activity);

                    if (keyIntent != null) {
                        // Request code 21 routes the credential result back to this activity's
                        // onActivityResult.
                        activity.startActivityForResult(keyIntent, 21);
                    } else {
                        AppUrl parsedUrl =  AppUrl.parseOrNull(dialogUrl);
                        // no device credential to confirm: the login page, as without a kept login
                        if (LoginBundles.isLoginRequired(parsedUrl)) {
                            // A URL that requires login gets the login fragment; any other goes to
                            // handleAuthRoute, which then starts TabLoginActivity.
                            showLoginFragment(activity, parsedUrl);
                        } else {
                            handleAuthRoute(activity, parsedUrl);
                        }
                    }
                }
            }

        } else {

            // From this branch handleAuthRoute only reaches showLoginFragment or TabLoginActivity,
            // because hasAuthority is false, so it never calls startLogin again.
            handleAuthRoute(activity, appUrl);

        }

    }

    /**
     * Asks the system KeyguardManager whether a secure lock screen is set; the context must supply
     * that service.
     */
    public static boolean isKeyguardSecure(Context modActivity) {

        return ((KeyguardManager) modActivity.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }

    /**
     * Replaces the intent's flags, then starts it; a request code of 0 means no result is
     * expected.
     */
    public static void startActivityWithRequest(AppCompatActivity activity, Intent intent, int requestCode) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // normal start
        if (requestCode == 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Opens appUrl unless the activity is null or finishing. External URLs go through navigate
     * without duplicates; the rest get handleUrl, then the loader when a fragment is shown, then
     * showPage.
     */
    public static void loadUrlInActivity(ModuleActivity activity, AppUrl appUrl) {

        if (activity == null || activity.isFinishing()) {
            return;
        }

        if ("external".equals(appUrl.type)) {
            // navigate runs handleUrl itself, so external URLs are not checked twice.
            NavigationHandler.navigate(activity, appUrl, false);
        } else {
            if (!handleUrl(activity, appUrl)) {
                BaseWebFragment fragment = activity.getCurrentFragment();

                if (fragment != null) {
                    showScreenLoader(fragment, activity);
                }

                PageNavigator.showPage(activity, appUrl);

            }
        }

    }


    /**
     * Turns a URL's navigation parent into the page to return to: keywords "current", "none" and
     * "module" give null, and "site" gives the home page.
     */
    public static AppUrl getNavParentRoute(AppUrl url) {

        // without a navigation parent the referer URL is used
        if (!TextUtils.isEmpty(url.getNavigationParent())) {
            String navigationParent = url.getNavigationParent();
            if(navigationParent.equals("current") || navigationParent.equals("none") || navigationParent.equals("module")) {
                return null;
            }
            else if(navigationParent.equals("site")) {
                return AppUrl.parseOrNull(AppConfig.getHomeUrl());
            }
            else {
                try {
                    return AppUrl.parseOrNull(URLDecoder.decode(url.getNavigationParent(), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.e("NavigationHandler", "error with Nav parent decoding for Auth API " + e.getMessage());
                }
            }
        } else if (url.hasParam("_kgologin_referer_url")) {
            // Used only when the navigation parent is empty or missing.
            return AppUrl.parseOrNull(LoginBundles.getParamValue(url, "_kgologin_referer_url"));
        }
        return null;
    }
    /**
     * Goes home and returns true when the back stack is empty; otherwise leaves the stack alone
     * and returns false.
     */
    public static boolean popToHomeIfEmpty(ModuleActivity activity, FragmentManager fm) {
        if (fm.getBackStackEntryCount() < 1) {

            goHome(activity);
            return true;
        }
        return false;
    }

    /**
     * Returns the fragment of the back stack entry pos places below the top, found by the entry's
     * name as a tag. Example: with 3 entries, pos 0 reads index 2 and pos 3 returns null.
     */
    public static BaseWebFragment getFragmentAt(ModuleActivity activity, int pos) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() >= pos + 1) {
            BackStackEntry backStackEntry = fm
                    .getBackStackEntryAt(fm.getBackStackEntryCount() - pos - 1);
            // An entry without a name cannot be matched to a tag, so null is returned.
            if (!TextUtils.isEmpty(backStackEntry.getName())) {
                return (BaseWebFragment) fm.findFragmentByTag(backStackEntry.getName());
            } else {
                return null;
            }
        }
        return null;
    }


    /**
     * Tells whether a ModuleFragment is still on its starting page. It is when the last accessed
     * URL's navigation parent is "current" (any case), or its display URL equals the original's.
     */
    public static boolean isOriginalMatchingLastAccessed(BaseWebFragment frag) {
        if (!(frag instanceof ModuleFragment)) {

            return false;
        }
        ModuleFragment mf = (ModuleFragment)frag;
        AppUrl original = AppUrl.parseOrNull(mf.originalUrl);
        AppUrl lastaccessed = AppUrl.parseOrNull(mf.lastAccessedUrl);


        // False when the fragment's original or last accessed URL is missing, cannot be parsed, or
        // has no display URL.
        if (original!=null && original.getDisplayUrl() != null && lastaccessed!=null
                && lastaccessed.getDisplayUrl() != null) {
            String gmom = "getFragmentOriginalMatchesLastAccessed | "
                    + "Original URL: "
                    + original.getDisplayUrl()
                    + " | Current URL: "
                    + lastaccessed.getDisplayUrl();
        } else {
            return false;
        }

        if (lastaccessed.getNavigationParent() != null
                && lastaccessed.getNavigationParent().equalsIgnoreCase("current")) {
            return true;

        } else {
            if (original
                    .getDisplayUrl()
                    .equals(lastaccessed
                            .getDisplayUrl())) {
                return true;
            } else {
                return false;
            }
        }

    }



    /**
     * Opens ErrorActivity for the error, but only while the application reports it is in the
     * foreground; otherwise only a warning is logged.
     */
    public static void showError(Context context, AppError error) {
        if (!KurogoApplication.isInForeground()) {
            Log.w("NavigationHandler","cannot display error: "+error.message);

            return;
        }
        Intent intent = ErrorActivity.createIntent(context, error);
        // A NetworkActivity context starts the error screen itself. Any other context uses the
        // application's current activity to start it.
        if (context instanceof NetworkActivity) {
            Activity activity = (AppCompatActivity) context;
            // setFlags replaces any flags ErrorActivity.createIntent set on the intent, on both
            // branches.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        } else {
            Activity activity = KurogoApplication.instance.getCurrentActivity();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }
}
