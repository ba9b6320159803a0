/*
 * Shows a native dialog for the /alert and /action bridge paths, built from title, message,
 * cancel, destructive and comma-separated other button titles. Two or more other buttons together
 * with a message go to a ChoiceDialogFragment, whose list ends with the cancel title and which
 * receives the status callback in its arguments. Every other case builds an AlertDialog whose
 * buttons report through ButtonListener or, for list items, send the tapped index. Any other path
 * is only logged and gets no callback.
 */
package app.webbridge.handlers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.util.DialogUtils;
import app.webpage.ChoiceDialogFragment;

import androidx.appcompat.app.AlertDialog;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.url.AppUrl;

public class DialogHandler extends BridgeHandler {
    private static final String TAG = "DialogHandler";

    public DialogHandler(AppUrl feedUrl, ModuleActivity activity) {
        super(feedUrl, activity);
    }

    @Override
    public void execute() {
        final ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        if (this.path.equals("/alert") || this.path.equals("/action")) {
            String cancelButtonTitle;
            // An empty or missing cancelButtonTitle falls back to the platform's localized Cancel
            // string.
            if (!TextUtils.isEmpty(this.request.allParams.get("cancelButtonTitle"))) {
                cancelButtonTitle = this.request.allParams.get("cancelButtonTitle");
            } else {
                cancelButtonTitle = activity.getString(android.R.string.cancel);
            }
            final String title = this.request.allParams.get("title");
            final String message = this.request.allParams.get("message");

            // see if we even have a list of other buttons
            String otherButtonsCSV = this.request.allParams.get("otherButtonTitles");
            String[] otherButtonTitles = null;
            if (!TextUtils.isEmpty(otherButtonsCSV)) {
                // The CSV is split on commas with no trimming, so "Yes, No" yields "Yes" and "
                // No".
                otherButtonTitles = otherButtonsCSV.split(",");
            }

            // numOtherButtons is -1 when no titles were given. That value matches neither the >1
            // nor the ==1 branch below, leaving only the cancel button and any destructive one.
            int numOtherButtons = otherButtonTitles != null && otherButtonTitles.length > 0 ? otherButtonTitles.length : -1;

            // if the number of buttons is greater than 1 then lets use a list dialog
            if (numOtherButtons > 1 && !TextUtils.isEmpty(message)) {

                // Copies the other titles and appends cancel last, so "Yes,No" with the default
                // cancel gives [Yes, No, Cancel]. The cancel entry's index therefore equals the
                // number of other buttons.
                String[] listTitles = new String[otherButtonTitles.length + 1];
                for (int i = 0; i < otherButtonTitles.length; i++) {
                    listTitles[i] = otherButtonTitles[i];
                }
                listTitles[otherButtonTitles.length] = cancelButtonTitle;

                int statusCallback = this.statusCallback;

                ChoiceDialogFragment infoDialogFragment = new ChoiceDialogFragment();
                Bundle args = new Bundle();
                if (!TextUtils.isEmpty(title)) {
                    args.putString("title", title);
                }
                args.putString("message", message);
                args.putStringArray(ChoiceDialogFragment.TAG, listTitles);
                args.putInt("statusCallback", statusCallback);

                infoDialogFragment.setArguments(args);
                infoDialogFragment.show(activity.getSupportFragmentManager(), ChoiceDialogFragment.TAG);
            } else {
                // setup cancel button
                AlertDialog.Builder builder = DialogUtils.createBuilder(activity, title, message);

                // The cancel listener gets the cancel title itself as its value. The destructive
                // and single-other buttons use "destructive" and "0" instead.
                ButtonListener cancelButtonListener = new ButtonListener(this, "button", cancelButtonTitle, activity);
                builder.setNegativeButton(cancelButtonTitle,
                        cancelButtonListener);

                boolean setDestructiveTitle = false;

                if (!TextUtils.isEmpty(this.request.allParams.get("destructiveButtonTitle"))) {
                    String destructiveTitle = this.request.allParams.get("destructiveButtonTitle");

                    ButtonListener destructiveButtonHandler = new ButtonListener(this, "button", "destructive", activity);
                    builder.setPositiveButton(destructiveTitle,
                            destructiveButtonHandler);

                    setDestructiveTitle = true;
                }

                // setup other buttons
                if (numOtherButtons > 1) {
                    final DialogInterface.OnClickListener otherButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the zero-based index of the tapped item under "button" and
                            // dismisses the dialog explicitly.
                            JSONObject jsonData = new JSONObject();
                            try {
                                jsonData.put("button", which);
                                activity.sendNativeCallback(statusCallback, jsonData, null);
                                dialog.dismiss();
                            } catch (JSONException e) {}
                        }
                    };
                    builder.setItems(otherButtonTitles,
                            otherButtonListener);

                } else if (numOtherButtons == 1) {

                    // A single other button takes the positive slot unless the destructive button
                    // already holds it, in which case it moves to the neutral slot.
                    if (!setDestructiveTitle) {
                        String otherButtonTitle = otherButtonTitles[0];
                        final ButtonListener otherButtonListener = new ButtonListener(this, "button", "0", activity);
                        builder.setPositiveButton(otherButtonTitle,
                                otherButtonListener);
                    } else {
                        String otherButtonTitle = otherButtonTitles[0];
                        final ButtonListener otherButtonListener = new ButtonListener(this, "button", "0", activity);
                        builder.setNeutralButton(otherButtonTitle,
                                otherButtonListener);
                    }
                }

                builder.create().show();
            }
        } else {
            Log.e(TAG, "bad parameters for dialog webbridge: " + this.path);
        }
    }
}
