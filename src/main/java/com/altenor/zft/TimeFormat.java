/*
 * Turns milliseconds into a minutes:seconds label; partial seconds are dropped and minutes are
 * never folded into hours.
 */
package com.altenor.zft;

import java.util.Locale;

final class TimeFormat {

  private TimeFormat() {
  }

  /**
   * Minutes and seconds of a time in milliseconds: 0 gives "0:00", 65000 "1:05", 3661000 "61:01".
   */
  static String format(final long milliSecs) {
    final long seconds = milliSecs / 1000;
    // Locale.US keeps the digits ASCII whatever the device's language.
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }

}
