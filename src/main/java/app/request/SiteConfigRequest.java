/*
 * Fetches kurogo/siteconfig.json, sending the location parameters from LocationManager2 when it
 * has any, and applies the returned theme and navigation settings to AppConfig. parseResponse is
 * reached through ApiRequest's parser callback unless a separate listener has been set.
 */
package app.request;

import com.fasterxml.jackson.databind.JsonNode;

import app.config.AppConfig;
import app.config.ActionBarSetup;
import app.config.LocationManager2;
import app.menu.MenuItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SiteConfigRequest extends ApiRequest {
    public SiteConfigRequest() {
        super("kurogo", "siteconfig");

        if (LocationManager2.getInstance().getParams() != null) {
            this.params = LocationManager2.getInstance().getParams();
        }
    }

    /**
     * Turns a JSON object of name to link object into MenuItems keyed by that name. Entries whose
     * value is JSON null are skipped, and the key overrides any name set by fromJson. For example,
     * {"home": {...}, "x": null} yields one item, named "home".
     */
    public static Map<String, MenuItem> parseNavigationLinks(JsonNode links) {
        HashMap<String, MenuItem> navigationLinks = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> linksIterator = links.fields();

        while (linksIterator.hasNext()) {
            Map.Entry<String, JsonNode> currentLink = linksIterator.next();

            if (currentLink.getKey() != null && (currentLink.getValue() != null) && !currentLink.getValue().isNull()) {
                MenuItem navigationLink = MenuItem.fromJson(currentLink.getValue());
                navigationLink.name = currentLink.getKey();

                navigationLinks.put(navigationLink.name, navigationLink);
            }
        }

        return navigationLinks;
    }

    @Override
    public boolean parseResponse(JsonNode response) {
        if (response == null) {
            return false;
        }

        JsonNode theme = response.get("theme");

        if ((theme != null) && !theme.isNull()) {
            // The theme is parsed, stored both as an object and as raw JSON, and only then
            // applied.
            ActionBarSetup bar = new ActionBarSetup();
            bar.parse(theme);
            AppConfig.setTheme(bar);
            AppConfig.setThemeNode(theme);
            bar.apply();
        }

        // When navigation is disabled, the navigation fields in the response are ignored entirely.
        if (AppConfig.isNavigationEnabled()) {
            JsonNode navigationGroupLinks = response.get("navigationGroupLinks");
            if (navigationGroupLinks != null && !navigationGroupLinks.isNull()) {
                AppConfig.setNavigationGroupLinks(parseNavigationLinks(navigationGroupLinks));
                AppConfig.setNavigationGroupLinksJson(navigationGroupLinks);
            }

            JsonNode siteHomeHasNavigationBar = response.get("siteHomeHasNavigationBar");
            if (siteHomeHasNavigationBar != null && !siteHomeHasNavigationBar.isNull()) {
                AppConfig.setSiteHomeHasNavigationBar(siteHomeHasNavigationBar.asText());
            }
        }

        // Returns true even when the response contains neither a theme nor navigation data.
        return true;
    }
}
