package com.altenor.zft;

/**
 * Shows the track info dialog with only the item's title and description, after closing the
 * progress dialog and cancelling the timeout.
 */
final class TrackInfoFallbackTask implements Runnable {

  private final AudioItem item;

  private final Audio546025 audio;

  TrackInfoFallbackTask(final Audio546025 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio546025.GETTING_TRACK_INFO_DIALOG_ID);
    audio.cancelTrackInfoTimeout();
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.dismissActiveTrackInfoAlertDialog();
    audio.showingTrackInfo = true;
    audio.showDialog(Audio546025.TRACK_INFO_DIALOG_ID);
  }

}
