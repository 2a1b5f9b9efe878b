package com.altenor.zft;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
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
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      if (uris[0].matches("(?i)https?://.*")) {
        retriever.setDataSource(uris[0], new HashMap<String, String>());
      }
      else {
        retriever.setDataSource(uris[0]);
      }
      return TrackMetadata.from(retriever);
    }
    catch (final RuntimeException e) {
      return null;
    }
    finally {
      try {
        retriever.release();
      }
      catch (final IOException e) {
        // nothing more to free
      }
    }
  }

  @Override
  protected void onPostExecute(final TrackMetadata metadata) {
    callback.onMetadataLoaded(metadata);
  }

}
