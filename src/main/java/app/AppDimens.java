/*
 * Holds the navigation list row padding dimension as a public constant.
 */
package app;

/**
 * Dimension ids, taken from the generated R.
 */
public class AppDimens {
    public static final int navListItemTextHorizontalPadding = R.dimen.navListItemTextHorizontalPadding;
}
