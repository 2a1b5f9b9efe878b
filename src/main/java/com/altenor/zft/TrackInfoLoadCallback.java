/*
 * Receives loaded metadata for one item and turns it into the track info dialog. It closes the
 * progress dialog, cancels the timeout, copies the title, description, artist, album and year onto
 * the activity, and then shows the info dialog.
 */
package com.altenor.zft;

/**
 * Fills the track info fields from loaded metadata and shows the info dialog in place of the
 * progress dialog.
 */
final class TrackInfoLoadCallback implements TrackMetadataCallback {

  final AudioItem item;

  final Audio546025 audio;

  TrackInfoLoadCallback(final Audio546025 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(final TrackMetadata metaData) {
    audio.removeDialog(Audio546025.GETTING_TRACK_INFO_DIALOG_ID);
    audio.cancelTrackInfoTimeout();
    audio.trackInfoTitle = item.title;
    // Null metadata still opens the dialog, with empty artist, album and year rather than values
    // left from an earlier track.
    if (metaData != null) {
      audio.trackInfoArtist = metaData.artist;
      audio.trackInfoAlbum = metaData.album;
      audio.trackInfoYear = metaData.year;
    }
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.dismissActiveTrackInfoAlertDialog();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(Audio546025.TRACK_INFO_DIALOG_ID);
  }

}
