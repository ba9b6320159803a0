/*
 * A WebChromeClient for a ModuleActivity. It moves full screen views into the activity's custom
 * view container and back out. For file inputs it starts a chooser and stores the chooser's
 * callback in WebViewResultHandler until the activity result comes.
 */
package app.webview;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.core.result.WebViewResultHandler;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Chrome client of the page fragments: full screen views (video) go into the activity's custom
 * view container, and file inputs open a chooser whose result comes back through
 * WebViewResultHandler (request code 512).
 */
public class KurogoChromeClient extends WebChromeClient {

    public final ModuleActivity activity;
    public CustomViewCallback customViewCallback;

    public KurogoChromeClient(ModuleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The callback is kept so onHideCustomView can tell the WebView the view is gone.
        customViewCallback = callback;
        activity.showCustomView().addView(view);
    }

    @Override
    public void onHideCustomView() {
        // The container is hidden first; the callback is then called once and cleared, so a second
        // hide does not call it again.
        activity.hideCustomView();
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Stored statically so the activity result can reach it; a later chooser overwrites the
        // callback of an earlier one.
        WebViewResultHandler.filePathCallback = filePathCallback;
        activity.startActivityForResult(fileChooserParams.createIntent(), 512);
        // Returning true tells the WebView that the chooser is handled here and the callback will
        // be answered.
        return true;
    }
}
