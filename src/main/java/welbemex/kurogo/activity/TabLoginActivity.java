/*
 * Reuses LoginActivity's WebView and return-URL check. The only changes are that finishLogin sets
 * RESULT_OK first, and that createIntent takes an AppUrl and stores its absolute form.
 */
package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;

import app.url.AppUrl;

/**
 * The login page in a tab of its own, started for result (REQUEST_CODE). The URL the login ends
 * at goes to the ModuleActivity as a LoginActivity's does, with an OK result; back returns a
 * cancel without a URL.
 */
public class TabLoginActivity extends LoginActivity {

    public static final int REQUEST_CODE = 7;

    public static Intent createIntent(Context context, AppUrl url) {
        Intent intent = new Intent(context, TabLoginActivity.class);
        intent.putExtra(EXTRA_LOGIN_URL, url.getAbsoluteUrl());
        return intent;
    }

    @Override
    public void finishLogin(String url) {
        // The result must be set before super.finishLogin calls finish(), or the caller would
        // receive a cancel.
        setResult(RESULT_OK);
        super.finishLogin(url);
    }
}
