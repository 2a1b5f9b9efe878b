/*
 * Lists the ways of playing audio. STREAM is the only one.
 */
package com.altenor.zft;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
  STREAM
}
