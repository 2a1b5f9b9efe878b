/*
 * Reads the tags of a track on a background thread through TrackMetadata.read. It supplies a
 * source that points the retriever at the first address given, then hands the result to the
 * callback on the main thread.
 */
package com.altenor.zft;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file, by its path or its http address.
 */
final class FileMetadataTask extends MetadataLoadTask<String, TrackMetadata> {

  private final TrackMetadataCallback callback;

  FileMetadataTask(final TrackMetadataCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackMetadata doInBackground(final String... uris) {
    return TrackMetadata.read(new TrackMetadata.Source() {
      @Override
      public void setOn(final MediaMetadataRetriever retriever) {
        // Only uris[0] is used. Web links go through the overload that takes a header map, here an
        // empty one, and local paths use the path overload.
        if (AudioItem.isWebLink(uris[0])) {
          retriever.setDataSource(uris[0], new HashMap<String, String>());
        }
        else {
          retriever.setDataSource(uris[0]);
        }
      }
    });
  }

  @Override
  protected void onPostExecute(final TrackMetadata metadata) {
    callback.onMetadataLoaded(metadata);
  }

}
