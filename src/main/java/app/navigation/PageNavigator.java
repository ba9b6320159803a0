package app.navigation;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.webpage.BaseWebFragment;
import app.webpage.BrowserFragment;
import app.webpage.InternalPageFragment;
import app.webpage.ModuleFragment;

import app.request.Network;

import app.url.AppUrl;

import app.AppIds;

import app.error.BridgeError;

import app.menu.FragmentRoutes;

import app.config.AppConfig;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class PageNavigator {
    /**
     * When true, the next commitFragment commits with commitAllowingStateLoss() instead of commit()
     * and then clears the flag, so it applies to exactly one commit.
     */
    public static boolean backStackPending = false;

    /**
     * Loads the login URL, or the home URL if the login URL is not valid.
     */
    public static void login(final ModuleActivity activity, String loginUrl) {
        // The loader is shown before the URL check. If neither the login URL nor AppConfig.getHomeUrl()
        // parses, no request is sent and the loader is hidden again.
        activity.updateLoader(true);

        // If the Url parameter is not valid, go home instead.
        if (TextUtils.isEmpty(loginUrl) || AppUrl.parseOrNull(loginUrl) == null) {
            loginUrl = AppConfig.getHomeUrl();
        }

        final AppUrl appUrl = AppUrl.parseOrNull(loginUrl);
        if (appUrl != null) {
            Network.enqueue(appUrl.getDisplayUrl(),
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException exception) {
                            PageCallback.handleFailure(exception, activity);
                            // Both outcomes clear the login flags, after the failure or response
                            // has been handled.
                            NavigationHandler.isLoginInProgress = false;
                            NavigationHandler.setReturningFromLogin(false);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            PageCallback.handleResponse(activity, response, appUrl);
                            NavigationHandler.isLoginInProgress = false;
                            NavigationHandler.setReturningFromLogin(false);
                            activity.getToolbar().setTag(AppIds.loginLoader, null);
                        }
                    }
            );
        } else {
            activity.updateLoader(false);
        }
    }

    /**
     * Loads a URL.
     *
     * @param activity the activity running the app.
     * @param url the URL to load.
     */
    public static void loadUrl(final ModuleActivity activity, final String url) {
        final AppUrl appUrl = AppUrl.parseOrNull(url);

        // A null or unparsable URL loads the home page instead.
        if (url == null || appUrl == null) {
            Log.e("PageNavigator", "URL string passed to fragment maker is null, going back home instead.");
            loadHomePage(activity);
        } else {
            showPage(activity, appUrl);
        }
    }

    public static String[] parseResponse(Response response) {
        ResponseBody body = response.body();
        MediaType contentType = body.contentType();

        // Get content type information
        String[] pageData = new String[4];
        // Content-Type is split at the first ';' only. For example, "application/pdf" gives MIME
        // type application/pdf and the default utf-8. A missing or empty header gives text/html
        // and utf-8.
        if (contentType != null && !TextUtils.isEmpty(contentType.toString())) {
            String[] splitMime = contentType.toString().split(";", 2);
            if (splitMime.length == 0) {
                pageData[2] = "text/html";
                pageData[3] = "utf-8";
            } else {
                if (TextUtils.isEmpty(splitMime[0])) {
                    pageData[2] = "text/html";
                } else {
                    pageData[2] = splitMime[0].trim();
                }
                if (splitMime.length > 1) {
                    if (TextUtils.isEmpty(splitMime[1])) {
                        pageData[3] = "utf-8";
                    } else {
                        pageData[3] = splitMime[1].trim();
                    }
                } else {
                    pageData[3] = "utf-8";
                }

            }
        } else {
            pageData[2] = "text/html";
            pageData[3] = "utf-8";
        }
        //(pageData[0], pageData[1]) == (url, html) is what is loaded into the web view.
        pageData[0] = response.request().url().toString();

        try {
            // If the body cannot be read, the whole result is null, and callers treat that as a
            // page without a body.
            pageData[1] = body.string();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PageNavigator", "i/o exception in fragment: " + e.getMessage());
            BridgeError.report(112, null);
            Log.w("PageNavigator", "have a Kurogo Error");
            return null;
        }
        return pageData;
    }

    public static void showPage(ModuleActivity activity, AppUrl appUrl) {
        BaseWebFragment currentFragment = activity.getCurrentFragment();

        // When handleUrl takes the URL, no network request is made here.
        if (NavigationHandler.handleUrl(activity, appUrl)) {
            // don't use common browser if we are handling a known URL.
        } else {
            activity.updateNavigationState(currentFragment);
            PageCallback pageCallback = new PageCallback(activity, appUrl);

            Request.Builder builder = Network.requestBuilder(appUrl.getDisplayUrl());

            // Without a builder, no request is sent and no callback runs.
            if (builder != null) {
                // if there's already a fragment, set its tag as the referer
                if (currentFragment != null) {
                    // Fragment tags are set to the display URL in commitFragment, so the referer
                    // is the previous page's URL. The bottom loader is shown only when a current
                    // fragment exists.
                    String referer = currentFragment.getTag();
                    activity.showBottomLoader();
                    // don't add the referer if it is the URL being loaded
                    if ((referer != null) && !referer.equals(appUrl.getDisplayUrl())) {
                        builder.addHeader("Referer", referer);
                    }
                }
                Request request = builder.build();
                // The rebuilt request applies only to the first load after login, because the flag
                // is cleared right after it is sent.
                if (NavigationHandler.isReturningFromLogin) {
                    OkHttpClient client = Network.getClient();
                    Request.Builder forcedBuilder = request.newBuilder();
                    forcedBuilder.cacheControl(CacheControl.FORCE_NETWORK);
                    request = forcedBuilder.build();
                    client.newCall(request).enqueue(pageCallback);
                    NavigationHandler.setReturningFromLogin(false);
                } else {
                    Network.getClient().newCall(request).enqueue(pageCallback);
                }
            }

        }
    }

    /**
     * Loads a home page
     *
     * @param activity the activity running the app.
     */
    public static void loadHome(ModuleActivity activity, AppUrl appUrl) {
        // AppConfig.getHomeUrl() is passed as the name here, and commitFragment names back-stack
        // entries by display URL.
        activity.getSupportFragmentManager().popBackStack(AppConfig.getHomeUrl(), 0);
        showPage(activity, appUrl);
    }

    public static void loadPageData(BaseWebFragment fragment, String[] pageData) {
        // The response URL is both the base URL and the history URL, so relative links in the body
        // resolve against it. fragment.webView must be non-null.
        fragment.webView.loadDataWithBaseURL(pageData[0], pageData[1], pageData[2], pageData[3], pageData[0]);

        FragmentActivity parentActivity = fragment.getActivity();

        if (parentActivity instanceof ModuleActivity) {
            ModuleActivity activity = (ModuleActivity) parentActivity;
            activity.hideBottomLoader();
        }
    }

    /**
     * Takes in a Fragment and Fragment Manager and commits a new fragment to the stack,
     * replacing the old one if necessary.
     *
     * @param activity     the activity running the app.
     * @param appUrl       the url used to load fragment.
     * @param fragment     the new fragment to commit to the stack.
     * @param pageData     that was derived from the http response.
     */
    public static void commitFragment(ModuleActivity activity, AppUrl appUrl, BaseWebFragment fragment, String[] pageData) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // A navigation parent of "current" replaces the page without a back-stack entry. Any other
        // value adds an entry named by the display URL.
        FragmentTransaction transaction = fm.beginTransaction();

        // check if the page should replace the current one
        if ("current".equals(appUrl.getNavigationParent())) {
            //Replace current fragment without putting it in the back stack
            BaseWebFragment originalFragment = activity.getCurrentFragment();

            // copy the origin url to the new module fragment
            if ((originalFragment instanceof ModuleFragment) && (fragment instanceof ModuleFragment)) {
                // The original URL is carried over only when both fragments are ModuleFragments.
                String originalUrl = ((ModuleFragment) originalFragment).originalUrl;
                ((ModuleFragment) fragment).setOriginalUrl(originalUrl);
            }

            transaction.replace(AppIds.content_frame, fragment, appUrl.getDisplayUrl());
        } else {
            //Add a transaction that still allows backwards navigation
            transaction.replace(AppIds.content_frame, fragment, appUrl.getDisplayUrl());
            String backStackName = appUrl.getDisplayUrl();
            // A transaction that disallows the back stack throws IllegalStateException.
            transaction.addToBackStack(backStackName);
        }

        if (backStackPending) {
            transaction.commitAllowingStateLoss();
            backStackPending = false;
        } else {
            transaction.commit();
        }

        //Execute the pending transactions synchronously.
        fm.executePendingTransactions();

        // This must stay after executePendingTransactions() so the transaction has executed before page data is loaded.
        loadPageData(fragment, pageData);

        if (fragment instanceof ModuleFragment) {
            ModuleFragment m = (ModuleFragment) fragment;
            if (m.route != null) {
                m.updatePageOptions(m.route);
            }
        } else if (fragment instanceof BrowserFragment) {
            BrowserFragment b = (BrowserFragment) fragment;
            // Swipe-to-refresh follows the route's enabled flag, which is mirrored in the view
            // tag. Nothing changes when there is no route or the fragment has no activity.
            final FragmentRoutes info = b.route;

            if (info != null) {
                final ModuleActivity act = (ModuleActivity) b.getActivity();

                if (act == null) {
                    Log.w(BrowserFragment.TAG, "Activity is null when setting UI for page options.");
                } else {
                    b.swipeRefresh.setEnabled(info.enabled);
                    b.swipeRefresh.setTag(info.enabled);
                }
            }
        }
        activity.updateNavigationState(fragment);
    }

    /**
     * Same rule as PageCallback.getActivity: the result is also null while the app is in the
     * background.
     */
    public static ModuleActivity getActivity(WeakReference<ModuleActivity> activityRef) {
        ModuleActivity activity = activityRef.get();
        // If the application is currently in the background, do not
        // proceed to the Error Page or Page fragment.
        if (activity == null || !KurogoApplication.isInForeground()) {
            Log.w("PageNavigator", "dropping fragment transaction, callback returned to null activity");

            return null;
        } else {
            return activity;
        }
    }

    /**
     * Loads the site home page, or the manifest home page if the site home URL is missing.
     *
     * @param activity the activity running the app.
     */
    public static void loadHomePage(ModuleActivity activity) {
        final AppUrl appUrl = AppUrl.parseOrNull(AppConfig.getHomeUrl());

        // Falls back to the manifest home URL. If that does not parse either, nothing is shown.
        if (AppConfig.getHomeUrl() == null || appUrl == null) {
            Log.e("PageNavigator", "Site home URL is null, trying manifest home URL instead.");
            final AppUrl manifestURL = AppUrl.parseOrNull(KurogoApplication.getManifestHomeUrl());
            if (manifestURL != null) {
                showPage(activity, manifestURL);
            }
        } else {
            showPage(activity, appUrl);
        }
    }

    public static BaseWebFragment createFragment(ModuleActivity activity, FragmentRoutes info, String referer, AppUrl appUrl) {
        // Any type other than "external" is an internal app page and gets a ModuleFragment
        // carrying the display URL under "url".
        final boolean internalAppLink = !"external".equals(appUrl.type);
        BaseWebFragment newFragment = null;

        if (internalAppLink) {
            // this is an internal app url.
            String pageUrl = appUrl.getDisplayUrl();

            newFragment = new ModuleFragment();

            Bundle args = new Bundle();
            args.putString("url", pageUrl);
            newFragment.setArguments(args);
            ((ModuleFragment) newFragment).route = info;


        } else if (appUrl.hasParam("_kgourl_nativebrowser")) {
            // "internal_page" loads a KGO page
            if ("internal_page".equals(appUrl.allParams.get("_kgourl_nativebrowser"))) {
                newFragment = InternalPageFragment.newInstance(appUrl.getDisplayUrl());
                ((InternalPageFragment) newFragment).route = info;
            } else {
                // open a module fragment if the link has the same host as the current module page
                BaseWebFragment currentFragment = activity.getCurrentFragment();
                // Other _kgourl_nativebrowser values open a ModuleFragment only when the link's
                // host equals the host of the current ModuleFragment's originalUrl. A null host, a
                // different host or a non-module current page falls through to a BrowserFragment.
                if (currentFragment instanceof ModuleFragment) {

                    String currentUrlString = ((ModuleFragment) currentFragment).originalUrl;
                    final AppUrl currentAppUrl = AppUrl.parseOrNull(currentUrlString);
                    if (currentAppUrl != null && !TextUtils.isEmpty(currentAppUrl.getDisplayUrl())) {
                        Uri currentUri = Uri.parse(currentAppUrl.getDisplayUrl());
                        String currentHost = currentUri.getHost();
                        Uri uri = Uri.parse(appUrl.getDisplayUrl());
                        String host = uri.getHost();

                        if (host != null && host.equals(currentHost)) {
                            String pageUrl = appUrl.getDisplayUrl();
                            newFragment = new ModuleFragment();
                            Bundle args = new Bundle();
                            args.putString("url", pageUrl);
                            newFragment.setArguments(args);
                            ((ModuleFragment) newFragment).route = info;
                        }
                    }
                }
            }
        } else {
            // External links without the parameter return here, so setReferer below is not applied
            // to them.
            return BrowserFragment.newInstance(appUrl.getDisplayUrl());
        }

        //Otherwise use a browser fragment
        if (newFragment == null) {
            newFragment = BrowserFragment.newInstance(appUrl.getDisplayUrl());
        }

        // Every fragment that reaches this point, including the BrowserFragment fallback, gets the
        // referer.
        newFragment.setReferer(referer);

        return newFragment;
    }

}
