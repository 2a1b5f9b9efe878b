/*
 * Each call makes a fresh MediaMetadataRetriever, lets the Source point it at a file and copies
 * three tags out. The retriever is released on every path, and any failure gives null instead of
 * an exception.
 */
package com.altenor.zft;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and year that an audio file's tags give.
 */
final class TrackMetadata {

  /**
   * Points a retriever at a file.
   */
  interface Source {
    /**
     * May throw IOException or a RuntimeException; read turns either into null.
     */
    void setOn(MediaMetadataRetriever retriever) throws IOException;
  }

  /**
   * Each field is null when the file has no such tag.
   */
  String artist;
  String album;
  String year;

  /**
   * The tags of the source, or null when it cannot be read.
   */
  static TrackMetadata read(final Source source) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      source.setOn(retriever);
      final TrackMetadata metadata = new TrackMetadata();
      metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      return metadata;
    }
    catch (final IOException | RuntimeException e) {
      return null;
    }
    finally {
      try {
        // Runs after success and after failure alike, so the retriever is always freed.
        retriever.release();
      }
      catch (final IOException e) {
        // nothing more to free
      }
    }
  }

}
