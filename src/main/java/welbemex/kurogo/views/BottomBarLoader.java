/*
 * Switches one text view and one refresh button among its children between two modes. The children
 * are looked up by id on every call, so the layout must already contain bottomBarText and
 * bottomBarRefreshButton.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.R;

/**
 * Bar at the bottom of a page that shows either the loading indicator or the offline indicator
 * with its refresh button.
 */
public class BottomBarLoader extends LinearLayout {
    public enum IndicatorMode { Offline, Loading }

    /**
     * Starts as Offline, but the text and button are only set once setIndicatorMode has been
     * called.
     */
    public IndicatorMode indicatorMode = IndicatorMode.Offline;

    public BottomBarLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Offline shows the offline text and the refresh button; Loading shows the loading text only.
     */
    public void setIndicatorMode(IndicatorMode mode) {
        indicatorMode = mode;
        TextView text = (TextView) findViewById(R.id.bottomBarText);
        text.setText(mode == IndicatorMode.Offline ? R.string.offline : R.string.loading);
        // GONE rather than INVISIBLE, so in Loading mode the button takes up no space.
        findViewById(R.id.bottomBarRefreshButton).setVisibility(mode == IndicatorMode.Offline ? View.VISIBLE : View.GONE);
    }

    public void setRefreshButtonListener(View.OnClickListener listener) {
        // The listener stays attached while the button is hidden; it can only fire in Offline
        // mode, because the button is GONE otherwise.
        findViewById(R.id.bottomBarRefreshButton).setOnClickListener(listener);
    }
}
