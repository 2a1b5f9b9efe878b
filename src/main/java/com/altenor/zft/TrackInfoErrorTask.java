package com.altenor.zft;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {

  private final Audio546025 audio;

  TrackInfoErrorTask(final Audio546025 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio546025.GETTING_TRACK_INFO_DIALOG_ID);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
