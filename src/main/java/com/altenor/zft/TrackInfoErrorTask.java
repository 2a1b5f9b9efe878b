package com.altenor.zft;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {

  private final Audio546025 audio;

  TrackInfoErrorTask(final Audio546025 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
