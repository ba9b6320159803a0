/*
 * Holds the three side menu row layouts: a normal item, an empty section and a section heading.
 */
package app;

/**
 * Layout ids of the side menu rows, taken from the generated R.
 */
public class AppLayouts {
    public static final int navmenu_item = R.layout.navmenu_item;
    public static final int navmenu_section_empty = R.layout.navmenu_section_empty;
    public static final int navmenu_section_heading = R.layout.navmenu_section_heading;
}
