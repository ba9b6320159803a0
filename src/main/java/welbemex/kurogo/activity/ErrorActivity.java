package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.error.AppError;

/**
 * Shows an error that ended the app's current task: its title in the action bar, its message as
 * the screen.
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
        setTitle(getIntent().getStringExtra("title"));

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView messageView = new TextView(this);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setText(getIntent().getStringExtra("message"));
        setContentView(messageView);
    }
}
