/*
 * The outcomes of a playlist's load, expand and save steps, plus fresh and stale results.
 */
package com.altenor.zft;

/**
 * What Audio546025_PlaylistManager last did with a playlist.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
