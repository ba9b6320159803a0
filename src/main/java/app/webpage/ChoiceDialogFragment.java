/*
 * A list dialog built from its arguments: "title", "message", the "statusCallback" id and the item
 * labels stored under the TAG key. Tapping an item sends {"button": index} to the page through the
 * host ModuleActivity's sendNativeCallback. The list dialog closes itself after a tap.
 */
package app.webpage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list dialog for the bridge's dialog/action: reports the chosen item's index as "button" to the
 * page's statusCallback.
 */
public class ChoiceDialogFragment extends DialogFragment {
    /**
     * Also the argument key under which the item labels are stored.
     */
    public static final String TAG = "ChoiceDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int statusCallback = args.getInt("statusCallback");
        String title = args.getString("title");
        String message = args.getString("message");

        // An AlertDialog shows either a message or a list, so the message goes into the title.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title == null ? message : title + "\n" + message)
                .setItems(args.getStringArray(TAG), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject jsonData = new JSONObject();
                        try {
                            // which is the zero-based index of the tapped item, e.g. 0 for the
                            // first label; the host activity must be a ModuleActivity for the cast
                            // below.
                            jsonData.put("button", which);
                            ((ModuleActivity) getActivity()).sendNativeCallback(statusCallback, jsonData, null);
                        } catch (JSONException e) {}
                    }
                })
                .create();
    }
}
