/*
 * On the IntentService worker thread, finds the map in memory, or else loads it or starts an empty
 * one and registers it. It then sets the file name, cached flag and status for KEY, and writes the
 * whole map back to its file.
 */
package com.altenor.zft;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file other than the one AudioCacheService has
 * open: SET_DOWNLOADED marks KEY as downloaded at PATH in AUDIO_CACHE_FILENAME and saves that
 * file, then replies SAVED or ERROR with the extras it got.
 */
public class AudioCacheUpdater extends IntentService {

  private static final String broadcastPrefix = "com.altenor.zft.AudioCacheUpdater.broadcast.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // Any other action is dropped with no reply.
    if (!"com.altenor.zft.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    final String filename = intent.getStringExtra("com.altenor.zft.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("com.altenor.zft.extra.KEY");
    final String path = intent.getStringExtra("com.altenor.zft.extra.PATH");
    String result = "ERROR";
    try {
      AudioCacheMap map = AudioCacheService.findMap(filename);
      if (map == null) {
        try {
          // A missing file starts an empty map; other read failures skip the update and give
          // ERROR.
          map = AudioCacheMap.load(this, filename);
        }
        catch (final FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
        AudioCacheService.registerMap(filename, map);
      }
      // Only the file name is kept; getPath later joins it with the cache folder.
      map.setFileKey(key, new File(path).getName());
      map.setCached(key, true);
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      map.save(this, filename);
      result = "SAVED";
    }
    catch (final IOException e) {
      e.printStackTrace();
    }
    final Intent reply = new Intent(broadcastPrefix + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    // All of the request's extras are copied, so the reply carries the file name, key and path.
    reply.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

}
