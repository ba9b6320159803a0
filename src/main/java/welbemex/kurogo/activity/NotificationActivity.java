/*
 * Holds no UI of its own: it forwards the notification's deep link to ModuleActivity under two
 * extras and finishes within onCreate. A missing link is passed on as null in both extras.
 */
package welbemex.kurogo.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened from a notification: hands its link to ModuleActivity and finishes.
 */
public class NotificationActivity extends AppCompatActivity {
    public static final String EXTRA_DEEP_LINK = "deep_link";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new ModuleActivity opens the deep link in onCreate; a running one gets the "url" in
        // onNewIntent and opens it in onResume.
        String deepLink = getIntent().getStringExtra(EXTRA_DEEP_LINK);
        Intent intent = new Intent(this, ModuleActivity.class);
        intent.putExtra(EXTRA_DEEP_LINK, deepLink);
        intent.putExtra("url", deepLink);
        // These are the same flags as LoginActivity.finishLogin, so an existing ModuleActivity is
        // brought forward instead of duplicated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
