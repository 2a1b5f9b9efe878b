/*
 * Compares two objects for equality without failing when either one is null.
 */
package com.altenor.zft;

final class ObjectUtils {

  private ObjectUtils() {
  }

  /**
   * True when both are null or a equals b.
   */
  static boolean areEqual(final Object a, final Object b) {
    return a == null ? b == null : a.equals(b);
  }

}
