/*
 * Receives the result of a TrackMetadata read once loading finishes.
 */
package com.altenor.zft;

interface TrackMetadataCallback {

  /**
   * metaData is null when the file could not be read.
   */
  void onMetadataLoaded(TrackMetadata metaData);

}
