/*
 * Robolectric tests of how the playlist is built, saved, reloaded and refreshed across app starts.
 * Each test starts a fresh process and a StandInServer that serves the feed and counts requests,
 * so a test can tell whether a start fetched the feed or read the saved file. The end() and
 * restart() helpers take the activity through destroy and begin a new process while files and
 * preferences stay, which is how a second start is simulated. setSavedTimestamp rewrites the saved
 * file's age so the freshness rules can be checked without waiting. Rows are read from the
 * recycler's adapter rather than from its views.
 */
package com.altenor.zft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Toolbar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  /**
   * Name of the saved playlist in the app's private files folder, as resolved by
   * getFileStreamPath; the tests read and rewrite it directly.
   */
  private static final String FILE = "Audio546025_playlist.json";

  /**
   * A new server per test; its port is fixed, so tearDown must close it before the next test opens
   * one.
   */
  private StandInServer server;

  @Before
  public void setUp() throws Exception {
    AndroidSystem.newProcess();
    server = new StandInServer();
  }

  @After
  public void tearDown() {
    AndroidSystem.shutDown();
    // close() also releases any held answer, so a handler thread waiting on hold() is not left
    // blocked.
    server.close();
  }

  private static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * The loop re-checks adapter != null, so a recycler with no adapter gives an empty list instead
   * of failing.
   */
  private static List<String> rows(final Audio546025 activity) {
    final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    final List<String> titles = new ArrayList<>();
    for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
      titles.add(adapter.playlist.getItem(i).title);
    }
    return titles;
  }

  /** The app ends; its files and preferences stay. */
  private static void end(final ActivityController<Audio546025> controller) {
    // Settling before shutDown lets queued work, such as the save that stop triggers, finish in
    // the old process.
    controller.pause().stop().destroy();
    AndroidSystem.settle();
    AndroidSystem.shutDown();
    AndroidSystem.newProcess();
  }

  private static Audio546025 restart(final ActivityController<Audio546025> controller) {
    end(controller);
    return AndroidSystem.launch().get();
  }

  /**
   * Precondition: the saved file exists, or readAllBytes throws; only the "timestamp" key changes
   * and the other keys are written back unchanged.
   */
  private static void setSavedTimestamp(final long timestamp) throws Exception {
    final File file = context().getFileStreamPath(FILE);
    final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    json.put("timestamp", timestamp);
    Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static MenuItem menuItem(final Audio546025 activity, final int id) {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  @Test
  public void theFirstStartExpandsTheTrackArraysAndSavesThePlaylist() throws Exception {
    final Audio546025 activity = AndroidSystem.launch().get();

    assertEquals(Arrays.asList("Intro", "Live radio", "Episode 1: A", "Episode 2: B"), rows(activity));
    // The first start must fetch the feed exactly once to expand the two episode rows.
    assertEquals(1, server.count("/feed.xml"));
    assertEquals(PlaylistStatus.SAVED, Audio546025_PlaylistManager.getStatus(activity));
    final JSONObject saved = new JSONObject(new String(Files.readAllBytes(context().getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
    assertEquals(4, saved.getJSONArray("items").length());
  }

  @Test
  public void theNextStartWithinADayLoadsTheFileWithoutAFetch() {
    final ActivityController<Audio546025> first = AndroidSystem.launch();
    final Audio546025 activity = restart(first);

    assertEquals(Arrays.asList("Intro", "Live radio", "Episode 1: A", "Episode 2: B"), rows(activity));
    // The count stays at 1, so the second start read the saved file and made no request.
    assertEquals(1, server.count("/feed.xml"));
  }

  @Test
  public void aFileOlderThanADayOrDatedInTheFutureIsExpandedAgain() throws Exception {
    end(AndroidSystem.launch());
    // Two days back is 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, older than the one-day limit.
    setSavedTimestamp(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
    end(AndroidSystem.launch());
    // One fetch from the first start plus one from the re-expansion of the stale file gives 2.
    assertEquals(2, server.count("/feed.xml"));

    // One hour ahead is 3,600,000 ms; a future timestamp is treated as stale too, so this start
    // makes the third fetch.
    setSavedTimestamp(System.currentTimeMillis() + 60L * 60 * 1000);
    AndroidSystem.launch();
    assertEquals(3, server.count("/feed.xml"));
  }

  @Test
  public void refreshShowsItsProgressAndBringsNewEpisodes() throws Exception {
    final Audio546025 activity = AndroidSystem.launch().get();
    // Overrides the feed for later requests: the served file with one more item inserted before
    // the closing channel tag.
    server.answer("/feed.xml", 200, "text/xml", new String(Files.readAllBytes(new File("stubs/server/feed.xml").toPath()), StandardCharsets.UTF_8)
        .replace("</channel>", "<item><title>Episode 3: C</title><enclosure url=\"http://localhost:8765/episode3.wav\"/></item></channel>"));

    final MenuItem refresh = menuItem(activity, R.id.refresh);
    activity.onOptionsItemSelected(refresh);
    // While the refresh runs, its action view is expanded as the progress indicator; after
    // settling it collapses and the new episode is listed.
    assertTrue(refresh.isActionViewExpanded());
    AndroidSystem.settle();

    assertFalse(refresh.isActionViewExpanded());
    assertEquals(Arrays.asList("Intro", "Live radio", "Episode 1: A", "Episode 2: B", "Episode 3: C"), rows(activity));
  }

  @Test
  public void withTheServerDownTheFeedAddsNoRows() {
    server.close();
    final Audio546025 activity = AndroidSystem.launch().get();

    // With nothing listening, only the two rows that do not come from the feed remain.
    assertEquals(Arrays.asList("Intro", "Live radio"), rows(activity));
  }

  @Test
  public void stopSavesThePlaylist() throws Exception {
    final ActivityController<Audio546025> controller = AndroidSystem.launch();
    // The index is changed after launch, so the saved 3 can only come from the save on stop.
    Audio546025_PlaylistManager.getCurrentPlaylist().setCurrentIndex(3);
    controller.pause().stop();
    AndroidSystem.settle();

    final JSONObject saved = new JSONObject(new String(Files.readAllBytes(context().getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
    assertEquals(3, saved.getInt("currentIndex"));
  }

  @Test
  public void cancelStopsARunningExpansion() throws Exception {
    // Holding the feed keeps the expansion in flight; the loop idles the main looper up to 500
    // times at 10 ms (about 5 s) until the server has seen the request.
    server.hold("/feed.xml");
    final Audio546025 activity = org.robolectric.Robolectric.buildActivity(Audio546025.class).setup().get();
    for (int i = 0; i < 500 && server.count("/feed.xml") == 0; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    assertEquals(PlaylistStatus.EXPANDING, Audio546025_PlaylistManager.getStatus(activity));

    // Cancel is sent as a service intent; afterwards not even the rows that need no feed are
    // listed.
    activity.startService(new Intent(Audio546025_PlaylistManager.actionCancel, null, activity, Audio546025_PlaylistManager.class));
    AndroidSystem.settle();

    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio546025_PlaylistManager.getStatus(activity));
    assertEquals(new ArrayList<String>(), rows(activity));
  }

  @Test
  public void theSavedModesArePutOnLoadedAndExpandedPlaylists() {
    // Modes are stored as strings under these keys and written with commit(), which completes
    // before launch reads them.
    context().getSharedPreferences("com.altenor.zft.AudioActivity", Context.MODE_PRIVATE).edit()
        .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
    final ActivityController<Audio546025> controller = AndroidSystem.launch();
    Playlist playlist = Audio546025_PlaylistManager.getCurrentPlaylist();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);

    context().getSharedPreferences("com.altenor.zft.AudioActivity", Context.MODE_PRIVATE).edit()
        .putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SEQUENTIAL").commit();
    // After the restart the playlist is loaded from the saved file, yet the modes changed in the
    // preferences still apply.
    restart(controller);
    playlist = Audio546025_PlaylistManager.getCurrentPlaylist();
    assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
  }

}
