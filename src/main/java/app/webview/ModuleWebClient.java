/*
 * Connects one module activity's WebView to native code: it intercepts page loads and subresource
 * requests, routes `kgobridge` URLs to native bridge handlers, answers HTTP auth challenges and
 * keeps the current fragment's URLs in step with what the page shows. Several request fields are
 * shared between callbacks: the bridge sets them through prepareNextRequest, handleFormRequest and
 * setClickLink before a load, and onPageFinished resets method to GET, clears clickLink and clears
 * navigationPending when the load completes. Every callback first resolves the activity through
 * the weak reference and stops if it is gone. Most callbacks also ask isStaleView whether the
 * WebView still belongs to the current fragment.
 */
package app.webview;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import app.AppResourceIds;
import app.config.AppConfig;
import app.navigation.NavigationHandler;
import app.navigation.PageNavigator;
import app.request.AuthConfig;
import app.request.Network;
import app.ui.ModuleLoaderView;
import app.ui.NetworkActivity;
import app.url.AppUrl;
import app.webbridge.handlers.BridgeHandler;
import app.webbridge.handlers.CalendarEventHandler;
import app.webbridge.handlers.ContactHandler;
import app.webbridge.handlers.DialogHandler;
import app.webbridge.handlers.LocationHandler;
import app.webbridge.handlers.PluginCapabilitiesHandler;
import app.webbridge.handlers.PluginHandler;
import app.webbridge.handlers.ShareHandler;
import app.webbridge.handlers.UnsupportedHandler;
import app.webpage.BaseWebFragment;
import app.webpage.ModuleFragment;


import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.webview.KgouiWebView;

/**
 * WebView client for the pages of a module activity. Handles bridge messages (`kgobridge://`), external requests,
 * HTTP auth challenges and the native navigation state of the page rendered in the WebView.
 */
public class ModuleWebClient extends WebViewClient implements WebViewBridge.BridgeListener {

    /**
     * Log tag for the error messages written by this client.
     */
    public static final String TAG = ModuleWebClient.class.getSimpleName();

    /**
     * Held weakly so that a WebView which outlives its activity does not keep the activity in
     * memory; every use goes through PageNavigator.getActivity and must handle a null result.
     */
    public final WeakReference<ModuleActivity> activityRef;

    /**
     * Set to true by a GET form request; the next URL override reads it and resets the fragment's
     * alreadyNavigatedBack flag.
     */
    public boolean navigatedBack;
    /**
     * Action and data of the most recent POST form request, stored only while the current fragment
     * has a WebView.
     */
    public String formAction;
    public String formData;
    /**
     * HTTP method of the pending request; prepareNextRequest and handleFormRequest set it, and
     * onPageFinished resets it to GET.
     */
    public String method;
    /**
     * Display form of a URL given to setClickLink; an auth challenge with no credentials loads it,
     * and onPageFinished clears it.
     */
    public String clickLink;
    /**
     * While true, onPageFinished does not call updateUrl on the fragment; onPageFinished always
     * clears it at the end, so it covers only one page load.
     */
    public boolean navigationPending;

