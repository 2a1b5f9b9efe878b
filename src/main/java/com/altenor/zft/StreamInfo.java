/*
 * Holds the fields parsed from a stream's status page; code in the package fills them directly.
 */
package com.altenor.zft;

/**
 * What a stream server's status page tells: whether the stream is up, its listeners, its bitrate
 * and the song on air.
 */
final class StreamInfo {

  /**
   * Every empty() call returns this same object, so no caller may change its fields.
   */
  private static final StreamInfo EMPTY = new StreamInfo();

  int streamStatus;
  int currentListeners;
  int uniqueListeners;
  int peakListeners;
  int maxListeners;
  int bitrate;
  String songTitle = "";

  /**
   * The one instance that stands for no information.
   */
  static StreamInfo empty() {
    return EMPTY;
  }

  String getSongTitle() {
    return songTitle;
  }

}
