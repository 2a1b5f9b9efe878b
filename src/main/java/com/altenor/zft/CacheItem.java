/*
 * Holds the cache's state for one remote file: its file name, whether it is downloaded, its status
 * and its progress.
 */
package com.altenor.zft;

/**
 * The audio cache's record of one remote file.
 */
public class CacheItem {

  enum Status { QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED }

  /**
   * Every caller of empty() gets this same object, so a field written on it is seen by all of
   * them.
   */
  private static final CacheItem EMPTY = new CacheItem();

  /**
   * The name of the downloaded file in the cache folder.
   */
  String fileName;

  boolean downloaded;

  Status state = Status.NONE;

  int progress;

  /**
   * The one record that stands for none.
   */
  static CacheItem empty() {
    return EMPTY;
  }

}
