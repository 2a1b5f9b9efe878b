package com.altenor.zft;

/**
 * Stream metadata listener that hands the track info for an item on to the Audio546025 activity.
*/
final class TrackInfoStreamCallback implements StreamMetadataTask.Listener {

  final AudioItem item;

  final Audio546025 audio;

  TrackInfoStreamCallback(final Audio546025 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Hands the stream info for the item this callback was created with to the activity.
   */
  @Override
  public final void onStreamInfo(final StreamInfo info) {
    audio.showTrackInfoDialog(item, info);
  }

  @Override
  public final void onError(final String url, final int code) {
    // Only these two codes record the failed URL; every other code is ignored.
    if (code == StreamMetadataTask.NOT_A_STATUS_PAGE || code == StreamMetadataTask.NO_STATUS_PAGE) {
      // Remember the URL that failed with either of these codes
      audio.lastTrackInfoHtml = url;
    }
  }

}
