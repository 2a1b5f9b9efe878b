/*
 * Turns a position in the string array of screen class names into that screen's manifest label,
 * building the component from the package name, a dot and the relative class name; an index out of
 * range, or a class the package manager cannot find, falls back to the app's own label.
 */
package com.altenor.zft;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {

  private ActivityTitles() {
  }

  /**
   * The title of the screen at the given index of R.array.activity_000_classes, as its manifest
   * entry labels it; the app's label for an index outside the array.
   */
  static String getTitle(final Context context, final int index) {
    final PackageManager pm = context.getPackageManager();
    final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
    if (index >= 0 && index < classes.length) {
      try {
        final ComponentName name =
            new ComponentName(context, context.getPackageName() + "." + classes[index]);
        return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
      }
      catch (final PackageManager.NameNotFoundException e) {
        // falls back to the app's label
      }
    }
    return context.getApplicationInfo().loadLabel(pm).toString();
  }

}
