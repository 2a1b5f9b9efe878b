/*
 * Keeps one CacheItem per remote address, holding the cached file's name, a downloaded flag, a
 * status and a progress value. Setters create records on demand, and only setStatus notifies the
 * listener; getters never create records and fall back to CacheItem.empty(). write() and read()
 * give a versioned binary form that save() and load() keep in an app-private file, and merge()
 * folds in a second map.
 */
package com.altenor.zft;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one audio cache file: for each remote address, the downloaded file in the cache
 * folder and its status.
 */
public class AudioCacheMap {

  interface DeleteListener {
    void deleteComplete(String key, String path, boolean success);
  }

  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * Written first by write(); read() rejects any file that starts with another value.
   */
  private static final int FORMAT_VERSION = 1;

  /**
   * Told of every status change.
   */
  volatile AudioCacheHolder.StatusListener listener;

  /**
   * Told of every file that the map deletes.
   */
  volatile DeleteListener deleteListener;

  /**
   * A ConcurrentHashMap lets write() and merge() iterate while other threads update it; it also
   * refuses null keys, which is why the lookups test for null first.
   */
  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

  AudioCacheMap(final DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  boolean contains(final String key) {
    return key != null && items.containsKey(key);
  }

  /**
   * The record of the address, or CacheItem.empty() when there is none.
   */
  CacheItem getItem(final String key) {
    final CacheItem item = (key != null) ? items.get(key) : null;
    return (item != null) ? item : CacheItem.empty();
  }

  CacheItem.Status getState(final String key) {
    return getItem(key).state;
  }

  boolean isCached(final String key) {
    return getItem(key).downloaded;
  }

  private CacheItem record(final String key) {
    // Every setter goes through here, so setting any field of an unknown address adds a record for
    // it.
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  void setCached(final String key, final boolean cached) {
    record(key).downloaded = cached;
  }

  void setStatus(final String key, final CacheItem.Status status) {
    record(key).state = status;
    // The volatile field is read once, so the null test and the call see the same listener.
    final AudioCacheHolder.StatusListener statusListener = listener;
    if (statusListener != null) {
      statusListener.onStatusChanged(key, status);
    }
  }

  void setProgress(final String key, final int progress) {
    record(key).progress = progress;
  }

  /**
   * The downloaded file's path, or "" when the address has no file name yet.
   */
  String getPath(final String key) {
    final String fileName = getItem(key).fileName;
    return (fileName != null) ? new File(getDirectory(), fileName).getPath() : "";
  }

  /**
   * The cache folder, the app's own on external storage.
   */
  static String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.altenor.zft/files/audio_cache").getPath();
  }

  /**
   * A file name for the address: a digest of it, with the extension of its last path segment.
   */
  String generateFileKey(final String url) {
    // For an address ending in /a/song.mp3?x=1, the query is cut, the segment is song.mp3 and the
    // extension .mp3, giving 40 hex digits plus .mp3; the digest still covers the whole address,
    // query included. A segment without a dot, or with only a leading one such as .hidden, gets no
    // extension.
    final String path = url.replaceFirst("[?#].*$", "");
    final String segment = path.substring(path.lastIndexOf('/') + 1);
    final int dot = segment.lastIndexOf('.');
    final String extension = (dot > 0) ? segment.substring(dot) : "";
    try {
      final StringBuilder key = new StringBuilder();
      for (final byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
        key.append(String.format("%02x", b));
      }
      return key.append(extension).toString();
    }
    catch (final NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  void setFileKey(final String url, final String fileKey) {
    record(url).fileName = fileKey;
  }

  /**
   * Takes in the records of another map: those this map lacks, and downloads that this map does
   * not have. Where both have downloaded the address, this map's file stays and the other's is
   * deleted.
   */
  void merge(final AudioCacheMap other) {
    for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      final CacheItem mine = items.get(entry.getKey());
      final CacheItem theirs = entry.getValue();
      // Their record is taken when this map has none, or when theirs is downloaded and this one is
      // not; the object itself is stored, so both maps then share it. Reaching the else branch
      // with theirs downloaded means this record is downloaded too, so their file is deleted only
      // when its name differs; e.g. abc.mp3 in both leaves the file alone.
      if (mine == null || (theirs.downloaded && !mine.downloaded)) {
        items.put(entry.getKey(), theirs);
      }
      else if (theirs.downloaded && theirs.fileName != null && !theirs.fileName.equals(mine.fileName)) {
        final File file = new File(getDirectory(), theirs.fileName);
        final boolean deleted = file.delete();
        final DeleteListener listener = deleteListener;
        if (listener != null) {
          listener.deleteComplete(entry.getKey(), file.getPath(), deleted);
        }
      }
    }
  }

  /**
   * Writes the map to a file of the context's.
   */
  void save(final Context context, final String filename) throws IOException {
    // Closing the stream flushes the buffer, so the file is complete only once the block ends.
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
        context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
      write(out);
    }
  }

  /**
   * The map in a file of the context's; FileNotFoundException when there is none.
   */
  static AudioCacheMap load(final Context context, final String filename) throws IOException {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
      return read(in);
    }
  }

  void write(final DataOutputStream out) throws IOException {
    // Each entry is written as key, file name ("" for none), downloaded flag, status name and
    // progress; writeUTF fails on a string longer than 65535 encoded bytes.
    out.writeInt(FORMAT_VERSION);
    out.writeInt(items.size());
    for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
      final CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.fileName != null ? item.fileName : "");
      out.writeBoolean(item.downloaded);
      out.writeUTF(item.state.name());
      out.writeInt(item.progress);
    }
  }

  /**
   * The map that write() wrote; IOException for anything else.
   */
  static AudioCacheMap read(final DataInputStream in) throws IOException {
    if (in.readInt() != FORMAT_VERSION) {
      throw new IOException("Not an audio cache file");
    }
    final AudioCacheMap map = new AudioCacheMap(null);
    // The stored count drives the loop; a file cut short ends in EOFException, which is itself an
    // IOException.
    for (int i = in.readInt(); i > 0; i--) {
      final String key = in.readUTF();
      final CacheItem item = new CacheItem();
      final String fileName = in.readUTF();
      // Undoes write()'s "" for a missing file name.
      item.fileName = fileName.isEmpty() ? null : fileName;
      item.downloaded = in.readBoolean();
      try {
        item.state = CacheItem.Status.valueOf(in.readUTF());
      }
      catch (final IllegalArgumentException e) {
        // An unknown status name becomes an IOException, so callers handle a single kind of
        // failure for a bad file.
        throw new IOException("Not an audio cache file", e);
      }
      item.progress = in.readInt();
      map.items.put(key, item);
    }
    return map;
  }

}
