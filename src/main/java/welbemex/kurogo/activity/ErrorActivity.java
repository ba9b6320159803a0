/*
 * Shows an AppError. createIntent copies the error's code, title and message into extras, and
 * onCreate reads back the title and message into one padded TextView that fills the screen.
 */
package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.error.AppError;

/**
 * Shows an error that ended the app's current task: its title and message fill the screen.
 */
public class ErrorActivity extends AppCompatActivity {
    public static Intent createIntent(Context context, AppError error) {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("code", error.code);
        intent.putExtra("title", error.title);
        intent.putExtra("message", error.message);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");
        setTitle(title);

        // This converts 16 dp to pixels: at a density of 2.0 it gives 32 pixels, and at 1.5 it
        // gives 24.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView messageView = new TextView(this);
        messageView.setPadding(padding, padding, padding, padding);
        // The theme has no action bar, so the title heads the message.
        messageView.setText(title == null ? message : title + "\n\n" + message);
        setContentView(messageView);
    }
}
