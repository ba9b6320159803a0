/*
 * Shows a page that was answered after an HTTP 401 challenge in a browser fragment, then stores
 * the configured credentials for the challenge's host and realm in the WebView. pageData follows
 * parseResponse's layout, with the URL at index 0.
 */
package app.navigation;

import android.os.Build;
import android.webkit.WebViewDatabase;

import app.webpage.BrowserFragment;

import app.url.AppUrl;

import app.request.AuthConfig;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public final class HttpAuthRunnable implements Runnable {
    public final String[] pageData;
    public final ModuleActivity activity;
    public final String host;
    public final String realm;


    public HttpAuthRunnable(String[] _pageData, ModuleActivity _activity, String _host, String _realm) {
        pageData = _pageData;
        activity = _activity;
        host = _host;
        realm = _realm;
    }

    @Override
    public void run() {
        BrowserFragment fragment = BrowserFragment.newInstance(pageData[0]);
        // The fragment is committed to the application's current activity, while the loader is
        // hidden on the activity passed in.
        PageNavigator.commitFragment(
                (ModuleActivity) KurogoApplication.instance.getCurrentActivity(),
                AppUrl.parseOrNull(pageData[0]),
                fragment,
                pageData);
        activity.hideBottomLoader();
        // Now complete the HttpAuthentication challenge with the stored credentials
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, the credentials go to the shared WebViewDatabase; the fragment has a
            // context here because commitFragment already executed the transaction.
            WebViewDatabase.getInstance(fragment.getContext())
                            .setHttpAuthUsernamePassword(
                                    this.host,
                                    this.realm,
                                    AuthConfig.credentials.first,
                                    AuthConfig.credentials.second);
        } else {
            // On older releases the credentials are set on the fragment's own web view, and
            // skipped when it has none.
            if (fragment.webView != null) {
                fragment.webView.setHttpAuthUsernamePassword(this.host,
                        this.realm,
                        AuthConfig.credentials.first,
                        AuthConfig.credentials.second);
            }
        }
    }
}
