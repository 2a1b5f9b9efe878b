package com.altenor.zft;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset.
 */
final class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor, TrackMetadata> {

  private final TrackMetadataCallback callback;

  AssetMetadataTask(final TrackMetadataCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackMetadata doInBackground(final AssetFileDescriptor... assets) {
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try (AssetFileDescriptor asset = assets[0]) {
      retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
      return TrackMetadata.from(retriever);
    }
    catch (final IOException | RuntimeException e) {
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
