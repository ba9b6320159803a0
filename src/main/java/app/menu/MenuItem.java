/*
 * Builds one menu row from a JSON object, reading each field as text or null. The link is kept
 * twice: as raw text in tag, and parsed in url, which is null when AppUrl cannot parse it.
 */
package app.menu;

import com.fasterxml.jackson.databind.JsonNode;

import app.url.AppUrl;

/**
 * A navigation menu item: {"title", "subtitle", "url", "icon", "name"}.
 */
public class MenuItem {
    public String name;
    public String title;
    public String subtitle;
    public AppUrl url;
    public AppUrl icon;
    // The link as given; MenuAdapter sets it as the row's tag
    public Object tag;

    /**
     * The title is also the accessibility description, so a null title gives a null description.
     */
    public CharSequence getContentDescription() {
        return title;
    }

    public static MenuItem fromJson(JsonNode node) {
        MenuItem item = new MenuItem();
        item.name = text(node, "name");
        item.title = text(node, "title");
        item.subtitle = text(node, "subtitle");
        item.tag = text(node, "url");
        item.url = AppUrl.parseOrNull(text(node, "url"));
        item.icon = AppUrl.parseOrNull(text(node, "icon"));
        return item;
    }

    /**
     * A missing key and a JSON null both give null. Numbers and booleans come back as text, so 5
     * gives "5".
     */
    public static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        return (value == null || value.isNull()) ? null : value.asText();
    }
}
