/*
 * Sets up the screen frame shared by module activities: the toolbar, the drawer toggle, and a
 * drawer list fed from the two menus held in MenuCache. Every change of a menu or of the theme
 * goes through refreshMenu. It rebuilds the list adapter and the user-menu footer on the UI
 * thread, and once both menus exist it runs a pending action bar refresh in a ModuleActivity. The
 * bottom loader methods switch the application-wide BottomBarLoader between a visible Loading bar
 * and hidden.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.R;
import app.config.ActionBarSetup;
import app.config.AppConfig;
import app.menu.MenuModel;
import app.navigation.MenuAdapter;
import app.url.AppUrl;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * Base of the module and plugin activities: the toolbar, the side drawer with the navigation and
 * user menus, and the bottom loader.
 */
public class ModuleLoaderView extends NetworkActivity implements ActionBarSetup.Host {
  public Toolbar toolbar;
  public DrawerLayout drawerLayout;
  public ActionBarDrawerToggle drawerToggle;
  // The drawer itself, which holds the menu list
  public View drawerView;
  public ListView menuListView;
  public View headerView;
  // The user menu, below the navigation menu
  public View footerView;
  /**
   * An inner instance tied to this activity, so its reload can call refreshMenu.
   */
  public final MenuCache cache = new MenuCache();
  // Extras of the intent that started the activity
  public Bundle extrasBundle;
  // The action bar waits for both menus
  public boolean pendingActionBar = false;
  public boolean menuNotReady = false;

  /**
   * The menus the drawer shows. reload() takes them again from the site config.
   */
  public class MenuCache {
    public MenuModel navigationMenu;
    /**
     * A null user menu means no footer is added under the list.
     */
    public MenuModel userMenu;

