/*
 * A non-cancelable OK/Cancel dialog that names the authority taken from the "_kgologin_authority"
 * parameter of its "url" argument. Either button puts that URL on the toolbar tag and then calls
 * retryPage, with true for OK and false for Cancel. canShow decides whether this dialog is used at
 * all.
 */
package app.webpage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.AppIds;
import app.R;
import app.navigation.NavigationHandler;
import app.url.AppUrl;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Asks to sign in with the login kept for the "url" argument's authority. It stands in for the
 * device-credential confirmation (request 21) and answers like it, through retryPage.
 */
public class LoginDialogFragment extends DialogFragment {

    /**
     * The dialog is used when the device has no secure lock screen to confirm.
     */
    public static boolean canShow(ModuleActivity activity) {
        return !NavigationHandler.isKeyguardSecure(activity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final ModuleActivity activity = (ModuleActivity) getActivity();
        final String url = getArguments().getString("url");
        AppUrl appUrl = AppUrl.parseOrNull(url);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // retryPage reads the URL from the toolbar tag, as after request 21
                activity.getToolbar().setTag(AppIds.content_frame, url);
                // OK and Cancel share one listener; only the positive button passes true.
                activity.retryPage(which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        // Not cancelable, so back or an outside tap cannot close it; one of the two answers always
        // reaches retryPage.
        setCancelable(false);
        // The authority value is filled into the login_dialog_msg format string.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.opt_title)
                .setMessage(getString(R.string.login_dialog_msg, appUrl.getParam("_kgologin_authority")))
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
    }
}