    /**
     * Creates a module web client to intercept WebView requests and handle native navigation
     *
     * @param activity Module activity
     */
    public ModuleWebClient(ModuleActivity activity) {
        // Reference to the current activity
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Records the HTTP method of the next request and marks navigation as pending.
     *
     * @param info Information for the next request
     */
    public void prepareNextRequest(WebViewBridge.RequestInfo info) {
        // A null info throws here; the method is taken as given, with no check against GET or
        // POST.
        method = info.method;
        navigationPending = true;
    }

    /**
     * This method is called when a page finished loading. Updates the initial and current URL of the corresponding
     * module fragment.
     *
     * @param view WebView rendering the page
     * @param url  URL of the page loaded
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // Check if the WebView is still displayed
        if(isStaleView(view)) {
            // A finished load from a WebView that is no longer the current fragment's leaves every
            // shared field untouched, including navigationPending and clickLink.
            return;
        }

        // Reset HTTP method to GET
        method = "GET";

        // Update the URL once the page is finished loading
        ModuleActivity activity = PageNavigator.getActivity(activityRef);
        if(activity != null) {
            // Hides the loader that shouldOverrideUrlLoading showed when the load began.
            activity.updateLoader(false);

            // Get the current fragment
            BaseWebFragment currentFragment = activity.getCurrentFragment();
            // Update current URL
            if(currentFragment instanceof ModuleFragment && URLUtil.isNetworkUrl(url)) {
                // Update the initial URL of the current fragment
                if(((ModuleFragment)currentFragment).startUrl == null) {
                    ((ModuleFragment)currentFragment).setStartUrl(url);
                }

                // If there is no navigation pending, update the current URL
                if(!navigationPending) {
                    ((ModuleFragment)currentFragment).updateUrl(url);
                }
            }

            // Update WebView to handle HTTP, HTTPS, and socket requests to the bridge
            if(view instanceof KgouiWebView) {
                // Injected again on every finished page, because each new document loses the
                // script state of the previous one.
                String interceptJS = WebViewBridge.getInterceptHeader();

                // No callback is passed because the injected script's result is not used.
                view.evaluateJavascript(interceptJS, null);

                // Get the URL of the current page
                String urlJS = "window.location.href";

                // evaluateJavascript returns its result as a JSON-encoded string on the UI thread,
                // after onPageFinished has already returned, so navigationPending and clickLink
                // have been reset by the time this callback runs.
                view.evaluateJavascript(urlJS, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        if(!s.equals("null")) {
                            // Remove the extra set of quotes from the response
                            String locUrl = s.substring(1, s.length() - 1).replace("\\\\", "\\").replace("\\\"", "\"");

                            // Update the current URL
                            ModuleActivity activity = PageNavigator.getActivity(activityRef);
                            if(activity != null) {
                                // Get the current fragment
                                BaseWebFragment currentFragment = activity.getCurrentFragment();

                                // Update current URL
                                if(currentFragment instanceof ModuleFragment && URLUtil.isNetworkUrl(locUrl)) {
                                    // If parsing the location or updating the fragment throws, the
                                    // exception is dropped, so the fragment keeps its previous
                                    // last-accessed URL and navigation parent.
                                    try {
                                        // The location can differ from the url argument when the
                                        // page changed it through script, for example with
                                        // history.pushState, so this records the address actually
                                        // shown.
                                        AppUrl currentUrl = AppUrl.parseOrNull(locUrl);
                                        if(currentUrl != null) {
                                            // Save the last ajax url
                                            ((ModuleFragment) currentFragment).setLastAccessedUrl(currentUrl.getDisplayUrl());

                                            // Update the navigation parent if the URL carries one
                                            if(currentUrl.getNavigationParent() != null) {
                                                // The parent is only replaced when the new URL
                                                // carries one, so an earlier parent survives pages
                                                // that have none.
                                                String parentUrl = currentUrl.getNavigationParent();

                                                ((ModuleFragment) currentFragment).setNavigationParent(parentUrl);
                                            }
                                        }
                                    } catch(Exception e) {
                                    }
                                }
                            }
                        }
                    }
                });

                // Check if there are scripts that should be executed after initial WebView load
                ((KgouiWebView)view).runPendingScripts();
            }
        }

        // Clear the click link
        setClickLink(null);
        // Mark navigation as resolved (page loading is complete)
        navigationPending = false;
    }

    /**
     * This method is called if an error occurs loading a page.
     *
     * @param view     WebView rendering the page
     * @param errCode  Returned error code for the error
     * @param desc     Error description
     * @param failUrl  Failing URL
     */
    @Override
    public void onReceivedError(WebView view, int errCode, String desc, String failUrl) {
        // Hide the loading spinner
        ModuleLoaderView loaderView = PageNavigator.getActivity(activityRef);
        // The failed load never reaches onPageFinished, so the bottom loader has to be hidden
        // here.
        if(loaderView != null) {
            loaderView.hideBottomLoader();
        }

        // Logs only; no error page is shown and the navigation fields set before the load keep
        // their values.
        Log.e(TAG, "Error loading page | Error code: " + errCode + " : " + desc + " | URL: " + failUrl);
    }

    /**
     * WebView calls this when it gets an auth challenge from the server. Attempts to pull credentials from the module
     * config file or WebView's HTTPAuthUsernamePassword to fulfill a login request from the WebView content.
     *
     * If no credentials are available, the click link is loaded if one is set, otherwise the challenge is
     * cancelled and an error is shown.
     *
     * @param view                  WebView making the request
     * @param handler               Handler to handle HTTP auth
     * @param host                  Host attempting to authenticate with
     * @param realm                 Realm to authenticate with
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Returns without calling proceed or cancel, so the challenge gets no answer from this
        // client.
        if(isStaleView(view)) {
            return;
        }

        // Check for saved credentials in the module config file
        Pair<String, String> credentials = AuthConfig.getCredentials("", realm);
        // Credentials from the module config always win, even when the WebView database holds
        // different ones for the same host and realm.
        if(credentials != null) {
            // Provide credentials for the request (taken from the module config file)
            handler.proceed(credentials.first, credentials.second);
        } else {
            // Get current activity
            ModuleActivity activity = PageNavigator.getActivity(activityRef);
            if(activity == null) {
                // Do not complete the HTTP request from WebView
                Log.e(TAG, "no activity, cancel auth challenge!");
                // As with a stale view, the handler is neither proceeded nor cancelled.
                return;
            }

            // Check if there are WebView credentials stored in the HTTP auth database
            if(handler.useHttpAuthUsernamePassword()) {
                // The stored entry is used only when it has exactly two elements, a username and a
                // password; any other shape falls through to the click-link and cancel path.
                String[] httpAuth = null;

                // From API 26 (O) the stored credentials are read from WebViewDatabase, because
                // the WebView method used on older versions was deprecated there.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    httpAuth = WebViewDatabase.getInstance(activity).
                            getHttpAuthUsernamePassword(host, realm);
                } else {
                    // getHttpAuthUsernamePassword on WebView is used on versions below API 26,
                    // where WebViewDatabase does not offer it.
                    httpAuth = view.getHttpAuthUsernamePassword(host, realm);
                }

                // Check if the WebView has saved credentials
                if(httpAuth != null && httpAuth.length == 2) {
                    // Provide credentials for the request
                    handler.proceed(httpAuth[0], httpAuth[1]);
                    // Without this return the click link or the cancel path below would also run
                    // on the same handler.
                    return;
                }
            }

            // Do a redirect if the app has a click link set
            if(!TextUtils.isEmpty(clickLink)) {
                // Loads the click link in place of the protected page; the auth handler is neither
                // proceeded nor cancelled on this path.
                PageNavigator.loadUrl(activity, clickLink);
            } else {
                Log.e(TAG, "error - can't handle challenge!");
                // Cancel is called before the toast, so the WebView stops waiting for credentials
                // whether or not the toast shows.
                handler.cancel();

                // Show error
                Toast.makeText(activity, AppResourceIds.generic_error_description, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Intercepts bridge requests and requests marked as external. External requests are made with {@link Network}
     * and their response is handed to the WebView.
     *
     * @param view    WebView making the request
     * @param request Information about the HTTP request made by the WebView
     * @return The response for the WebView request, or the default response
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Parse the URL
        AppUrl url = AppUrl.parseOrNull(request.getUrl().normalizeScheme().toString());
        if(url != null) {
            if(url.getScheme() != null && url.getScheme().equals("kgobridge")) {
                // Get the current activity
                Activity activity = PageNavigator.getActivity(activityRef);
                if(activity != null) {
                    // shouldInterceptRequest runs on a WebView background thread, while bridge
                    // handlers touch the activity and views, so the message is posted to the UI
                    // thread and this method returns at once.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The URL is handled after the blank response below has been returned,
                            // so the page gets no content from the handler through this request.
                            handleBridgeMessage(url, view);
                        }
                    });
                }

                // Return a blank response
                return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[] {}));
            }

            // Make the request natively if it is marked as external
            String urlType = url.allParams.get("_kgourl_type");
            // Only requests whose _kgourl_type parameter equals external are fetched here; every
            // other request goes to the WebView's own network stack.
            if(urlType != null && urlType.equals("external")) {
                // Any exception from the request or from reading the response ends here, and the
                // request falls back to the default handling at the end of the method.
                try {
                    // Make the external HTTP request
                    Response response = Network.makeRequest(
                            view.getContext(),
                            url.getDisplayUrl(),
                            request.getRequestHeaders()
                    );

                    // Handle the response for the request
                    if(response != null) {
                        // Get the content type, defaulting to HTML
                        String contentType = response.header("content-type");
                        // A response without a content-type header is treated as HTML.
                        if(contentType == null) {
                            contentType = "text/html";
                        }

                        // Get the charset of the content
                        MediaType mediaType = MediaType.parse(contentType);
                        // A content type such as text/html; charset=ISO-8859-1 gives ISO-8859-1,
                        // while application/json or an unparseable value gives null and falls back
                        // to utf-8 below.
                        String encoding = (mediaType == null || mediaType.charset() == null) ? null : mediaType.charset().name();
                        if(encoding == null) {
                            encoding = "utf-8";
                        }

                        // Copy the response headers into a map
                        HashMap<String, String> headerMap = new HashMap<>();
                        Headers headers = response.headers();
                        if(headers != null) {
                            // The case-insensitive set merges names that differ only in case, such
                            // as Set-Cookie and set-cookie, into one entry.
                            TreeSet<String> headerNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                            // Fill the set with header names
                            for(int i = 0, size = headers.size(); i < size; i++) {
                                headerNames.add(headers.name(i));
                            }
                            // For each name in the set, add the header to the map
                            Set<String> headerSet = Collections.unmodifiableSet(headerNames);
                            for(String name : headerSet) {
                                // OkHttp's Headers.get returns the last value for a name, so a
                                // header sent several times reaches the WebView with only its
                                // final value.
                                headerMap.put(name, headers.get(name));
                            }
                        }

                        // With no body the request falls back to the default handling, so the
                        // WebView loads the URL itself.
                        ResponseBody body = response.body();
                        if(body != null) {
                            WebResourceResponse webResponse;

                            // Create the web resource response from the HTTP response
                            try {
                                // The body is streamed, not buffered, so the WebView reads it from
                                // the open connection after this method returns.
                                webResponse = new WebResourceResponse(contentType, encoding, body.byteStream());
                            } catch(Exception e) {
                                // If the response wrapper cannot be built, the WebView makes the
                                // request itself.
                                return super.shouldInterceptRequest(view, request);
                            }

                            // Add response headers to the WebView response
                            try {
                                // A failure to set headers or status still returns the response,
                                // with the body and the defaults of the wrapper.
                                webResponse.setResponseHeaders(headerMap);
                            } catch(Exception e) {
                            }

                            // Set the reason phrase and status code for the WebView response
                            try {
                                // Passes the server's status and reason through, for example 404
                                // Not Found.
                                webResponse.setStatusCodeAndReasonPhrase(response.code(), response.message());
                            } catch(Exception e) {
                            }

                            // The response with its body stream is handed to the WebView, which
                            // reads and closes it.
                            return webResponse;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        // Returning the default result lets the WebView load the resource itself.
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Returns true to keep the WebView from loading the URL and false to let the WebView load it.
     *
     * @param view    WebView rendering the page
     * @param request Information about the request from WebView
     * @return True if the WebView should not load the URL, false otherwise
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Newer WebView versions call this overload; it delegates to the String overload so both
        // paths follow the same rules.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    /**
     * This method is only called if a {@link WebViewClient} is set.
     *
     * Returns true to keep the WebView from loading the URL and false to let the WebView load it.
     *
     * @param view WebView rendering the page
     * @param url  URL requested by WebView
     * @return True if the WebView should not load the URL, false otherwise
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Check if the default client handles the URL
        boolean handledByDefault = super.shouldOverrideUrlLoading(view, url);
        // If the default client claims the URL, none of the checks below run.
        if(handledByDefault) {
            return true;
        }

        // Parse the URL
        AppUrl parsedUrl = AppUrl.parseOrNull(url);
        // An unparseable URL, or one without a display form, is blocked by returning true below.
        if(parsedUrl != null && parsedUrl.getDisplayUrl() != null) {
            // Handle any bridge requests
            String scheme = parsedUrl.getScheme();
            if(scheme == null) {
                // A URL without a scheme is blocked here.
                return true;
            }

            if(scheme.equals("kgobridge")) {
                // Bridge URLs here are handled synchronously on the calling thread, unlike those
                // caught in shouldInterceptRequest, and are never loaded as pages.
                handleBridgeMessage(parsedUrl, view);

                return true;
            } else {
                // Prevent HTTP request if the WebView is no longer attached to the activity
                if(isStaleView(view)) {
                    // A load requested by a stale WebView is cancelled so it cannot change the
                    // current fragment's state.
                    return true;
                }
                // Get the current activity
                ModuleActivity activity = PageNavigator.getActivity(activityRef);
                if(activity != null) {
                    // Check if there is a network connection
                    if(!KurogoApplication.instance.isOnline() && !Network.isInternalUrl(parsedUrl.getDisplayUrl())) {
                        // Prevent the request from loading
                        view.stopLoading();
                        // Check if the URL points to an internal resource and alert the user if there is no network connection
                        parsedUrl = AppUrl.parseOrNull(parsedUrl.getDisplayUrl());
                        // The display URL is parsed again and checked once more; the toast is
                        // shown only if the result does not parse or is still not an internal URL.
                        if(parsedUrl == null || !Network.isInternalUrl(parsedUrl.getDisplayUrl())) {
                            // Show network error message
                            NetworkActivity.showToastErrorFromCallback(AppResourceIds.error_connection_not_established_detail);
                        }

                        // The offline load is blocked whether or not the toast was shown.
                        return true;
                    }

                    // Set the navigation parent (URL of the previous page)
                    BaseWebFragment currentFragment = activity.getCurrentFragment();
                    if(currentFragment instanceof ModuleFragment) {
                        // The parent is recorded only when the fragment already has a WebView; a
                        // URL without a parent sets it to null.
                        if(((ModuleFragment)currentFragment).webView != null) {
                            ((ModuleFragment)currentFragment).setNavigationParent(parsedUrl.getNavigationParent());
                        }

                        boolean resetBackNavigation =
                                (navigatedBack || parsedUrl.getDisplayUrl() != null && parsedUrl.getDisplayUrl().equals(clickLink));
                        if(resetBackNavigation) {
                            ((ModuleFragment)currentFragment).alreadyNavigatedBack = false;
                        }
                    }

                    // Show the loading spinner
                    activity.runOnUiThread(new Runnable() {
                        // Posted to the UI thread so the spinner is shown even when this callback
                        // does not run on it; onPageFinished or onReceivedError hides it again.
                        @Override
                        public void run() {
                            activity.showBottomLoader();
                        }
                    });
                }

                // Returning false lets the WebView load the URL itself, with the navigation parent
                // and spinner already set.
                return false;
            }
        } else {
            // Blocks URLs that AppUrl rejects or that have no display form.
            return true;
        }
    }

    /**
     * Prepares the given activity for a form request by setting the form action and form data.
     *
     * @param request HTTP information
     */
    public void handleFormRequest(WebViewBridge.FormRequest request) {
        // Set the current HTTP method
        method = request.method;

        // request.method must not be null, or this call throws; methods other than GET and POST
        // only update the method field.
        if(method.equalsIgnoreCase("GET")) {
            // Re-enable backwards navigation to the last form
            navigatedBack = true;
        } else if(method.equalsIgnoreCase("POST")) {
            // Get current activity
            ModuleActivity activity = PageNavigator.getActivity(activityRef);
            if(activity != null) {
                // Get the current fragment
                BaseWebFragment currentFragment = activity.getCurrentFragment();
                // Without a fragment WebView the previous formAction and formData stay in place.
                if(currentFragment != null && currentFragment.webView != null) {
                    // Update form action and form data if form request is next
                    formAction = request.action;
                    formData = request.data;
                }
            }
        }
    }

    /**
     * Reports an error that occurs with WebView requests.
     *
     * @param view         WebView
     * @param req          Web resource request
     * @param webResError  Web resource error
     */
    @Override
    public void onReceivedError(final WebView view, WebResourceRequest req, final WebResourceError webResError) {
        // Forwards to the legacy overload so both error paths hide the loader and log in the same
        // way.
        onReceivedError(view, webResError.getErrorCode(), webResError.getDescription().toString(), req.getUrl().toString());
    }

    /**
     * This method handles requests from a web resource with the URL: `kgobridge://xyz`, where xyz is one of the
     * endpoints implemented.
     *
     * @param url             Request data
     * @param containerView   WebView the bridge request originates from
     */
    public void handleBridgeMessage(AppUrl url, WebView containerView) {
        // Prevent HTTP request if the WebView is no longer attached to the activity
        if(isStaleView(containerView)) {
            // Messages from a WebView that is not the current fragment's are dropped without a
            // reply.
            return;
        }

        String destination = url.getHost();
        if(destination == null) {
            // Message not handled
            return;
        }
        // Each case below checks the path for null itself, because some endpoints such as
        // geolocation do not use it.
        String path = url.getPath();

        switch(destination) {
            case "console":
                if(path == null) return;

                if(path.equals("/log")) {
                    String logMessage = url.allParams.get("message");

                    if(logMessage == null || logMessage.isEmpty()) {
                        // Do nothing
                    } else {
                        // The message is not logged
                    }

                }

                break;
            case "navigation":
                if(path == null) return;

                // Only the /back path on the navigation host does anything.
                if(path.equals("/back")) {
                    // Get current activity
                    ModuleActivity activity = PageNavigator.getActivity(activityRef);

                    // Go back to the last fragment in the stack
                    if(activity != null) {
                        NavigationHandler.goBack(activity);
                    }
                }

                break;
            case "page":
                if(path == null) return;

                switch(path) {
                    case "/ready":
                        // Nothing to do
                        break;
                    // Copies five state values from the URL parameters into AppConfig, in the
                    // order they are set here.
                    case "/statechange":
                        // Update state values
                        AppConfig.setStateHash(url.allParams.get("statehash"));
                        AppConfig.setNavigationMenuApiState(url.allParams.get("navigationMenuAPIState"));
                        AppConfig.setUserMenuApiState(url.allParams.get("userMenuAPIState"));
                        AppConfig.setSiteConfigApiState(url.allParams.get("siteConfigAPIState"));
                        AppConfig.setUnreadMessageCountState(url.allParams.get("unreadMessageCountState"));

                        break;
                }

                break;
            default:
                // Get current activity
                ModuleActivity activity = PageNavigator.getActivity(activityRef);

                // Handle supported bridge message
                if(activity != null) {
                    // Every branch below assigns the handler, so exactly one handler is always
                    // created and executed.
                    BridgeHandler bridgeHandler;

                    // Handle bridge message based on the destination
                    String handlerHost = url.getHost();
                    if(handlerHost == null) {
                        // Pass along request to the WebView
                        bridgeHandler = new UnsupportedHandler(url, activity);
                    } else {
                        switch(handlerHost) {
                            case "calendar":
                                // Only /add creates a calendar event; any other calendar path goes
                                // to UnsupportedHandler.
                                if(path != null && path.equals("/add")) {
                                    // Share calendar event
                                    bridgeHandler = new CalendarEventHandler(url, activity);
                                } else {
                                    // Pass request along to the WebView
                                    bridgeHandler = new UnsupportedHandler(url, activity);
                                }

                                break;
                            case "people":
                                // Only /add adds a contact; other people paths go to
                                // UnsupportedHandler.
                                if(path != null && path.equals("/add")) {
                                    // Add contact
                                    bridgeHandler = new ContactHandler(url, activity);
                                } else {
                                    // Pass request along to the WebView
                                    bridgeHandler = new UnsupportedHandler(url, activity);
                                }

                                break;
                            case "dialog":
                                if(path != null && path.equals("/share")) {
                                    // Share content
                                    bridgeHandler = new ShareHandler(url, activity);
                                } else if(path != null && (path.equals("/alert") || path.equals("/action"))) {
                                    // Alert and action share DialogHandler, which reads the path
                                    // from the URL it is given.
                                    bridgeHandler = new DialogHandler(url, activity);
                                } else {
                                    // Pass along request to the WebView
                                    bridgeHandler = new UnsupportedHandler(url, activity);
                                }

                                break;
                            case "geolocation":
                                // Geolocation, plugin and plugin_exists use their handler for
                                // every path.
                                bridgeHandler = new LocationHandler(url, activity);

                                break;
                            case "plugin":
                                bridgeHandler = new PluginHandler(url, activity);

                                break;
                            case "plugin_exists":
                                bridgeHandler = new PluginCapabilitiesHandler(url, activity);

                                break;
                            default:
                                // Pass along request to the WebView
                                bridgeHandler = new UnsupportedHandler(url, activity);

                                break;
                        }
                    }

                    // Pass along the request to an action bridge handler
                    bridgeHandler.execute();
                }

                break;
        }
    }

    /**
     * Checks whether the given WebView is no longer the WebView of the current fragment of the running
     * {@link ModuleActivity}.
     *
     * @param containerView  WebView to verify
     * @return True if the activity is active and the WebView is not the current fragment's WebView, false otherwise
     */
    public final boolean isStaleView(WebView containerView) {
        // Check if the WebView is still displayed
        ModuleActivity activity = PageNavigator.getActivity(activityRef);

        // A missing, finishing or backgrounded activity makes this return false, so callers
        // continue as if the view were current.
        if(activity == null || activity.isFinishing() || !KurogoApplication.isInForeground()) {
            // Activity is ended or ending
            return false;
        }

        // Get the current fragment
        BaseWebFragment fragment = activity.getCurrentFragment();
        // A current fragment with no WebView counts as stale for any view.
        if(fragment != null && fragment.webView != null) {
            // Check if the view corresponds to the current fragment
            WebView currentWebView = fragment.webView;

            // Compares the WebView instances; equals on a WebView is object identity unless the
            // WebView subclass overrides it.
            if(currentWebView.equals(containerView)) {
                return false;
            }
        }

        // Webview does not correspond to the current WebView
        return true;
    }

    /**
     * Updates the next click url for a request.
     *
     * @param clickLinkUrl       Click link URL
     */
    public void setClickLink(String clickLinkUrl) {
        // Verify the click link is proper format and not empty
        if(clickLinkUrl != null && !clickLinkUrl.isEmpty()) {
            // A non-empty value that does not parse, or has no display form, is ignored and the
            // previous click link stays.
            AppUrl uri = AppUrl.parseOrNull(clickLinkUrl);
            if(uri != null && uri.getDisplayUrl() != null) {
                // Stores the normalized display form, so shouldOverrideUrlLoading compares against
                // the same form it reads from parsed URLs.
                this.clickLink = uri.getDisplayUrl();
            }
        } else {
            // Clear the click link
            clickLink = null;
        }
    }
}
