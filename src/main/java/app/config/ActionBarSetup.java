/*
 * Holds the theme values with built-in defaults, overwrites them from a theme JSON node in parse,
 * and pushes the result to an activity that implements Host. Each key in parse passes the field's
 * current value as its fallback, so a second parse only changes the keys it finds. The instance
 * apply runs the callback on the UI thread of the current activity. The static apply hands
 * AppConfig's stored theme over directly, on the caller's thread.
 */
package app.config;

import android.app.Activity;
import android.graphics.Color;

import com.fasterxml.jackson.databind.JsonNode;

import welbemex.kurogo.application.KurogoApplication;

/**
 * The site theme from siteconfig.json: action bar and navigation menu colors and sizes. Colors are
 * "#RRGGBB" (or "#AARRGGBB") strings; a missing key keeps the default below.
 */
public class ActionBarSetup {
    /**
     * An activity that styles its action bar with the theme.
     */
    public interface Host {
        void applyActionBarSetup(ActionBarSetup setup);
    }

    public int backgroundColor = Color.WHITE;
    public int titleColor = Color.BLACK;
    public int pressedColor = Color.GRAY;
    public int normalColor = Color.BLACK;
    public int itemBackgroundColor = Color.WHITE;
    public int subtitleColor = Color.DKGRAY;
    public int headingColor = Color.DKGRAY;
    // sp, for the menu item titles
    public int textSize = 16;
    // px
    public int baseSpacing = 8;

    public void parse(JsonNode theme) {
        backgroundColor = color(theme, "backgroundColor", backgroundColor);
        titleColor = color(theme, "titleColor", titleColor);
        pressedColor = color(theme, "pressedColor", pressedColor);
        normalColor = color(theme, "normalColor", normalColor);
        itemBackgroundColor = color(theme, "itemBackgroundColor", itemBackgroundColor);
        subtitleColor = color(theme, "subtitleColor", subtitleColor);
        headingColor = color(theme, "headingColor", headingColor);
        // path gives a missing node for an absent key, so asInt falls back to the current value; a
        // value that cannot be read as a number keeps it too.
        textSize = theme.path("textSize").asInt(textSize);
        baseSpacing = theme.path("baseSpacing").asInt(baseSpacing);
    }

    public static int color(JsonNode theme, String key, int defValue) {
        JsonNode node = theme.get(key);
        // A JSON null counts as absent. A number such as 255 becomes the text "255", which
        // parseColor rejects, so the default is used.
        if (node == null || node.isNull()) {
            return defValue;
        }
        try {
            return Color.parseColor(node.asText());
        } catch (IllegalArgumentException e) {
            return defValue;
        }
    }

    /**
     * Applies this theme to the current activity, on the UI thread.
     */
    public void apply() {
        final Activity activity = KurogoApplication.instance.getCurrentActivity();
        // Nothing happens when there is no current activity or it is not a Host, because
        // instanceof is false for null.
        if (activity instanceof Host) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((Host) activity).applyActionBarSetup(ActionBarSetup.this);
                }
            });
        }
    }

    /**
     * Hands the stored site theme to the host, if there is one.
     */
    public static void apply(Host host) {
        ActionBarSetup setup = AppConfig.getActionBarSetup();
        if (setup != null) {
            host.applyActionBarSetup(setup);
        }
    }
}
