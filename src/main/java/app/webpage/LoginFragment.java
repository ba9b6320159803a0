package app.webpage;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import app.R;
import app.navigation.NavigationHandler;
import app.url.AppUrl;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Shows a login page (its "url" argument) in the content frame. The page loads in the WebView
 * itself; the URL a login ends at, the one naming the login return API, goes to the app.
 */
public class LoginFragment extends BaseWebFragment {

    public static final String TAG = LoginFragment.class.getSimpleName();

    public LoginFragment() {
    }

    /**
     * Shows the login page over the current page.
     */
    public static void showLogin(ModuleActivity activity, String url) {
        NavigationHandler.showLoginFragment(activity, AppUrl.parseOrNull(url));
    }

    @Override
    public String getViewModelKey() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_module;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            return;
        }
        webView = view.findViewById(R.id.webView);
        swipeRefresh = view.findViewById(R.id.pullToRefreshContainer);
        bottomBar = view.findViewById(R.id.bottomBar);
        super.onViewCreated(view, savedInstanceState);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppUrl appUrl = AppUrl.parseOrNull(url);
                return appUrl != null && appUrl.hasParam("_kgologin_return_api")
                        && NavigationHandler.handleUrl((ModuleActivity) getActivity(), appUrl);
            }
        });
        handleUrl(AppUrl.parseOrNull(getArguments().getString("url")));
    }

    @Override
    public void handleUrl(AppUrl url) {
        webView.loadUrl(url.getAbsoluteUrl());
    }
}
