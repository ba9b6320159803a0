/*
 * Forwards the chooser's result to the callback that KurogoChromeClient stored, then drops that
 * callback.
 */
package app.core.result;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Hands the result of the WebView file chooser (request code 512) to the page's pending callback.
 */
public class WebViewResultHandler {

    /** Set by KurogoChromeClient when the chooser is started; answered once. */
    public static ValueCallback<Uri[]> filePathCallback;

    public static void onResult(int resultCode, Intent data) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Cleared after one answer, so a result that arrives with no callback set is ignored
            // and only the first result after a chooser start reaches the page.
            filePathCallback = null;
        }
    }
}
