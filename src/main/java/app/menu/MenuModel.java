/*
 * Parses a menu JSON object into its ordered sections, handing each one to MenuSection.fromJson.
 */
package app.menu;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu (navigation or user): {"sections": [...]}.
 */
public class MenuModel {
    public List<MenuSection> sections = new ArrayList<>();

    public List<MenuSection> getSections() {
        return sections;
    }

    public static MenuModel fromJson(JsonNode node) {
        MenuModel menu = new MenuModel();
        // path gives a missing node when "sections" is absent, and iterating it yields nothing, so
        // such a menu gets an empty list instead of failing.
        for (JsonNode section : node.path("sections")) {
            menu.sections.add(MenuSection.fromJson(section));
        }
        return menu;
    }
}
