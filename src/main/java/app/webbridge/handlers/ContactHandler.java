/*
 * Builds a contacts insert intent from bridge parameters (name, email, phone, job title) and
 * launches it through the activity with request code 8. The page's status callback gets {"added":
 * true} only when the editor returns RESULT_OK. A cancel or any other code sends no callback at
 * all.
 */
package app.webbridge.handlers;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;

import app.url.AppUrl;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactHandler extends BridgeHandler {

    public ContactHandler(AppUrl feedUrl, ModuleActivity activity) {
        super(feedUrl, activity);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        // RESULT_OK means the contact was saved
        if (resultCode == Activity.RESULT_OK && this.activityRef.get() != null) {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("added", true);
                this.activityRef.get().sendNativeCallback(statusCallback, jsonData, null);

            } catch (JSONException e) {}
        }
    }

    @Override
    public void execute() {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w("ContactHandler", "chrome client activity reference is null");
            return;
        }

        Intent contactIntent = new Intent(Intent.ACTION_INSERT);
        contactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        // A full name param wins. Otherwise first and last are joined with one space, so firstname
        // "Ann" and lastname "Lee" give "Ann Lee". With neither present, the NAME extra is put
        // with a null value.
        if (this.request.hasParam("name")) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, this.request.allParams.get("name"));
        } else {
            String firstName = this.request.allParams.get("firstname");
            String lastName = this.request.allParams.get("lastname");

            if (firstName != null) {
                if (lastName != null) {
                    contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, firstName + " " + lastName);
                } else {
                    contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, firstName);
                }
            } else {
                contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, lastName);
            }
        }
        if (this.request.hasParam("email")) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, this.request.allParams.get("email"));
        }
        if (this.request.hasParam("phone")) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, this.request.allParams.get("phone"));
        }
        if (this.request.hasParam("title")) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, this.request.allParams.get("title"));
        }

        // Asks the contacts editor to finish once the contact is saved, returning control to the
        // calling activity.
        contactIntent.putExtra("finishActivityOnSaveCompleted", true);

        activity.startHandlerActivity(contactIntent, this, 8);
    }
}
