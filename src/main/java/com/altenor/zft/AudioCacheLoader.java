/*
 * Each request runs on the IntentService worker thread, off the main thread, and the map is
 * registered before the reply is sent, so registration has already happened when a receiver hears
 * LOADED.
 */
package com.altenor.zft;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file named in FILENAME, registers its map with AudioCacheService under
 * that name and replies LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

  private static final String broadcastPrefix = "com.altenor.zft.AudioCacheLoader.broadcast.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String filename = intent.getStringExtra("com.altenor.zft.extra.FILENAME");
    String result;
    try {
      AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
      result = "LOADED";
    }
    catch (final FileNotFoundException e) {
      // Reached only for a missing file, since FileNotFoundException is caught ahead of
      // IOException, its superclass; this case is not logged.
      result = "FILE_NOT_FOUND";
    }
    catch (final IOException e) {
      e.printStackTrace();
      result = "ERROR";
    }
    // The action is the prefix plus the result, e.g. the prefix followed by ERROR;
    // MERGE_AND_DELETE defaults to false when the request lacks it.
    final Intent reply = new Intent(broadcastPrefix + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.altenor.zft.extra.FILENAME", filename);
    reply.putExtra("com.altenor.zft.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.altenor.zft.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

}
