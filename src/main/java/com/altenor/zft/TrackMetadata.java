package com.altenor.zft;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year that an audio file's tags give.
 */
final class TrackMetadata {

  String artist;
  String album;
  String year;

  /**
   * The tags of the retriever's data source.
   */
  static TrackMetadata from(final MediaMetadataRetriever retriever) {
    final TrackMetadata metadata = new TrackMetadata();
    metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    return metadata;
  }

}
