/*
 * Runs a login page in a bare WebView with JavaScript on and checks each navigation. The first URL
 * carrying the _kgologin_return_api parameter ends the login: finishLogin starts ModuleActivity
 * with that URL and closes this screen. Subclasses override finishLogin to add a result.
 */
package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.url.AppUrl;

/**
 * Shows a login page (EXTRA_LOGIN_URL) on its own. The URL the login ends at, the one naming the
 * login return API, goes back to the ModuleActivity, which calls that API.
 */
public class LoginActivity extends AppCompatActivity {

    public static final String EXTRA_LOGIN_URL = "welbemex.kurogo.LOGIN_URL";
    // intent extra of a relaunch, and the tag of the login dialog
    public static final String OPT_LATENT = "welbemex.kurogo.OPT_LATENT";

    public WebView webView;

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_LOGIN_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppUrl appUrl = AppUrl.parseOrNull(url);
                // Returning false lets the WebView load the URL itself, so a URL that cannot be
                // parsed, or one without the parameter, is simply followed.
                if (appUrl == null || !appUrl.hasParam("_kgologin_return_api")) {
                    return false;
                }
                // Returning true stops the WebView from loading the return URL, so that page is
                // never shown in this screen.
                finishLogin(url);
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra(EXTRA_LOGIN_URL));
    }

    /**
     * Opens the URL in the ModuleActivity below, which hands it to the login return API.
     */
    public void finishLogin(String url) {
        Intent intent = ModuleActivity.createIntent(this, url);
        // CLEAR_TOP with SINGLE_TOP reuses a ModuleActivity already below in the task and removes
        // everything above it. The URL is delivered through onNewIntent instead of starting a
        // second instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // finish is still needed for the case where a new ModuleActivity is created on top, so the
        // login screen is not left in the back stack.
        finish();
    }
}
