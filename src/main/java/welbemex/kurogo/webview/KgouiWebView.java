/*
 * A WebView with JavaScript and DOM storage turned on in every constructor, plus a public queue of
 * scripts. Callers add script text to pendingScripts and call runPendingScripts when the page is
 * ready. Each script is then evaluated in insertion order, and the queue is emptied.
 */
package welbemex.kurogo.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * WebView of the page fragments, with JavaScript enabled. Scripts queued in pendingScripts run
 * once the page has finished loading.
 */
public class KgouiWebView extends WebView {

    public final List<String> pendingScripts = new ArrayList<>();

    public KgouiWebView(Context context) {
        super(context);
        init();
    }

    public KgouiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KgouiWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The site pages and the bridge scripts need JavaScript and DOM storage.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    /**
     * Evaluates the queued scripts in order and clears the queue.
     */
    public void runPendingScripts() {
        for (String script : pendingScripts) {
            // evaluateJavascript must run on the UI thread; the null callback discards each
            // script's result.
            evaluateJavascript(script, null);
        }
        // Clearing after the loop means each queued script runs once; scripts added after this
        // call wait for the next one.
        pendingScripts.clear();
    }
}
