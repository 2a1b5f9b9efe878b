/*
 * Sets up every screen in a fixed order: onCreate has the subclass set its layout, then installs
 * the toolbar as the action bar when it is enabled and present, and shows Up only if a parent is
 * reachable. onPostCreate later reads the toolbar's background and reports it through
 * onToolbarSwatchReady. NavigationHelper works out reachability from the screen list that each
 * subclass returns.
 */
package com.altenor.zft;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens: the content view, the toolbar as action bar, Up navigation and the
 * toolbar's colour handed to the screen.
 */
public abstract class AndromoActivity extends FragmentActivity {

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean isDetailActivity();

  /**
   * The screens of the app, by class name relative to the package.
   */
  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isParentReachable();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract boolean isToolbarEnabled();

  /**
   * Sets the screen's layout; the layout holds a Toolbar with the id toolbar.
   */
  protected abstract void setContentView();

  /**
   * The toolbar's background colour, or -1 when it has none; iconColor -1 leaves the icon colour
   * to the theme.
   */
  protected void onToolbarSwatchReady(final int backgroundColor, final int iconColor) {
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before the toolbar lookup below, which finds nothing until the subclass's layout
    // is set.
    setContentView();
    if (isToolbarEnabled()) {
      final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setActionBar(toolbar);
        if (getActionBar() != null && isParentReachable()) {
          getActionBar().setDisplayHomeAsUpEnabled(true);
        }
      }
    }
  }

  /**
   * The swatch is handed on once the screen's onCreate has built all its views.
   */
  @Override
  protected void onPostCreate(final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    // A missing toolbar, or a background that is not a plain ColorDrawable, is reported as -1; the
    // icon colour is always passed as -1.
    final Drawable background = (toolbar != null) ? toolbar.getBackground() : null;
    onToolbarSwatchReady(background instanceof ColorDrawable
        ? ((ColorDrawable) background).getColor() : -1, -1);
  }

  protected void setToolbarTitle(final int titleResId) {
    setTitle(titleResId);
  }

  /**
   * Returns whether the menu shows: when it has a visible item, or when alwaysShow is set.
   */
  protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
      final boolean alwaysShow) {
    // The superclass result is asked first, so when it already returns true the other two tests
    // are skipped.
    return super.onCreateOptionsMenu(menu) || alwaysShow || menu.hasVisibleItems();
  }

  /**
   * Called when an ad may be loaded later than the screen; the ad service is not part of the app.
   */
  public void onDelayedAdLoad() {
  }

  /**
   * Finds whether a screen can go Up: the screen list names a screen other than this one.
   */
  public static class NavigationHelper {

    /**
     * Returns true at the first entry whose package-qualified name differs from this screen's
     * class; e.g. entries Main and Detail, seen from Detail, give true at Main. An empty array, or
     * one naming only this screen, gives false.
     */
    public boolean isParentReachable(final AndromoActivity activity, final String style) {
      final String thisClass = activity.getClass().getName();
      final String prefix = activity.getPackageName() + ".";
      for (final String name : activity.getParentClassNamesArray()) {
        if (!thisClass.equals(prefix + name)) {
          return true;
        }
      }
      return false;
    }

  }

}
