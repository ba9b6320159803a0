/*
 * A non-cancelable dialog built from three arguments: the authority under OPT_OUT_TAG,
 * "loginTokenAPI" and "returnURL". The Keep button stores the token API for that authority through
 * EncryptService.keep. Both buttons then report the return URL as a success to the callback in the
 * static dialogActivity reference, which must be set before a button is tapped. forAuthority
 * builds the per-authority preference key.
 */
package app.webpage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.lang.ref.WeakReference;

import app.R;
import app.request.LoginRequest;

import welbemex.kurogo.login.EncryptService;

/**
 * The opt-out dialog shown after a successful login with a login token: it offers to keep the
 * login, i.e. the login token API encrypted under the authority's key, so that a later login of
 * that authority only needs the device credentials. Either answer goes on to the return URL.
 */
public class PrefKeys extends DialogFragment {

    // argument key of the authority, and the fragment tag
    public static final String OPT_OUT_TAG = "kgologin_opt_out";

    // reports the result instead of LoginRequest
    public static WeakReference<LoginRequest.LoginCallback> dialogActivity;

    /**
     * Preference key of the login kept for the authority.
     */
    public static String forAuthority(String authority) {
        // forAuthority("campus") gives "kgologin_token_campus"; a null authority gives
        // "kgologin_token_null" by string concatenation.
        return "kgologin_token_" + authority;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final String authority = getArguments().getString(OPT_OUT_TAG);
        final String loginTokenApi = getArguments().getString("loginTokenAPI");
        final String returnUrl = getArguments().getString("returnURL");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only Keep stores the token; Not now goes on without storing anything.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    EncryptService.keep(getActivity(), authority, loginTokenApi);
                }
                // The weak reference lets the callback's owner be collected; if it is gone, the
                // answer is dropped and the return URL is not reported.
                LoginRequest.LoginCallback callback = dialogActivity.get();
                if (callback != null) {
                    // true is passed for both buttons.
                    callback.onLoginResult(returnUrl, true);
                }
            }
        };
        // answered with a button only, so the login always goes on
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.opt_title)
                .setMessage(R.string.keep_login_msg)
                .setPositiveButton(R.string.keep_login, listener)
                .setNegativeButton(R.string.not_now, listener)
                .create();
    }
}