    /**
     * Takes both menus from AppConfig and then redraws the drawer.
     */
    public void reload() {
      navigationMenu = AppConfig.getNavigationMenu();
      userMenu = AppConfig.getUserMenu();
      refreshMenu();
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before any of the findViewById calls below.
    setContentView(R.layout.activity_module);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawerView = findViewById(R.id.left_drawer_list);
    // The drawer view is itself the ListView, so drawerView and menuListView are one object.
    menuListView = (ListView) drawerView;
    // The toggle links the toolbar's drawer button to the drawer; app_name serves as both the open
    // and the close description.
    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
    drawerLayout.addDrawerListener(drawerToggle);
    // syncState makes the toolbar icon match the drawer's current open or closed state.
    drawerToggle.syncState();

    // Heading rows have no tag and open nothing; a tapped row closes the drawer over its page
    menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getMenuTag(view) != null) { menuClick(view); drawerLayout.closeDrawer(drawerView); }
      }
    });

    // An App Link (a VIEW intent with data) counts as extras, so it is opened instead of the splash.
    extrasBundle = getIntent().getExtras();
    if (extrasBundle == null && getIntent().getData() != null) extrasBundle = new Bundle();

    // Loading the menus calls refreshMenu, which needs menuListView and the drawer to be set up
    // above.
    cache.reload();
  }

  public Toolbar getToolbar() {
    return toolbar;
  }

  /**
   * Opens the menu item of the given row. Subclasses handle it.
   */
  public void menuClick(View view) {
  }

  /**
   * Opens the search URL. Subclasses handle it.
   */
  public void runSearch(AppUrl url) {
  }

  /**
   * @return the link of a menu row, stored as its tag by MenuAdapter.
   */
  public AppUrl getMenuTag(View view) {
    // A missing tag, or one AppUrl cannot parse, gives null, and callers treat such a row as a
    // heading.
    String tag = (String) view.getTag(R.id.left_drawer_list);
    return (tag == null) ? null : AppUrl.parseOrNull(tag);
  }

  public void navigationMenuUpdate(MenuModel menu) {
    // Replaces the navigation menu and redraws. It can be called from any thread, because
    // refreshMenu posts its work to the UI thread.
    cache.navigationMenu = menu;
    refreshMenu();
  }

  public void userMenuUpdate(MenuModel menu) {
    // Same as navigationMenuUpdate, for the menu shown in the footer.
    cache.userMenu = menu;
    refreshMenu();
  }

  /**
   * Fills the drawer from the cached menus: the navigation menu as the list, the user menu as its
   * footer. Menus may arrive on any thread.
   */
  public void refreshMenu() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        // A new adapter is built on every call, even when only the user menu or the theme changed.
        menuListView.setAdapter(new MenuAdapter(cache.navigationMenu, true));

        // The old footer is removed first; otherwise each refresh would stack another footer under
        // the list.
        if (footerView != null) {
          menuListView.removeFooterView(footerView);
          footerView = null;
        }
        if (cache.userMenu != null) {
          LinearLayout footer = new LinearLayout(ModuleLoaderView.this);
          footer.setOrientation(LinearLayout.VERTICAL);
          MenuAdapter userAdapter = new MenuAdapter(cache.userMenu, true);
          // The user menu is not a list of its own. Each adapter row is built once and added to a
          // vertical LinearLayout, so rows are not recycled and each clickable row needs its own
          // listener.
          for (int i = 0; i < userAdapter.getCount(); i++) {
            final View row = userAdapter.getView(i, null, footer);
            // Heading rows, which have no tag, get no click listener.
            if (getMenuTag(row) != null) {
              row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { menuClick(v); drawerLayout.closeDrawer(drawerView); }
              });
            }
            footer.addView(row);
          }
          footerView = footer;
          // Added as not selectable, so the footer as a whole is not a list item; its rows handle
          // clicks themselves.
          menuListView.addFooterView(footerView, null, false);
        }

        // A page shown before both menus were there gets its action bar now
        if (pendingActionBar && cache.navigationMenu != null && cache.userMenu != null
            && ModuleLoaderView.this instanceof ModuleActivity) {
          // Cleared before the refresh, so later menu updates do not refresh the action bar again.
          pendingActionBar = false;
          ((ModuleActivity) ModuleLoaderView.this).refreshActionBar();
        }
      }
    });
  }

  /**
   * Applies the site theme to the toolbar, and to the drawer's rows, whichever came first.
   */
  @Override public void applyActionBarSetup(ActionBarSetup setup) {
    // The colors reach the toolbar at once, and refreshMenu rebuilds the drawer rows with new
    // adapters after the theme change.
    toolbar.setBackgroundColor(setup.backgroundColor);
    toolbar.setTitleTextColor(setup.titleColor);
    refreshMenu();
  }

  /**
   * Shows the bottom bar of the current page in Loading mode.
   */
  public void showBottomLoader() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        // The loader belongs to the application rather than this activity and may be null; then
        // nothing happens.
        BottomBarLoader loader = KurogoApplication.instance.getBottomBarLoader();
        if (loader != null) {
          // The mode is set before the bar is shown, so it never appears in its previous mode.
          loader.setIndicatorMode(BottomBarLoader.IndicatorMode.Loading);
          loader.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  /**
   * Hides the bottom bar if it shows Loading. The offline indicator stays.
   */
  public void hideBottomLoader() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        BottomBarLoader loader = KurogoApplication.instance.getBottomBarLoader();
        // Hidden only in Loading mode, so a bar showing another mode stays visible.
        if (loader != null && loader.indicatorMode == BottomBarLoader.IndicatorMode.Loading) {
          loader.setVisibility(View.GONE);
        }
      }
    });
  }

  public boolean isLoadingNow() {
    // When showBottomLoader is called off the UI thread, this may still return false until the
    // posted task has run.
    BottomBarLoader loader = KurogoApplication.instance.getBottomBarLoader();
    return loader != null && loader.getVisibility() == View.VISIBLE
        && loader.indicatorMode == BottomBarLoader.IndicatorMode.Loading;
  }
}
