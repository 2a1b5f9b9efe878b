/*
 * Reads a track's tags from an asset descriptor in doInBackground and hands the result, or null on
 * an IOException, to the callback in onPostExecute. Only the first descriptor is used, and
 * try-with-resources closes it once reading ends.
 */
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
    try (AssetFileDescriptor asset = assets[0]) {
      return TrackMetadata.read(new TrackMetadata.Source() {
        @Override
        public void setOn(final MediaMetadataRetriever retriever) {
          // The offset and length confine the retriever to the asset's bytes within the packaged
          // file.
          retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
      });
    }
    catch (final IOException e) {
      return null;
    }
  }

  @Override
  protected void onPostExecute(final TrackMetadata metadata) {
    callback.onMetadataLoaded(metadata);
  }

}
