/*
 * A BrowserFragment that loads a login page with JavaScript on and watches where the page
 * navigates. Each new URL is parsed, and one carrying "_kgologin_return_api" goes to
 * NavigationHandler.handleUrl. The WebView skips loading it only when that handler reports it
 * handled.
 */
package app.webpage;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import app.navigation.NavigationHandler;
import app.url.AppUrl;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Shows a login page (its "url" argument) in the content frame. The page loads in the WebView
 * itself; the URL a login ends at, the one naming the login return API, goes to the app.
 */
public class LoginFragment extends BrowserFragment {

    public LoginFragment() {
    }

    /**
     * Shows the login page over the current page.
     */
    public static void showLogin(ModuleActivity activity, String url) {
        NavigationHandler.showLoginFragment(activity, AppUrl.parseOrNull(url));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            return;
        }
        // super sets webView, so it must run before the settings below use it.
        super.onViewCreated(view, savedInstanceState);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppUrl appUrl = AppUrl.parseOrNull(url);
                // Returning false lets the WebView load the URL itself: a URL that fails to parse,
                // lacks the parameter, or that the handler does not take.
                return appUrl != null && appUrl.hasParam("_kgologin_return_api")
                        && NavigationHandler.handleUrl((ModuleActivity) getActivity(), appUrl);
            }
        });
        // The login page loads once per view creation, from the "url" argument.
        handleUrl(AppUrl.parseOrNull(getArguments().getString("url")));
    }

    @Override
    public void handleUrl(AppUrl url) {
        // Loads the absolute URL rather than the display URL that BrowserFragment uses.
        webView.loadUrl(url.getAbsoluteUrl());
    }
}
