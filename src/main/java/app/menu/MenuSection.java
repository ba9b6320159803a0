/*
 * One menu section parsed from JSON: an optional heading plus its items, each built by
 * MenuItem.fromJson.
 */
package app.menu;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of a menu: {"title": heading or null, "items": [...]}.
 */
public class MenuSection {
    public String title;
    public List<MenuItem> items = new ArrayList<>();

    public static MenuSection fromJson(JsonNode node) {
        MenuSection section = new MenuSection();
        section.title = MenuItem.text(node, "title");
        // A missing "items" key leaves the list empty, because path yields a missing node that has
        // no elements.
        for (JsonNode item : node.path("items")) {
            section.items.add(MenuItem.fromJson(item));
        }
        return section;
    }
}
