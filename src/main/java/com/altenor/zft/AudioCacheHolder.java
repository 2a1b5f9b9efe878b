/*
 * Contract for the owner of the audio cache; every method is keyed by a remote address, and a
 * status listener receives that key with each new status.
 */
package com.altenor.zft;

/**
 * What holds the audio cache: downloads, deletes and the records of cached files, by address.
 */
public interface AudioCacheHolder {

  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }

  boolean download(String url);

  boolean delete(String url);

  CacheItem getItem(String key);

  boolean hasItem(String key);

  boolean isCached(String key);

  void setCached(String key, boolean cached);

  String getPath(String key);

}
