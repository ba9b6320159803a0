/*
 * Carries what the page does into native code. getInterceptHeader's script runs in a page where
 * the bridge is registered under NAME. It wraps XMLHttpRequest.open and listens for clicks and
 * submits in the capture phase, then calls the three @JavascriptInterface methods. Each method
 * packs its strings into a RequestInfo or FormRequest and passes it straight to the one listener
 * given at construction. The WebView calls these methods on a background thread, not the main
 * thread, so the listener must not touch views directly.
 */
package app.webview;

import android.webkit.JavascriptInterface;

/**
 * JavaScript interface of the page bridge. The intercept script reports the page's XHR requests,
 * form submissions and link clicks through it, and the calls are handed to the listener (the
 * web client of the page).
 */
public class WebViewBridge {

    /** Name under which the bridge is registered in the page's window. */
    public static final String NAME = "KGOBridge";

    /**
     * Every bridge call is forwarded to this listener without a check, so it must not be null.
     */
    public final BridgeListener listener;

    public WebViewBridge(BridgeListener listener) {
        this.listener = listener;
    }

    /**
     * Script evaluated in the page once it is loaded. It is guarded, so evaluating it again does
     * nothing.
     */
    public static String getInterceptHeader() {
        // The script returns at once when window.KGOBridge is missing, so it only works once the
        // interface is added; window.kgoIntercept is the guard flag. The open wrapper reports only
        // the method and then calls the saved original with all arguments, so the request goes on
        // unchanged. A submitted form sends only its named elements, each name mapped to its
        // value; when two share a name the later one wins. A missing method falls back to 'GET'
        // and a missing enctype to ''.
        return "(function(){var b=window." + NAME + ";if(!b||window.kgoIntercept)return;window.kgoIntercept=true;" +
                "var open=XMLHttpRequest.prototype.open;" +
                "XMLHttpRequest.prototype.open=function(m){b.prepareNextRequest(String(m));return open.apply(this,arguments);};" +
                "document.addEventListener('click',function(e){var a=e.target.closest&&e.target.closest('a[href]');if(a)b.setClickLink(a.href);},true);" +
                "document.addEventListener('submit',function(e){var f=e.target,d={};" +
                "for(var i=0;i<f.elements.length;i++){var el=f.elements[i];if(el.name)d[el.name]=el.value;}" +
                "b.handleFormRequest(f.method||'GET',JSON.stringify(d),f.enctype||'',f.action);},true);})();";
    }

    @JavascriptInterface
    public void prepareNextRequest(String method) {
        // The method is the first argument of XMLHttpRequest.open, passed through String() so it
        // always arrives as text.
        RequestInfo info = new RequestInfo();
        info.method = method;
        listener.prepareNextRequest(info);
    }

    @JavascriptInterface
    public void handleFormRequest(String method, String data, String encodingType, String action) {
        // data is the JSON object text built by the script, for example {"q":"news"} for a single
        // field named q.
        FormRequest request = new FormRequest();
        request.method = method;
        request.data = data;
        request.encodingType = encodingType;
        request.action = action;
        listener.handleFormRequest(request);
    }

    @JavascriptInterface
    public void setClickLink(String url) {
        listener.setClickLink(url);
    }

    /**
     * Receives the requests reported by the page.
     */
    public interface BridgeListener {
        void prepareNextRequest(RequestInfo info);

        void handleFormRequest(FormRequest request);

        void setClickLink(String clickLinkUrl);
    }

    /** An XHR request of the page. */
    public static class RequestInfo {
        public String method;
    }

    /** A form submitted in the page; data holds its fields as a JSON object. */
    public static class FormRequest {
        public String method;
        public String data;
        public String encodingType;
        public String action;
    }
}
