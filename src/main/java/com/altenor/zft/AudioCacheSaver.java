/*
 * Saves only what is in memory: the map comes from AudioCacheService.findMap, and a name with no
 * registered map gets ERROR without touching the file. Runs on the IntentService worker thread.
 */
package com.altenor.zft;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under the file name given in FILENAME to that file, and
 * replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

  private static final String broadcastPrefix = "com.altenor.zft.AudioCacheSaver.broadcast.";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String filename = intent.getStringExtra("com.altenor.zft.extra.FILENAME");
    final AudioCacheMap map = AudioCacheService.findMap(filename);
    String result = "ERROR";
    if (map != null) {
      try {
        map.save(this, filename);
        result = "SAVED";
      }
      catch (final IOException e) {
        // The result stays ERROR; the failure is only logged.
        e.printStackTrace();
      }
    }
    // The action is the prefix plus SAVED or ERROR, and the file name lets receivers tell saves
    // apart.
    final Intent reply = new Intent(broadcastPrefix + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.altenor.zft.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

}
