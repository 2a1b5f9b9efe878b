/*
 * Reads colours and resource ids from themes. Single attributes are resolved through the context's
 * current theme. A given theme's two text colours come through a TypedArray that
 * getThemeAttributes opens and the two getters read by index; the caller owns that array and
 * should recycle it when done.
 */
package com.altenor.zft;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils {

  /**
   * The order fixes the indices: 0 is primary and 1 is secondary, as the getters below read them.
   */
  private static final int[] TEXT_COLORS = {
      android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

  private ThemeUtils() {
  }

  /**
   * The colour that the context's theme gives the attribute, 0 when it gives none.
   */
  static int resolveColor(final Context context, final int attr) {
    final TypedValue value = new TypedValue();
    // Passing true follows references to the final value, so a colour set through another
    // attribute still resolves.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
  }

  /**
   * The resource that the context's theme names for the attribute, 0 when it names none.
   */
  static int resolveResourceId(final Context context, final int attr) {
    final TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /**
   * The primary and secondary text colours of a theme, in that order.
   */
  static TypedArray getThemeAttributes(final Context context, final int themeResId) {
    return context.obtainStyledAttributes(themeResId, TEXT_COLORS);
  }

  static int getPrimaryTextColor(final TypedArray attributes) {
    // Gives 0, fully transparent, when the theme has no primary text colour.
    return attributes.getColor(0, 0);
  }

  static int getSecondaryTextColor(final TypedArray attributes, final int fallback) {
    // fallback is returned when the theme has no secondary text colour.
    return attributes.getColor(1, fallback);
  }

}
