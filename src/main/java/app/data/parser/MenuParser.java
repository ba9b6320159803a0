/*
 * Handles the two menu sections independently. For each one present and not JSON null, it builds a
 * MenuModel and stores it in AppConfig. When the current activity is a ModuleLoaderView, it also
 * posts the update to that activity's UI thread.
 */
package app.data.parser;

import android.app.Activity;

import com.fasterxml.jackson.databind.JsonNode;

import app.config.AppConfig;
import app.menu.MenuModel;
import app.ui.ModuleLoaderView;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Parses the menus payload, {"navigation": menu} and/or {"user": menu}, stores the menus and hands
 * them to the current activity.
 */
public class MenuParser {
    public static boolean parseResponse(JsonNode json) {
        if (json == null) {
            return false;
        }
        boolean parsed = false;

        JsonNode navigation = json.get("navigation");
        if (navigation != null && !navigation.isNull()) {
            final MenuModel menu = MenuModel.fromJson(navigation);
            // Stored before the UI update, so an activity that calls AppConfig.setup later still
            // gets the menu.
            AppConfig.setNavigationMenu(menu);
            final Activity activity = KurogoApplication.instance.getCurrentActivity();
            if (activity instanceof ModuleLoaderView) {
                // runOnUiThread lets any thread parse, while navigationMenuUpdate itself always
                // runs on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ModuleLoaderView) activity).navigationMenuUpdate(menu);
                    }
                });
            }
            parsed = true;
        }

        JsonNode user = json.get("user");
        if (user != null && !user.isNull()) {
            final MenuModel menu = MenuModel.fromJson(user);
            AppConfig.setUserMenu(menu);
            final Activity activity = KurogoApplication.instance.getCurrentActivity();
            if (activity instanceof ModuleLoaderView) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ModuleLoaderView) activity).userMenuUpdate(menu);
                    }
                });
            }
            parsed = true;
        }

        // True when at least one section was found: {"user": {...}} alone gives true, and
        // {"navigation": null} gives false.
        return parsed;
    }
}
