/*
 * The fragment of one module page. It keeps the page's URLs in public fields that navigation code
 * sets through the setters and reads back: the one shown, the one it was opened with, the first
 * loaded, the last reached, and navigation parents. onCreate fills pageUrl, originalUrl and
 * parentPopMode from the "url" argument, and onViewCreated wires the layout views into the base
 * class. handleUrl loads a display URL; the fragment also applies page options to pull to refresh
 * and passes files to the system download manager.
 */
package app.webpage;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import app.R;
import app.config.AppConfig;
import app.menu.FragmentRoutes;
import app.url.AppUrl;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Fragment of a module page. Its "url" argument is the page's display URL; the page HTML is
 * loaded into its WebView by PageNavigator.commitFragment once the fragment is committed.
 */
public class ModuleFragment extends BaseWebFragment {

    public static final String TAG = ModuleFragment.class.getSimpleName();

    /** URL of the page currently shown; starts as the "url" argument. */
    public String pageUrl;
    /** URL the fragment was opened with (kept when a "current" page replaces it); back returns to it. */
    public String originalUrl;
    /** First network URL that finished loading in the WebView. */
    public String startUrl;
    /** URL last reached inside the WebView; back goes to it when the stack is popped. */
    public String lastAccessedUrl;
    /** Navigation parent of the URL last loaded. */
    public String navigationParent;
    /** Navigation parent of the "url" argument: how back leaves this page. */
    public String parentPopMode;
    public boolean alreadyNavigatedBack = false;
    public boolean postPending = false;
    public FragmentRoutes route;

    public ModuleFragment() {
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment without arguments keeps pageUrl null, and then originalUrl stays null too
        // unless it was set already.
        if (getArguments() != null) {
            pageUrl = getArguments().getString("url");
        }
        // A fragment replacing a "current" page already got the replaced page's original URL.
        if (originalUrl == null) {
            originalUrl = pageUrl;
        }
        // A pageUrl that does not parse leaves parentPopMode null.
        AppUrl appUrl = AppUrl.parseOrNull(pageUrl);
        if (appUrl != null) {
            parentPopMode = appUrl.getNavigationParent();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            return;
        }
        // The fields are set before super.onViewCreated, so the base class already sees the views.
        webView = view.findViewById(R.id.webView);
        swipeRefresh = view.findViewById(R.id.pullToRefreshContainer);
        bottomBar = view.findViewById(R.id.bottomBar);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Loads the url in this fragment's WebView; null loads the original URL again.
     */
    @Override
    public void handleUrl(AppUrl url) {
        if (url == null) {
            // With no URL given, the page the fragment was opened with is loaded, not pageUrl,
            // which updateUrl may have moved on.
            url = AppUrl.parseOrNull(originalUrl);
        }
        // Nothing loads before the view exists, or when the original URL does not parse either.
        if (webView != null && url != null) {
            webView.loadUrl(url.getDisplayUrl());
        }
    }

    public void setOriginalUrl(String url) {
        originalUrl = url;
    }

    public void setStartUrl(String url) {
        startUrl = url;
    }

    /**
     * Only pageUrl changes; originalUrl keeps the URL the fragment was opened with.
     */
    public void updateUrl(String url) {
        pageUrl = url;
    }

    public void setLastAccessedUrl(String url) {
        lastAccessedUrl = url;
    }

    public void setNavigationParent(String parent) {
        navigationParent = parent;
    }

    /**
     * True when this page is the site home page.
     */
    public boolean isNavigationHome() {
        // Tests the fragment's tag, not pageUrl, against the home URL; a fragment added without a
        // tag passes null.
        return AppConfig.isHomeUrl(getTag());
    }

    /**
     * Applies the page options of the response: pull to refresh follows the enabled flag, which
     * is mirrored in the view tag.
     */
    public void updatePageOptions(FragmentRoutes options) {
        route = options;
        if (swipeRefresh != null) {
            // Before the view exists swipeRefresh is null, and only route is stored; the tag holds
            // the same flag as a Boolean.
            swipeRefresh.setEnabled(options.enabled);
            swipeRefresh.setTag(options.enabled);
        }
    }

    /**
     * Hands the file at url to the system download manager.
     */
    public void startDownload(String url, ModuleActivity activity) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The system notification stays up after completion as well as during the download.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id that enqueue returns is not kept, so this fragment does not follow the download
        // afterwards.
        manager.enqueue(request);
    }
}
