package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's menu item helper under its shrunk name, which no registry
 * serves: expanding and collapsing an item's action view.
 */
public final class g {

    private g() {
    }

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
