/*
 * Reads the saved player choice from the app's default shared preferences as a PlayerType; the
 * class has no instances.
 */
package com.altenor.zft;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

  private PodcastPreferences() {
  }

  /**
   * The player type kept in the app's default preferences under "PLAYER_TYPE", STREAM when none
   * is kept.
   */
  static PlayerType getPlayerType(final Context context) {
    // valueOf throws IllegalArgumentException when the stored text names no PlayerType constant.
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
  }

}
