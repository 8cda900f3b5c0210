/*
 * Keeps action bar state that a layout renderer reads through the ActionBarCallback overrides:
 * overflow menu visibility, menu resources and navigation mode. Setters fill it in, and
 * resetValues restores the defaults so one use's values don't carry into the next.
 */
package mono.android;

import com.android.ide.common.rendering.api.ActionBarCallback;
import com.android.ide.common.rendering.api.ResourceReference;

import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link ActionBarCallback} to handle action bar menus and
 * navigation modes
 */
public class ActionBarHandler extends ActionBarCallback {
    boolean showMenu;
    /**
     * Starts as an empty list rather than null, so getMenuIds returns a usable list before any
     * setter runs.
     */
    List<ResourceReference> menuIdNames = Collections.emptyList();
    int navigationMode = NAVIGATION_MODE_STANDARD;

    public static final String ATTR_MENU = "menu";
    public static final String ATTR_NAV_MODE = "actionBarNavMode";
    public static final String VALUE_NAV_MODE_TABS = "tabs";
    public static final String VALUE_NAV_MODE_LIST = "list";

    public void resetValues() {
        showMenu = false;
        menuIdNames = Collections.emptyList();
        navigationMode = NAVIGATION_MODE_STANDARD;
    }

    @Override
    public boolean getSplitActionBarWhenNarrow() {
        return false;
    }

    @Override
    public boolean isOverflowPopupNeeded() {
        return showMenu;
    }

    public void setOverflowPopupNeeded(boolean state) {
        showMenu = state;
    }

    @Override
    public List<ResourceReference> getMenuIds() {
        return menuIdNames;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through
     * getMenuIds.
     */
    public void setMenuIds(List<ResourceReference> idNames) {
        menuIdNames = idNames;
    }

    @Override
    public HomeButtonStyle getHomeButtonStyle() {
        return HomeButtonStyle.NONE;
    }

    @Override
    public int getNavigationMode() {
        return navigationMode;
    }

    /**
     * The mode is stored unchecked, so any int is accepted.
     */
    public void setNavigationMode(int mode) {
        navigationMode = mode;
    }

}
