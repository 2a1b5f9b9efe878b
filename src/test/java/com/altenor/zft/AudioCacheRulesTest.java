/*
 * Checks the record rules of AudioCacheMap and AudioCacheService under Robolectric. Each test
 * starts in a fresh simulated process with a StandInServer serving the episode URLs, and both are
 * torn down afterwards. One test writes a map to bytes, reads it back and merges two maps. Another
 * downloads while the service points at a different cache file and checks which file records it.
 * The last runs the activity's CacheSyncTask, which brings the records in line with the files on
 * disk and with what the player is doing.
 */
package com.altenor.zft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {

  private static final String EPISODE_1 = StandInServer.BASE + "/episode1.wav";
  private static final String EPISODE_2 = StandInServer.BASE + "/episode2.wav";
  private static final String STREAM = StandInServer.BASE + "/live.wav";

  private StandInServer server;

  /**
   * Every test gets a new simulated process and a new server; tearDown shuts down the process
   * first and then closes the server.
   */
  @Before
  public void setUp() throws Exception {
    AndroidSystem.newProcess();
    server = new StandInServer();
  }

  @After
  public void tearDown() {
    AndroidSystem.shutDown();
    server.close();
  }

  /**
   * The service is looked up on each call instead of being kept in a field, so the result is
   * whatever instance the simulated system runs at that moment.
   */
  private static AudioCacheService cache() {
    return AndroidSystem.service(AudioCacheService.class);
  }

  /**
   * Records name as the file for key, then creates an empty file at the path the map derives from
   * that record, making its directories first. Afterwards the map and the disk agree that the file
   * exists, and the returned File lets a test check later whether it was deleted.
   */
  private static File cachedFile(final AudioCacheMap map, final String key, final String name) throws IOException {
    map.setFileKey(key, name);
    final File file = new File(map.getPath(key));
    file.getParentFile().mkdirs();
    file.createNewFile();
    return file;
  }

  @Test
  public void aMapReadsBackWhatItWroteAndMergesAnother() throws Exception {
    // Passing null gives the map no deletion callback; the callback's arguments (key, path,
    // success) can be seen where mine is built below.
    final AudioCacheMap map = new AudioCacheMap(null);
    map.setFileKey("k1", "one.wav");
    map.setCached("k1", true);
    map.setStatus("k1", CacheItem.Status.DOWNLOADED);
    map.setProgress("k1", 1234);
    // A write followed by a read must keep the cached flag, the derived path, the status and the
    // progress value of 1234.
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    map.write(new DataOutputStream(bytes));
    final AudioCacheMap read = AudioCacheMap.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertTrue(read.isCached("k1"));
    assertEquals(map.getPath("k1"), read.getPath("k1"));
    assertEquals(CacheItem.Status.DOWNLOADED, read.getState("k1"));
    assertEquals(1234, read.getItem("k1").progress);
    // Bytes that are not in the map's format must raise IOException rather than give back a map;
    // fail() catches the case where read accepts them.
    try {
      AudioCacheMap.read(new DataInputStream(new ByteArrayInputStream("not a cache".getBytes())));
      fail();
    }
    catch (final IOException expected) {
      // not a cache file
    }

    // Merge cases: "only theirs" exists only in theirs; "downloaded by them" is READY but uncached
    // in mine and cached in theirs; "both" is cached on each side under different files;
    // "downloaded by me" is cached only in mine.
    final List<String> deleted = new ArrayList<>();
    // The callback records "key success" so the test can check exactly which deletions happened
    // and how they ended.
    final AudioCacheMap mine = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + success));
    final AudioCacheMap theirs = new AudioCacheMap(null);
    theirs.setFileKey("only theirs", "a.wav");
    mine.setStatus("downloaded by them", CacheItem.Status.READY);
    theirs.setFileKey("downloaded by them", "b.wav");
    theirs.setCached("downloaded by them", true);
    cachedFile(mine, "both", "c1.wav");
    mine.setCached("both", true);
    final File theirFile = cachedFile(theirs, "both", "c2.wav");
    theirs.setCached("both", true);
    mine.setCached("downloaded by me", true);
    mine.setFileKey("downloaded by me", "d.wav");
    mine.merge(theirs);

    assertTrue(mine.contains("only theirs"));
    assertTrue(mine.isCached("downloaded by them"));
    // For a key cached on both sides, mine keeps its own file c1.wav. Their c2.wav is deleted
    // through mine's callback, which runs once, for "both", with success true.
    assertEquals("c1.wav", mine.getItem("both").fileName);
    assertFalse(theirFile.exists());
    assertEquals(List.of("both true"), deleted);
    assertTrue(mine.isCached("downloaded by me"));
  }

  @Test
  public void aDownloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
    // Records DOWNLOADED broadcasts, points the service at other.dat, downloads, and then switches
    // back to audio_cache.dat; settle lets the queued work from each switch run before the next
    // call.
    AndroidSystem.launch();
    final List<Intent> downloaded = AndroidSystem.record("com.altenor.zft.AudioCache.broadcast.DOWNLOADED");
    cache().selectFile("other.dat", false);
    AndroidSystem.settle();
    cache().download(EPISODE_1);
    cache().selectFile("audio_cache.dat", false);
    AndroidSystem.settle();

    // The map is loaded from disk here, so this checks the saved other.dat rather than memory,
    // while the current map must not hold the download.
    assertTrue(AudioCacheMap.load(RuntimeEnvironment.getApplication(), "other.dat").isCached(EPISODE_1));
    assertFalse(cache().isCached(EPISODE_1));
    assertEquals(EPISODE_1, downloaded.get(0).getStringExtra("com.altenor.zft.extra.FROM_URI"));
    // A true isForegroundStopped means the service left the foreground once the download ended.
    assertTrue(shadowOf(cache()).isForegroundStopped());
  }

  /**
   * Builds the activity's inner CacheSyncTask, gives it the activity, runs it, and settles so its
   * results are in the map before the caller asserts.
   */
  private static void sync(final Audio546025 activity) {
    final Audio546025.CacheSyncTask task = activity.new CacheSyncTask();
    task.activity = activity;
    task.execute();
    AndroidSystem.settle();
  }

  @Test
  public void cacheSyncPutsTheRecordsInLineWithTheFilesAndPlayback() throws Exception {
    // EPISODE_1 is marked cached but has no file; EPISODE_2 has a file and is DOWNLOADED but
    // unmarked; "intro.wav" is DOWNLOADED; STREAM is STREAMING while nothing plays. After a sync
    // EPISODE_1 is uncached, EPISODE_2 is cached, intro is NONE and the stream is STOPPED.
    final Audio546025 activity = AndroidSystem.launch().get();
    final AudioCacheMap map = cache().cacheMap;
    map.setFileKey(EPISODE_1, "gone.wav");
    map.setCached(EPISODE_1, true);
    cachedFile(map, EPISODE_2, "here.wav");
    map.setStatus(EPISODE_2, CacheItem.Status.DOWNLOADED);
    map.setStatus("intro.wav", CacheItem.Status.DOWNLOADED);
    map.setStatus(STREAM, CacheItem.Status.STREAMING);
    sync(activity);
    assertFalse(map.isCached(EPISODE_1));
    assertTrue(map.isCached(EPISODE_2));
    assertEquals(CacheItem.Status.NONE, map.getState("intro.wav"));
    assertEquals(CacheItem.Status.STOPPED, map.getState(STREAM));

    // Row 2 plays EPISODE_1. EPISODE_2 is then marked uncached and QUEUED, and the sync must
    // report EPISODE_1 as STREAMING and mark EPISODE_2 cached again because its file is still on
    // disk.
    AndroidSystem.row(activity, 2).performClick();
    AndroidSystem.settle();
    map.setCached(EPISODE_2, false);
    map.setStatus(EPISODE_2, CacheItem.Status.QUEUED);
    sync(activity);
    assertEquals(CacheItem.Status.STREAMING, map.getState(EPISODE_1));
    assertTrue(map.isCached(EPISODE_2));

    // Once playback is paused, the next sync records PAUSED for the playing URL.
    activity.findViewById(R.id.pause).performClick();
    AndroidSystem.settle();
    sync(activity);
    assertEquals(CacheItem.Status.PAUSED, map.getState(EPISODE_1));
  }

}
