/*
 * Plays the screen's playlist through AudioService under Robolectric and checks the player's data
 * source, the service's state and index, and the now-playing views. setUp launches the activity
 * before each test. tap and click perform a click and then settle, so the service has acted before
 * anything is asserted. As the assertions show, rows 0 to 3 are the Intro asset, the Live radio
 * stream, Episode 1 and Episode 2. The tests cover tapping rows, pause and stop, previous and next
 * against another playlist, seeking, what follows an ended track, playback errors, a play request
 * for a playlist the service lacks, and time formatting.
 */
package com.altenor.zft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

  private static final String STREAM = StandInServer.BASE + "/live.wav";
  private static final String EPISODE_1 = StandInServer.BASE + "/episode1.wav";
  private static final String EPISODE_2 = StandInServer.BASE + "/episode2.wav";

  private StandInServer server;
  private Audio546025 activity;

  @Before
  public void setUp() throws Exception {
    AndroidSystem.newProcess();
    server = new StandInServer();
    activity = AndroidSystem.launch().get();
  }

  @After
  public void tearDown() {
    AndroidSystem.shutDown();
    server.close();
  }

  private static AudioService service() {
    return AndroidSystem.service(AudioService.class);
  }

  private View row(final int index) {
    return AndroidSystem.row(activity, index);
  }

  private void tap(final int index) {
    row(index).performClick();
    AndroidSystem.settle();
  }

  private void click(final int id) {
    activity.findViewById(id).performClick();
    AndroidSystem.settle();
  }

  private String text(final int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private Playlist screenPlaylist() {
    // Reads the playlist held by the screen's adapter, which tests compare with the service's own
    // copy.
    return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
  }

  private static DataSource playing() {
    return shadowOf(AndroidSystem.player()).getDataSource();
  }

  /** The state and current index of the service. */
  private static String serviceState() {
    // Joins the state and the index, as in "Playing 0", so one assert checks both.
    return service().getState() + " " + service().getPlaylist().getCurrentIndex();
  }

  /**
   * Wraps the recorded intents in a live list of one string extra. get reads the intent on each
   * call, so the list grows as broadcasts arrive and can be compared with a plain list.
   */
  private static List<String> record(final String action, final String extra) {
    return new AbstractList<String>() {
      private final List<Intent> intents = AndroidSystem.record(action);

      @Override
      public String get(final int index) {
        return intents.get(index).getStringExtra(extra);
      }

      @Override
      public int size() {
        return intents.size();
      }
    };
  }

  @Test
  public void tappingARowPlaysItsTrackAndShowsIt() {
    // While the Intro plays, pause is shown and play is hidden. After 3500 ms the clock reads
    // 0:03, because the seconds are cut down rather than rounded.
    tap(0);
    assertEquals(DataSource.toDataSource("asset"), playing());
    assertEquals("Playing 0", serviceState());
    assertEquals("Intro", text(R.id.track_title));
    assertEquals("1:00", text(R.id.time_total));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    AndroidSystem.advance(3500);
    assertEquals("0:03", text(R.id.time_current));
    assertTrue(row(0).isActivated());

    tap(2);
    assertEquals(DataSource.toDataSource(EPISODE_1), playing());
    assertEquals("Episode 1: A", text(R.id.track_title));
    tap(1);
    assertEquals(DataSource.toDataSource(STREAM), playing());
    assertTrue(service().isStreaming());
  }

  @Test
  public void pauseBlinksThePlayRunsOnAndStopGoesBackToIdle() {
    tap(0);
    // Paused at about 5000 ms, the current time hides after 500 ms and shows again after another
    // 500 ms.
    AndroidSystem.advance(5000);
    click(R.id.pause);
    assertEquals("Paused 0", serviceState());
    AndroidSystem.advance(500);
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    AndroidSystem.advance(500);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

    // Play resumes within 50 ms of the paused position, so 2500 ms later about 7500 ms have
    // played, shown as 0:07.
    final int pausedAt = service().getCurrentPosition();
    click(R.id.play);
    assertEquals("Playing 0", serviceState());
    assertEquals(pausedAt, service().getCurrentPosition(), 50);
    AndroidSystem.advance(2500);
    assertEquals("0:07", text(R.id.time_current));

    // Stop from the toolbar menu keeps index 0 but clears the title to "No track", resets the
    // clock and shows play.
    activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.stop));
    AndroidSystem.settle();
    assertEquals("Stopped 0", serviceState());
    assertEquals("No track", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void previousAndNextGoThroughTheServiceOnlyWhileItPlaysThisPlaylist() {
    // next and prev step the service between indexes 2 and 3 and change the player's source.
    tap(2);
    click(R.id.next);
    assertEquals("Playing 3", serviceState());
    assertEquals(DataSource.toDataSource(EPISODE_2), playing());
    click(R.id.prev);
    assertEquals("Playing 2", serviceState());

    // Once the service holds another playlist, next only moves the screen's index to 3; the
    // MediaPlayer stays the same object, so playback is not touched.
    final Playlist other = new Playlist();
    other.id = "other";
    service().setPlaylist(other);
    final MediaPlayer player = AndroidSystem.player();
    click(R.id.next);
    assertEquals(3, screenPlaylist().getCurrentIndex());
    assertSame(player, AndroidSystem.player());
  }

  @Test
  public void seekingWithTheBarMovesPlaybackAndTheTime() {
    tap(0);
    final SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
    // The listener is called by hand with 30000 and fromUser true. The service must seek to 30000
    // ms, within 50 ms, and the clock must read 0:30.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    AndroidSystem.settle();
    assertEquals(30000, service().getCurrentPosition(), 50);
    assertEquals("0:30", text(R.id.time_current));
  }

  @Test
  public void anEndedTrackIsFollowedByTheOrderAndTheRepeatMode() {
    // Every source is set to last 1000 ms, so advancing 1100 ms always ends the track. Row 3 is
    // last, and with repeat off the service stops at index 3 after Preparing and Playing.
    for (final String source : Arrays.asList("asset", STREAM, EPISODE_1, EPISODE_2)) {
      AndroidSystem.setMedia(source, 1000, 0);
    }
    final List<String> states = record("com.altenor.zft.broadcast.STATE_CHANGED", "com.altenor.zft.extra.STATE");
    tap(3);
    assertEquals(Arrays.asList("Preparing", "Playing"), states);
    AndroidSystem.advance(1100);
    assertEquals("Stopped 3", serviceState());

    // One click gives ONE_TRACK: when row 2 ends, index 2 plays again on a new MediaPlayer.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    tap(2);
    final MediaPlayer first = AndroidSystem.player();
    AndroidSystem.advance(1100);
    assertEquals("Playing 2", serviceState());
    assertNotSame(first, AndroidSystem.player());

    // After the second click, the end of the last row wraps to index 0.
    click(R.id.indicator_repeat);
    tap(3);
    AndroidSystem.advance(1100);
    assertEquals("Playing 0", serviceState());

    // Shuffle gives the screen and the service the same order, and the end of order[0] plays
    // order[1].
    click(R.id.indicator_shuffle);
    final List<Integer> order = screenPlaylist().order;
    assertEquals(order, service().getPlaylist().order);
    tap(order.get(0));
    AndroidSystem.advance(1100);
    assertEquals("Playing " + order.get(1), serviceState());
  }

  @Test
  public void aTrackThatCannotPlayShowsAnErrorAndStops() {
    // The stream's source throws when it is set. Tapping row 1 must show "Unable to play Live
    // radio" and leave the service Stopped.
    ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
    tap(1);
    assertEquals("Unable to play Live radio", text(R.id.track_title));
    assertEquals(AudioService.State.Stopped, service().getState());

    // After setMedia, tapping row 0 leaves the service Preparing, and the error listener is fired
    // by hand at that point; the result is the same error title and a Stopped service.
    AndroidSystem.setMedia("asset", 60000, 1000);
    tap(0);
    assertEquals(AudioService.State.Preparing, service().getState());
    shadowOf(AndroidSystem.player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    AndroidSystem.settle();
    assertEquals("Unable to play Intro", text(R.id.track_title));
    assertEquals(AudioService.State.Stopped, service().getState());
  }

  @Test
  public void aPlayRequestForAPlaylistTheServiceLacksWaitsForItsLoad() throws Exception {
    // The service is given no playlist. The play intent carries index 3, the playlist id, the
    // title, and a PendingIntent that loads Audio546025_playlist.json.
    final Playlist playlist = screenPlaylist();
    service().setPlaylist(null);
    final List<String> texts = record("com.altenor.zft.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.altenor.zft.extra.NOW_PLAYING_TEXT");
    final Intent play = new Intent("com.altenor.zft.audio.action.PLAY", null, activity, AudioService.class)
        .putExtra("com.altenor.zft.extra.TRACK_INDEX", 3)
        .putExtra("com.altenor.zft.extra.PLAYLIST_ID", playlist.id)
        .putExtra("com.altenor.zft.extra.TITLE", "Episode 2: B")
        .putExtra("com.altenor.zft.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, RequestCodes.next(),
            Audio546025_PlaylistManager.createLoadIntent(activity, "Audio546025_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
    // The first NOW_PLAYING_TEXT broadcast must be the title from the intent. After the load, the
    // service plays index 3 from EPISODE_2.
    PendingIntent.getService(activity, RequestCodes.next(), play, PendingIntent.FLAG_IMMUTABLE).send();
    AndroidSystem.settle();

    assertEquals("Episode 2: B", texts.get(0));
    assertEquals("Playing 3", serviceState());
    assertEquals(DataSource.toDataSource(EPISODE_2), playing());
  }

  @Test
  public void timesShowAsMinutesAndSeconds() {
    // Minutes and seconds, with the milliseconds cut off (59999 gives 0:59) and no hours: 3661000
    // ms is 61 min 1 s, shown as 61:01.
    assertEquals("0:00", TimeFormat.format(0));
    assertEquals("0:59", TimeFormat.format(59999));
    assertEquals("1:05", TimeFormat.format(65000));
    assertEquals("61:01", TimeFormat.format(3661000));
  }

}
