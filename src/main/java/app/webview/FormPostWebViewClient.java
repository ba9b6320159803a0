/*
 * Handles link clicks and form POSTs for a module page's WebView, on top of the pending-post
 * fields inherited from ModuleWebClient (method, formData, formAction). shouldInterceptRequest
 * sees the outgoing POST, reads formData as JSON to apply a navigation parent, and clears the form
 * fields. onPageFinished then switches the mode back to GET and records the resulting URL on the
 * current ModuleFragment. shouldOverrideUrlLoading routes clicks to native handlers, downloads, a
 * server-reset command, or a UI-thread page load. The redirecting flag links the request-based
 * override to the next POST page finish.
 */
package app.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppConfig;
import app.navigation.NavigationHandler;
import app.navigation.PageNavigator;
import app.request.Network;
import app.ui.ModuleLoaderView;
import app.url.AppUrl;
import app.util.UrlUtils;
import app.webpage.BaseWebFragment;
import app.webpage.ModuleFragment;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class FormPostWebViewClient extends ModuleWebClient {
    public static final String TAG = FormPostWebViewClient.class.getSimpleName();

    /**
     * Set when a redirecting request is overridden. On API 24 and above, the next POST page finish
     * consumes it instead of recording the URL.
     */
    public boolean redirecting;

    public FormPostWebViewClient(ModuleActivity activity) {
        super(activity);
        redirecting = false;
    }

    /**
     * Only the "_kgourl_navigationparent" key has an effect: its string value goes to
     * setNavigationParent on the current ModuleFragment, if that fragment has a WebView. A
     * JSONException ends the loop silently, so any keys after it are skipped.
     */
    public final void updateNavigationData(final JSONObject mJSONObject) {
        try {
            final Iterator<String> keys = mJSONObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = mJSONObject.getString(key);
                if(key.equals("_kgourl_navigationparent")){
                    ModuleActivity activity = PageNavigator.getActivity(activityRef);
                    if(activity!=null) {
                        BaseWebFragment baseWebFragment = activity.getCurrentFragment();
                        if(baseWebFragment instanceof ModuleFragment && baseWebFragment.webView!=null){
                            try {
                                ((ModuleFragment) baseWebFragment).setNavigationParent(value);
                            }catch(Exception e){
                            }
                        }
                    }

                }
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onPageStarted(final WebView webView, final String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Runs once per form post: method becomes GET here, so later page finishes take the super
        // path.
        if (method != null && method.equalsIgnoreCase("POST")) {
            method = "GET";
            formData = null;
            formAction = null;
            navigationPending = false;

            ModuleActivity activity = PageNavigator.getActivity(activityRef);
            if(activity!=null) {
                BaseWebFragment baseWebFragment = activity.getCurrentFragment();
                if(baseWebFragment instanceof ModuleFragment && baseWebFragment.webView!=null) {
                    ModuleFragment moduleFragment = (ModuleFragment) baseWebFragment;
                    moduleFragment.postPending = false;
                    // The WebResourceRequest overload of shouldOverrideUrlLoading, the only place
                    // that sets redirecting, is called from API 24 (N) on. That is why only this
                    // branch checks the flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Redirected page loads are skipped once; the flag is cleared instead.
                        if(!redirecting) {
                            if (URLUtil.isNetworkUrl(url)) {
                                // startUrl is set only the first time, so it keeps the page the
                                // fragment first reached.
                                if(moduleFragment.startUrl==null) {
                                    moduleFragment.setStartUrl(url);
                                }
                                moduleFragment.updateUrl(url);
                                moduleFragment.setLastAccessedUrl(url);
                            }

                            activity.updateLoader(false);
                        }else{
                            redirecting = false;
                        }
                    } else {
                        activity.updateLoader(false);

                        if (URLUtil.isNetworkUrl(url)) {
                            if(moduleFragment.startUrl==null) {
                                moduleFragment.setStartUrl(url);
                            }
                            moduleFragment.updateUrl(url);
                            moduleFragment.setLastAccessedUrl(url);
                        }
                    }
                }
            }
            // Cleared on every POST finish, so a flag left by the older-API branch cannot skip a
            // later post.
            redirecting = false;
        } else {
            super.onPageFinished(webView, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // URLs that AppUrl cannot parse, or that have no display URL, return null, which lets the
        // WebView fetch them itself.
        AppUrl appUrl = AppUrl.parseOrNull(request.getUrl().toString());
        if(appUrl!=null && appUrl.getDisplayUrl()!=null) {
            if (request.getMethod().equalsIgnoreCase("POST")) {
                // Acts only while a post is pending with both data and action. Clearing formAction
                // and formData makes the navigation update happen once per post. If formData is
                // not JSON, the exception is swallowed and both fields stay set.
                if (method != null && method.equalsIgnoreCase("POST") && formData!=null && formAction!=null) {
                    try {
                        ModuleLoaderView loaderView = PageNavigator.getActivity(activityRef);
                        if(loaderView != null){
                            loaderView.showBottomLoader();
                        }

                        updateNavigationData(new JSONObject(formData));

                        formAction = null;
                        formData = null;

                    } catch (Exception e) {
                    }
                }
            }
            return super.shouldInterceptRequest(view, request);
        }else{
            return null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Record the redirect, then share the string-based routing below.
        if(request.isRedirect()){
            redirecting = true;
        }
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        final AppUrl appUrl = AppUrl.parseOrNull(url);
        if(appUrl!=null && appUrl.getDisplayUrl()!=null) {
            // This block runs only when the inherited handler returns false.
            if (!super.shouldOverrideUrlLoading(view, url)) {
                String scheme = appUrl.getScheme();
                final ModuleActivity activity = PageNavigator.getActivity(activityRef);
                BaseWebFragment fragment=null;
                if(activity!=null) {
                    fragment = activity.getCurrentFragment();
                }

                if(fragment instanceof ModuleFragment){

                    // The URL is rewritten in place and skips NavigationHandler.handleUrl. The
                    // local scheme still holds "webcal", so the reset check below cannot match.
                    if (scheme.equals("webcal")) {
                        // Load webcal links over https.
                        appUrl.parse(appUrl.absoluteUri.buildUpon().scheme("https").build().toString());
                    }
                    else {
                        if (NavigationHandler.handleUrl(activity, appUrl)) {
                            return true;
                        }
                    }

                    // A download is recognised either by the explicit "_kgourl_download" parameter
                    // or by UrlUtils matching the display URL. Either way, it is handed to the
                    // fragment and the WebView does not load it.
                    if (appUrl.hasParam("_kgourl_download") || UrlUtils.isDownloadUrl(appUrl.getDisplayUrl())) {
                        // Hand the download to the fragment.
                        ModuleFragment moduleFragment = (ModuleFragment)fragment;
                        moduleFragment.startDownload(appUrl.getDisplayUrl(), activity);
                        return true;
                    }

                    String host = appUrl.getHost();
                    if (scheme.equals("kgonative") && host != null && host.equals("resetserver")) { // reset server info
                        // clear all stored server info
                        AppConfig.getPreferences().edit().clear().apply();

                        if (AppConfig.getServerPreferences() != null) {
                            AppConfig.getServerPreferences().edit().clear().apply();
                        }

                        // Feed names are taken from the keys of the server list, and each named
                        // feed's preferences are cleared.
                        HashSet<String> feedKeys = new HashSet<>();

                        JSONObject serverList = AppConfig.getServerList();
                        if (serverList != null) {
                            Iterator<String> feeds = serverList.keys();
                            while (feeds.hasNext()) {
                                feedKeys.add(feeds.next());
                            }
                        }

                        for (String feed : feedKeys) {
                            SharedPreferences prefs = AppConfig.getFeedPreferences(feed);
                            if (prefs != null) {
                                prefs.edit().clear().apply();
                            }
                        }

                        Network.reset();
                        Network.resetSession(activity);

                        NavigationHandler.logout((AppCompatActivity) activity, AppUrl.parseOrNull(KurogoApplication.getServerUrl()));
                        return true;
                    }

                    // A URL counts as a click referral after a back navigation, or when it equals
                    // clickLink. In that case the referer is left alone; otherwise it becomes the
                    // current pageUrl. Example: on page A, following a link to B where B is not
                    // clickLink sets the referer to A.
                    boolean clickRefer = (navigatedBack || appUrl.getDisplayUrl().equals(clickLink));
                    // Reset this after checking it.
                    navigatedBack = false;

                    if (!clickRefer) {
                        ModuleFragment moduleFragment = (ModuleFragment)fragment;
                        fragment.setReferer(moduleFragment.pageUrl);
                    }

                    final Uri uri = appUrl.absoluteUri;
                    List<String> segments = null;
                    if(uri!=null) {
                        segments = uri.getPathSegments();
                    }
                    // isSearch is true when any path segment is exactly "search". For example,
                    // /news/search?q=x gives the segments [news, search].
                    final boolean isSearch = segments.contains("search");

                    // The page switch is posted to the UI thread, and true is returned so the
                    // WebView does not load the URL itself.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PageNavigator.backStackPending = true;

                            // A navigation parent of "current" shows the page through
                            // PageNavigator.showPage. Otherwise the keyboard is dismissed for
                            // search results, and the URL is loaded unless a login is in progress,
                            // in which case the click is dropped.
                            if (appUrl.getNavigationParent() != null && appUrl.getNavigationParent().equals("current")) {
                                PageNavigator.showPage(activity, appUrl);
                            } else {
                                // is a search result clicked? If so dismiss the keyboard
                                if (isSearch) {
                                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if (imm != null) {
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                }
                                if(!NavigationHandler.isLoginInProgress) {
                                    NavigationHandler.loadUrlInActivity(activity, appUrl);
                                }
                            }
                        }
                    });

                    return true;
                }else{
                    // With no current ModuleFragment, including when there is no activity, false
                    // lets the WebView load the URL normally.
                    return false;
                }
            }
        }
        // Reached for unparseable URLs or when the inherited handler returned true. The WebView
        // does not load them.
        return true;
    }
}
