/*
 * Republishes the R view ids for the content frame, the login loader, the side menu row parts, the
 * drawer list, the bottom bar refresh button and the pull-to-refresh container as constants, so
 * callers reach them through one class.
 */
package app;

/**
 * View ids and view tag keys, taken from the generated R.
 */
public class AppIds {
    public static final int content_frame = R.id.content_frame;
    public static final int loginLoader = R.id.loginLoader;
    public static final int navmenuItemTitle = R.id.navmenuItemTitle;
    public static final int navmenuItemSubtitle = R.id.navmenuItemSubtitle;
    public static final int navmenuItemIcon = R.id.navmenuItemIcon;
    public static final int navMenuTextContainer = R.id.navMenuTextContainer;
    public static final int left_drawer_list = R.id.left_drawer_list;
    public static final int bottomBarRefreshButton = R.id.bottomBarRefreshButton;
    public static final int pullToRefreshContainer = R.id.pullToRefreshContainer;
}
