/*
 * Drives AudioCacheService through the Audio546025 screen and through direct intents under
 * Robolectric, with a StandInServer serving the episode files. Tests launch the activity and
 * choose items from a row's long-press menu. They then check the service's map, the files in the
 * cache directory, broadcasts recorded by action, and whether the service left the foreground. The
 * cases are merging the screen's own cache into the shared one, downloading and reloading in a new
 * process, download and play, cancel, delete, offline and HTML answers, the service's intent
 * actions, and a change made while a save is under way.
 */
package com.altenor.zft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

  private static final String EPISODE_1 = StandInServer.BASE + "/episode1.wav";
  private static final String EPISODE_2 = StandInServer.BASE + "/episode2.wav";
  /**
   * Action of the error broadcast; the offline test expects one of these per refused or failed
   * download.
   */
  private static final String ERROR = "com.altenor.zft.AudioCache.broadcast.ERROR";

  private StandInServer server;
  /**
   * The controller is kept so tests can drive the activity through pause, stop and destroy.
   */
  private ActivityController<Audio546025> controller;
  private Audio546025 activity;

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

  private void launch() {
    controller = AndroidSystem.launch();
    activity = controller.get();
  }

  private static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  private static AudioCacheService cache() {
    return AndroidSystem.service(AudioCacheService.class);
  }

  private View row(final int index) {
    return AndroidSystem.row(activity, index);
  }

  /**
   * Long-presses the row to open its context menu, then picks the entry with the given title.
   */
  private void choose(final int row, final String title) {
    AndroidSystem.choose(AndroidSystem.longPress(row(row)), title);
  }

  /**
   * True until the shadow records that the service stopped being a foreground service; tests
   * expect false once a download has ended, whether it succeeded, failed or was cancelled.
   */
  private static boolean inForeground() {
    return !shadowOf(cache()).isForegroundStopped();
  }

  @Test
  public void theScreenOpensTheSharedCacheAndMergesItsOwnOnce() throws Exception {
    // Before launch, the screen's own cache file holds one cached entry. After launch the service
    // must be using the shared audio_cache.dat and hold that entry, the old file must be gone, and
    // isNotFound must report that name, so the merge cannot run again.
    final AudioCacheMap own = new AudioCacheMap(null);
    own.setFileKey("http://h/x.wav", "x.wav");
    own.setCached("http://h/x.wav", true);
    own.save(context(), "Audio546025_cache.dat");
    launch();

    assertEquals("audio_cache.dat", cache().currentFileName);
    assertTrue(cache().isCached("http://h/x.wav"));
    assertFalse(context().getFileStreamPath("Audio546025_cache.dat").exists());
    assertTrue(AudioCacheService.isNotFound(context(), "Audio546025_cache.dat"));
  }

  @Test
  public void aDownloadIsCachedSavedAndLoadedBackByANewStart() throws Exception {
    launch();
    // The first PROGRESS broadcast carries the total byte count, which must equal the 8044 bytes
    // of the file saved on disk.
    final List<Intent> progress = AndroidSystem.record("com.altenor.zft.FileDownloader.broadcast.PROGRESS");
    choose(2, "Download");

    assertEquals(8044, new File(cache().getPath(EPISODE_1)).length());
    // The cached file lies under AudioCacheMap.getDirectory, and loading audio_cache.dat from disk
    // shows that the record was saved, not only held in memory.
    assertTrue(cache().getPath(EPISODE_1).startsWith(AudioCacheMap.getDirectory()));
    assertTrue(cache().isCached(EPISODE_1));
    assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(EPISODE_1).state);
    assertEquals(8044, progress.get(0).getLongExtra("com.altenor.zft.extra.TOTAL_BYTES", 0));
    assertFalse(inForeground());
    assertTrue(AudioCacheMap.load(context(), "audio_cache.dat").isCached(EPISODE_1));

    // Destroys the activity and replaces the process, so only the saved file can carry the record
    // into the new start; the row's menu then ends with "Delete from cache".
    controller.pause().stop().destroy();
    AndroidSystem.shutDown();
    AndroidSystem.newProcess();
    launch();
    assertTrue(cache().isCached(EPISODE_1));
    assertEquals(Arrays_asList("Delete from cache"), lastItems(2));
  }

  /**
   * Returns only the last entry of the row's context menu, as a one-element list.
   */
  private List<String> lastItems(final int row) {
    final List<String> items = AndroidSystem.items(AndroidSystem.longPress(row(row)));
    return items.subList(items.size() - 1, items.size());
  }

  /**
   * Gives a one-element list; List.equals compares by elements, so it matches the subList from
   * lastItems.
   */
  private static List<String> Arrays_asList(final String item) {
    return java.util.Collections.singletonList(item);
  }

  @Test
  public void downloadAndPlayPlaysTheDownloadedFile() {
    launch();
    // Row 3 is EPISODE_2. After Download and play, the service plays index 3 from the cached
    // file's path rather than the URL, and does not count as streaming.
    choose(3, "Download and play");

    final AudioService audio = AndroidSystem.service(AudioService.class);
    assertEquals(AudioService.State.Playing, audio.getState());
    assertEquals(3, audio.getPlaylist().getCurrentIndex());
    assertEquals(DataSource.toDataSource(cache().getPath(EPISODE_2)), shadowOf(AndroidSystem.player()).getDataSource());
    assertFalse(audio.isStreaming());
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception {
    launch();
    // The server is told to hold episode1, so the download is still running when it is cancelled.
    server.hold("/episode1.wav");
    // The menu item is built by hand and passed straight to onContextItemSelected rather than
    // through choose. The loop then runs the main looper up to 500 times with 10 ms sleeps (about
    // 5 s) until the record reaches DOWNLOADING.
    final RoboMenuItem download = new RoboMenuItem(2);
    download.setGroupId(12);
    activity.onContextItemSelected(download);
    for (int i = 0; i < 500 && cache().getItem(EPISODE_1).state != CacheItem.Status.DOWNLOADING; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    // The path is read before the cancel, because the test then checks that the partial file was
    // removed.
    final String path = cache().getPath(EPISODE_1);
    choose(2, "Cancel download");

    assertEquals(CacheItem.Status.CANCELLED, cache().getItem(EPISODE_1).state);
    assertFalse(new File(path).exists());
    assertFalse(inForeground());
  }

  @Test
  public void deleteRemovesTheFileAndRewindResetsThePosition() {
    launch();
    // After a download, Delete must remove both the file and the cached flag.
    choose(2, "Download");
    final String path = cache().getPath(EPISODE_1);
    choose(2, "Delete from cache");
    assertFalse(new File(path).exists());
    assertFalse(cache().isCached(EPISODE_1));

    // Row 2 plays EPISODE_1 for 5000 ms and its stored progress is set to 5000. Rewind must then
    // zero the stored progress and put the player back to position 0, within 50 ms.
    row(2).performClick();
    AndroidSystem.advance(5000);
    cache().setProgress(EPISODE_1, 5000);
    choose(2, "Rewind");
    assertEquals(0, cache().getItem(EPISODE_1).progress);
    assertEquals(0, AndroidSystem.service(AudioService.class).getCurrentPosition(), 50);
  }

  @Test
  public void aDeleteThatEndsAfterTheServiceStillRemovesTheFile() {
    launch();
    choose(2, "Download");
    final String path = cache().getPath(EPISODE_1);
    // The delete is chosen with the third argument false and the activity is destroyed at once.
    // cache() is then null because the service is gone, and only after settle must the file have
    // disappeared.
    AndroidSystem.choose(AndroidSystem.longPress(row(2)), "Delete from cache", false);
    controller.pause().stop().destroy();
    assertNull(cache());
    AndroidSystem.settle();
    assertFalse(new File(path).exists());
  }

  @Test
  public void offlineOrAnHtmlAnswerDownloadsNothing() {
    launch();
    final List<Intent> errors = AndroidSystem.record(ERROR);
    // With no active network, the download is refused before any request: one ERROR broadcast,
    // zero hits on the server, and no foreground.
    shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    choose(2, "Download");
    assertEquals(1, errors.size());
    assertEquals(0, server.count("/episode1.wav"));
    assertFalse(inForeground());

    // Connectivity is restored as a connected Wi-Fi network, and the server answers episode2 with
    // status 200 but an HTML page. That answer must end in ERROR, a second broadcast and no file
    // kept.
    shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(true);
    shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
        org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
    server.answer("/episode2.wav", 200, "text/html", "<html><body>Sign in first</body></html>");
    choose(3, "Download");
    assertEquals(2, errors.size());
    assertEquals(CacheItem.Status.ERROR, cache().getItem(EPISODE_2).state);
    assertFalse(new File(cache().getPath(EPISODE_2)).exists());
    assertFalse(inForeground());
  }

  @Test
  public void theServiceTakesItsIntents() {
    launch();
    // SAVED and LOADED broadcasts are recorded to count saves and to read which file a load used.
    final List<Intent> saved = AndroidSystem.record("com.altenor.zft.AudioCache.broadcast.SAVED");
    final List<Intent> loaded = AndroidSystem.record("com.altenor.zft.AudioCache.broadcast.LOADED");
    // A DOWNLOAD intent caches the URL, and the download itself causes exactly one save.
    activity.startService(cacheIntent("DOWNLOAD").putExtra("com.altenor.zft.extra.FROM_URI", EPISODE_1));
    AndroidSystem.settle();

    assertTrue(cache().isCached(EPISODE_1));
    assertEquals(1, saved.size());

    // Straight after that save, SAVE_CACHE with ONLY_IF_CHANGED set writes nothing; without the
    // extra it saves anyway, giving the second SAVED.
    activity.startService(cacheIntent("SAVE_CACHE").putExtra("com.altenor.zft.extra.ONLY_IF_CHANGED", true));
    AndroidSystem.settle();
    assertEquals(1, saved.size());
    activity.startService(cacheIntent("SAVE_CACHE"));
    AndroidSystem.settle();
    assertEquals(2, saved.size());

    final String path = cache().getPath(EPISODE_1);
    activity.startService(cacheIntent("DELETE").putExtra("com.altenor.zft.extra.FROM_URI", EPISODE_1));
    AndroidSystem.settle();
    assertFalse(new File(path).exists());

    // The last LOADED broadcast names the file the service loaded, audio_cache.dat.
    activity.startService(cacheIntent("LOAD_CACHE"));
    AndroidSystem.settle();
    assertEquals("audio_cache.dat", loaded.get(loaded.size() - 1).getStringExtra("com.altenor.zft.extra.FILENAME"));
  }

  @Test
  public void aChangeWhileTheCacheIsBeingSavedIsSavedNext() throws Exception {
    launch();
    // Running the main looper starts the save; idling every other looper lets the saver write the
    // file, while its SAVED answer is still queued on the main thread.
    activity.startService(cacheIntent("SAVE_CACHE"));
    ShadowLooper.idleMainLooper();
    // The saver writes the file; its SAVED answer waits on the main thread.
    for (final Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper()) {
        shadowOf(looper).idle();
      }
    }
    // The clock moves on 1 ms before the status changes, so the change comes after the file was
    // written.
    ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
    cache().setStatus(EPISODE_1, CacheItem.Status.PAUSED);
    AndroidSystem.settle();

    // Even with ONLY_IF_CHANGED set, this save must write, because the change happened during the
    // earlier save; the file loaded from disk must show PAUSED.
    activity.startService(cacheIntent("SAVE_CACHE").putExtra("com.altenor.zft.extra.ONLY_IF_CHANGED", true));
    AndroidSystem.settle();
    assertEquals(CacheItem.Status.PAUSED, AudioCacheMap.load(context(), "audio_cache.dat").getState(EPISODE_1));
  }

  /**
   * Builds an explicit intent to AudioCacheService whose action is the shared prefix plus the
   * short name, such as SAVE_CACHE.
   */
  private Intent cacheIntent(final String action) {
    return new Intent("com.altenor.zft.AudioCache.action." + action, null, activity, AudioCacheService.class);
  }

}
