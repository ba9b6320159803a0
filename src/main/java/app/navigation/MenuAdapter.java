package app.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import app.url.AppUrl;

import app.AppDimens;
import app.AppIds;
import app.AppLayouts;

import app.menu.MenuItem;
import app.menu.MenuModel;
import app.menu.MenuSection;

import app.config.ActionBarSetup;
import app.config.AppConfig;

/**
 * {@link Adapter} containing items in the navigation menu.
 */
public class MenuAdapter extends BaseAdapter {
    public static final String TAG = MenuAdapter.class.getSimpleName();

    /**
     * Rows are numbered 0..rowCount-1 across all sections. Each position is a key in exactly one
     * of headings or items, and getItem and getItemViewType rely on that to tell the two apart.
     */
    public int rowCount = 0;
    public SparseArray<String> headings = new SparseArray<>();
    public SparseArray<MenuItem> items = new SparseArray<>();
    public ColorStateList textColors;
    public final boolean leftDrawer;

    /**
     * Creates a {@link BaseAdapter} for generating menu item sections and rows.
     *
     * @param menu        Data to power the items in the {@link Adapter}.
     * @param leftDrawer  Whether this adapter is used for the left drawer.
     */
    public MenuAdapter(MenuModel menu, boolean leftDrawer) {
        SparseBooleanArray sectionEnd = new SparseBooleanArray();

        if (menu != null) {
            List<MenuSection> sections = menu.getSections();
            if (sections != null) {
                for (MenuSection ms : sections) {
                    String heading = ms.title;
                    List<MenuItem> items = ms.items;
                    // A section with no items is skipped entirely, including its title.
                    if (items.size() > 0) {
                        // Add a heading, unless this is the first section and it has no title
                        if ((heading != null) || (rowCount > 0)) {
                            // A later untitled section still gets a heading row, stored as an
                            // empty string, which getView draws as a spacer. For example, sections
                            // (untitled, 2 items), ("More", 1 item), (untitled, 1 item) give items
                            // at rows 0–1, heading "More" at 2, an item at 3, heading "" at 4 and
                            // an item at 5, so rowCount is 6.
                            if (heading == null) {
                                heading = "";
                            }
                            this.headings.put(rowCount, heading);
                            rowCount += 1;
                        }

                        for (int j = 0; j < items.size(); j++) {
                            this.items.put(rowCount, items.get(j));
                            rowCount += 1;
                        }

                        sectionEnd.put(rowCount - 1, true);
                    }
                }
            }
        }

        //Create ColorStateList for title text.
        ActionBarSetup _navigationMenuConfig = AppConfig.getActionBarSetup();
        if (_navigationMenuConfig != null) {
            // The pressed state must come first. A ColorStateList uses the first state set that
            // matches, and the empty set matches every state, so it is the fallback.
            textColors =  new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{}
                    },
                    new int[]{
                            _navigationMenuConfig.pressedColor,
                            _navigationMenuConfig.normalColor
                    });
        } else {
            Log.w(TAG, "menu adapter got null theme");
            textColors = null;
        }

        this.leftDrawer = leftDrawer;
    }

    /**
     * Gets the number of rows, calculated in the constructor.
     */
    @Override
    public int getCount() {
        return rowCount;
    }

    /**
     * Gets the object for a given row.
     *
     * <p>Implementations should cast this object.</p>
     */
    @Override
    public Object getItem(int position) {
        // Headings are checked first. A position outside 0..rowCount-1 returns null.
        String heading = headings.get(position);
        return heading != null ? heading : items.get(position);
    }

    /**
     * Gets the row id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Gets the number of view types.
     *
     * @return Number of view types, item or header rows.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Gets the view type for the given row.
     *
     * @return One of two view types, either an item row or a heading row.
     */
    @Override
    public int getItemViewType(int position) {
        // The result must stay within 0..getViewTypeCount()-1: 1 for heading rows, 0 for item
        // rows.
        String heading = headings.get(position);
        if (heading != null) {
            return 1;
        }
        return 0;
    }

    /**
     * Gets the {@link View} associated with this row.
     *
     * @param position    Row position.
     * @param convertView Recycled view. Used to prevent a new view from being created.
     * @param parent      Adapter's parent ViewGroup.
     * @return The {@link View} associated with this row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Don't reuse previous views unless the view types match.
        final int viewType = getItemViewType(position);
        View view = null;
        ActionBarSetup theme = AppConfig.getActionBarSetup();
        Context context = parent.getContext();
        switch (viewType) {
            case 0:
                // Reuse the existing view only if it is a item view holder, not if it's a header view holder.
                if (convertView != null && convertView.findViewById(AppIds.navmenuItemTitle) != null) {
                    view = convertView;
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(AppLayouts.navmenu_item, null);

                    // Colors, text size and background are set only when a row is inflated, so a
                    // recycled row keeps the styling it was created with.
                    TextView titleText = (TextView)view.findViewById(AppIds.navmenuItemTitle);
                    if (textColors != null) {
                        titleText.setTextColor(textColors);
                    }

                    if (theme != null) {
                        titleText.setTextSize(theme.textSize);

                        view.setBackgroundColor(theme.itemBackgroundColor);

                        TextView subtitleText = (TextView) view.findViewById(AppIds.navmenuItemSubtitle);
                        subtitleText.setTextColor(theme.subtitleColor);
                        // The subtitle is three quarters of the title size, rounded: 16 gives 12,
                        // and 15 gives 11.
                        subtitleText.setTextSize(Math.round(theme.textSize * 0.75));
                    }
                }
                MenuItem item = (MenuItem) getItem(position);

                ImageView iconView = (ImageView) view.findViewById(AppIds.navmenuItemIcon);
                final AppUrl imageUrl = item.icon;
                View textContainer = view.findViewById(AppIds.navMenuTextContainer);

                // Icon visibility and text padding are set on both branches because a recycled row
                // may still carry the other state.
                if (imageUrl != null) {
                    Picasso.get().load(imageUrl.getDisplayUrl()).into(iconView, null);
                    iconView.setVisibility(View.VISIBLE);
                    if (item.getContentDescription() != null) {
                        iconView.setContentDescription(item.getContentDescription());
                    }
                    // Sets the left padding equal to the right padding, undoing the extra left
                    // padding applied when this row was last bound without an icon.
                    textContainer.setPadding(textContainer.getPaddingRight(), textContainer.getPaddingTop(),
                            textContainer.getPaddingRight(), textContainer.getPaddingBottom());
                } else {
                    // add padding to the left of the text container if there's no icon.
                    int paddingPx = (int) context.getResources().getDimension(AppDimens.navListItemTextHorizontalPadding);
                    textContainer.setPadding(paddingPx, textContainer.getPaddingTop(),
                            textContainer.getPaddingRight(), textContainer.getPaddingBottom());
                    iconView.setVisibility(View.GONE);
                }
                TextView title = (TextView) view.findViewById(AppIds.navmenuItemTitle);
                title.setText(item.title);

                TextView subtitle = (TextView) view.findViewById(AppIds.navmenuItemSubtitle);
                String subtitleText = item.subtitle;

                // An empty or null subtitle hides the view, so a recycled row never shows a stale
                // subtitle.
                if (!TextUtils.isEmpty(subtitleText)) {
                    subtitle.setText(subtitleText);
                    subtitle.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setVisibility(View.GONE);
                }

                // Left-drawer rows store the tag under AppIds.left_drawer_list, and other rows use
                // the plain tag. Code that reads the tag must use the matching form.
                if (this.leftDrawer) {
                    view.setTag(AppIds.left_drawer_list, item.tag);
                } else {
                    view.setTag(item.tag);
                }
                break;

            case 1:
                String heading = (String) getItem(position);
                // Heading rows are inflated fresh every time; only item rows are recycled.
                if (TextUtils.isEmpty(heading)) {
                    view = LayoutInflater.from(parent.getContext()).inflate(AppLayouts.navmenu_section_empty, null);
                    // The spacer takes no focus, so keyboard navigation passes over it.
                    view.setFocusable(false);
                    view.setFocusableInTouchMode(false);

                    // set different background and height for the empty section;
                    if (theme != null) {
                        // The spacer is three base spacings tall: a baseSpacing of 8 gives a
                        // minimum height of 24.
                        view.setMinimumHeight(theme.baseSpacing * 3);
                        view.setBackgroundColor(theme.backgroundColor);
                    }
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(AppLayouts.navmenu_section_heading, null);
                    int paddingPx = (int) context.getResources().getDimension(AppDimens.navListItemTextHorizontalPadding);
                    if (theme != null) {
                        ((TextView) view).setTextColor(theme.headingColor);
                        view.setBackgroundColor(theme.backgroundColor);
                        view.setPadding(paddingPx, theme.baseSpacing * 3, paddingPx, paddingPx);
                    }
                    ((TextView) view).setText(heading);
                    view.setFocusable(true);
                    view.setFocusableInTouchMode(true);
                }
                break;
            default:
                Log.e(TAG, "Problem in drawer adapter - view type out of bounds");
        }

        return view;
    }
}
