/*
 * Names the kinds of track that a playlist entry can hold; only STREAM counts as live.
 */
package com.altenor.zft;

/**
 * The kinds of track, by the names that R.array.Audio546025_track_types gives them.
 */
public enum TrackType {
  /** A file in the app's assets, under the playlist's folder when it has one. */
  ASSET,
  /** An audio file on the network. */
  FILE,
  /** A live stream on the network. */
  STREAM,
  /** A podcast's RSS feed, which becomes its episodes. */
  PODCAST;

  /**
   * PODCAST is not live even though its episodes come from the network.
   */
  boolean isLiveStream() {
    return this == STREAM;
  }
}
