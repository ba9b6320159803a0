/*
 * A web fragment that finds its WebView, refresh container and bottom bar in the module layout and
 * hands them to BaseWebFragment. It loads one URL straight into the WebView. newInstance stores
 * that URL as the "url" argument, and handleUrl falls back to it when given null.
 */
package app.webpage;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import app.R;
import app.menu.FragmentRoutes;
import app.url.AppUrl;

/**
 * Embedded browser: shows a page loaded directly by its WebView, without the module navigation.
 */
public class BrowserFragment extends BaseWebFragment {

    public static final String TAG = BrowserFragment.class.getSimpleName();

    public FragmentRoutes route;

    public static BrowserFragment newInstance(String url) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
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
        // The fields are set before super.onViewCreated, so they already hold the views when the
        // base class runs.
        webView = view.findViewById(R.id.webView);
        swipeRefresh = view.findViewById(R.id.pullToRefreshContainer);
        bottomBar = view.findViewById(R.id.bottomBar);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Loads the url in the WebView; null loads the fragment's own "url" argument.
     */
    @Override
    public void handleUrl(AppUrl url) {
        // A given AppUrl is loaded by its display URL; LoginFragment overrides this to load the
        // absolute URL instead.
        String pageUrl = (url == null) ? getArguments().getString("url") : url.getDisplayUrl();
        // Nothing loads before the view exists or when neither source gives a URL.
        if (webView != null && pageUrl != null) {
            webView.loadUrl(pageUrl);
        }
    }
}
