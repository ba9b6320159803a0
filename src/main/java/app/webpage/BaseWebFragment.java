package app.webpage;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.AppIds;
import app.R;
import app.config.ActionBarSetup;
import app.config.AppConfig;
import app.url.AppUrl;
import app.webview.FormPostWebViewClient;
import app.webview.KurogoChromeClient;
import app.webview.WebViewBridge;
import app.ui.NetworkActivity;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * Base fragment for the web page fragments within the app.
 * It hosts a WebView and, when the layout provides one, a BottomBarLoader
 * that lets users reload the webview while offline.
 */
public abstract class BaseWebFragment extends Fragment {

    public static final String TAG = BaseWebFragment.class.getSimpleName();

    public boolean ready = false;
    public String referer = null;
    public KurogoChromeClient chromeClient;

    public WebView webView;

    public SwipeRefreshLayout swipeRefresh;
    public BottomBarLoader bottomBar;

    public int shortAnimTime;

    /**
     * Key under which the view model is stored for the hosting activity.
     */
    public abstract String getViewModelKey();

    /**
     * Layout inflated through data binding in onCreateView; its binding takes the view model under
     * variable id 1.
     */
    public abstract int getLayoutId();

    /**
     * Inflates the layout and binds the activity-scoped view model. Without an activity, inflater
     * or container, no view is created and null is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentActivity activity = this.getActivity();
        if (activity == null || inflater == null || container == null) {
            return null;
        }

        // Scoped to the activity and keyed by getViewModelKey(), so fragments of one activity that
        // return the same key share one view model.
        WebPageViewModel viewModel = ViewModelProviders.of(activity).get(getViewModelKey(), WebPageViewModel.class);

        // create the view model adapter
        final int layoutId = getLayoutId();
        // The root is not attached to the container here; the fragment manager adds the returned
        // root itself.
        ViewDataBinding binding = DataBindingUtil.inflate(
                LayoutInflater.from(container.getContext()),
                layoutId,
                container, /* layout parent */
                false
        );

        // Set the view model (binding variable id 1)
        binding.setVariable(1, viewModel);
        // Applies the bound values now instead of on the next frame, so the root is populated when
        // returned.
        binding.executePendingBindings();

        return binding.getRoot();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, including webView and referer, survives configuration changes, and
        // onCreate is not called again when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // Stops a pending load once the view hierarchy is gone.
            webView.stopLoading();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(webView != null) {
            // pauseTimers pauses JavaScript timers for every WebView in the process, so onResume
            // must call resumeTimers.
            webView.onPause();
            webView.pauseTimers();
            dispatchPageEvent("pagehide");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            // Page events and scripts are only sent while the fragment is attached.
            if (isAdded()) {
                dispatchPageEvent("pageshow");

                // Add intercept scripts
                if (this instanceof ModuleFragment) {
                    // Injected again on every resume, and only for ModuleFragment subclasses.
                    webView.evaluateJavascript(WebViewBridge.getInterceptHeader(), null);
                }
            }
        }
    }

    /**
     * Sets the referer for the next page that will get loaded.
     *
     * @param referer The referer for this webview.
     */
    public void setReferer(String referer) {
        this.referer = referer;
    }

    public static Boolean isWebView(View v) {
        return v instanceof WebView;
    }

    /**
     * Views added on top of a web view, anything but a web view, are overlays that back removes.
     */
    public static boolean isRemovableOverlay(View v) {
        return v != null && !isWebView(v);
    }

    /**
     * True when the WebView has no page loaded, so the page is loaded again once back online.
     */
    public boolean isReloadNeeded() {
        return webView != null && webView.getUrl() == null;
    }

    /**
     * Subclasses must set webView, and bottomBar if their layout has one, before calling this.
     * webView is used here without a null check, and the host activity is cast to ModuleActivity.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if(view == null) {
            return;
        }

        // Set the watcher chrome client
        chromeClient = new KurogoChromeClient((ModuleActivity) getActivity());
        webView.setWebChromeClient(chromeClient);

        // Set the web client, which also receives the requests the page reports to the bridge
        FormPostWebViewClient webClient = new FormPostWebViewClient((ModuleActivity) getActivity());
        webView.setWebViewClient(webClient);
        webView.addJavascriptInterface(new WebViewBridge(webClient), WebViewBridge.NAME);

        if (swipeRefresh != null) {
            // Pull to refresh loads the page shown in the WebView again
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeRefresh.setRefreshing(false);
                    handleUrl(AppUrl.parseOrNull(webView.getUrl()));
                }
            });
        }

        // Used as the refresh button's rotation duration.
        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Set the possible layout changes
        ActionBarSetup actionBarSetup = AppConfig.getActionBarSetup();
        if(actionBarSetup != null) {
            webView.setBackgroundColor(actionBarSetup.backgroundColor);
        }

        if(getActivity() != null) {
            ((ModuleActivity) getActivity()).getToolbar().setTag(R.id.refresh, null);
        }

        if(bottomBar != null) {
            // The bar starts hidden, in offline mode.
            KurogoApplication.instance.setBottomBarLoader(bottomBar);
            bottomBar.setVisibility(View.GONE);
            bottomBar.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline);

            // Anonymous class that handles the BottomBarLoader refresh
            // button click.
            bottomBar.setRefreshButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When online, the page reloads. When offline, the refresh button spins once,
                    // 0 to 360 degrees over shortAnimTime, and nothing is loaded.
                    if (NetworkActivity.networkCheck(v.getContext())) {
                        webView.reload();
                    } else {
                        ObjectAnimator mObjectAnimator = ObjectAnimator.ofFloat(bottomBar.findViewById(AppIds.bottomBarRefreshButton),"rotation", 0f, 360f); // Create rotation animation
                        mObjectAnimator.setDuration(shortAnimTime); // Set the duration of your animation
                        mObjectAnimator.start(); // Enables/start the animation
                    }
                }
            });
        }
    }


    public abstract void handleUrl(AppUrl url);

    /**
     * Fires a non-bubbling, non-cancelable event named e on window, such as "pagehide" or
     * "pageshow". e is placed inside single quotes in the script, so it must not contain a quote
     * or a backslash. Does nothing when detached or without a WebView.
     */
    public void dispatchPageEvent(final String e) {
        if (isAdded() && webView != null) {
            String pageValue = "var evt = document.createEvent('Event');\n" +
                    "evt.initEvent('" + e + "', false, false);\n" +
                    "window.dispatchEvent(evt);";
            webView.evaluateJavascript(pageValue, null);
        }
    }
}
