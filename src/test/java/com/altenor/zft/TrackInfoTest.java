/*
 * Robolectric tests of the Track info action: long-pressing a playlist row and choosing "Track
 * info" shows a progress dialog, and once the fetch settles an info dialog whose text sections are
 * read back. Every test gets a new process, a fresh StandInServer and a launched activity in
 * setUp. tearDown shuts the Android system down before closing the server. Stream rows are checked
 * against the server's /7.html status page, and other rows against tags registered with
 * ShadowMediaMetadataRetriever. StreamMetadataTask.parse and the listener's error codes are also
 * tested directly, without the dialog.
 */
package com.altenor.zft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

  /**
   * STREAM is handed straight to StreamMetadataTask; EPISODE_1 is the data source whose tags row 2
   * shows.
   */
  private static final String STREAM = StandInServer.BASE + "/live.wav";
  private static final String EPISODE_1 = StandInServer.BASE + "/episode1.wav";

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

  private View row(final int index) {
    return AndroidSystem.row(activity, index);
  }

  /** Chooses Track info on the row; the fetch waits until settle(). */
  private void askTrackInfo(final int row) {
    AndroidSystem.choose(AndroidSystem.longPress(row(row)), "Track info", false);
  }

  private static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }

  /** The text of an info dialog section, or null when the section is hidden. */
  private static String section(final int id) {
    final TextView view = (TextView) dialog().findViewById(id);
    // Hidden sections map to null so whole section lists can be compared; an id missing from the
    // dialog's layout fails the cast line's call with a NullPointerException instead.
    return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
  }

  @Test
  public void aStreamsInfoHasTheSongAndTheServersStatus() {
    askTrackInfo(1);
    final Dialog progress = dialog();
    assertTrue(progress instanceof ProgressDialog);
    // The progress dialog stays the latest dialog only until settle; the info dialog then replaces
    // it.
    AndroidSystem.settle();
    assertFalse(progress.isShowing());

    // The row's title and the song from the status page are joined by a blank line.
    assertEquals("Live radio\n\nStand-in song", section(R.id.title_text));
    // The numbers trace the status page's fields: 3 current, 2 unique, 7 peak, 32 max listeners,
    // 128 kbps.
    assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 32\nBitrate: 128 kbps", section(R.id.shoutcast_text));
    assertEquals("The stand-in server's live stream", section(R.id.description_text));
    assertNull(section(R.id.artist_text));
  }

  @Test
  public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() {
    // One pass gets a 404 (null page), the other a 200 page without status fields.
    for (final String page : Arrays.asList(null, "<html><body>Welcome</body></html>")) {
      // Clearing lastTrackInfoHtml and the request log makes each pass start alike, so the count
      // below covers only this pass.
      activity.lastTrackInfoHtml = null;
      server.requests.clear();
      server.answer("/7.html", (page == null) ? 404 : 200, "text/html", (page == null) ? "" : page);
      askTrackInfo(1);
      AndroidSystem.settle();
      assertEquals("Live radio", section(R.id.title_text));
      assertEquals("The stand-in server's live stream", section(R.id.description_text));
      assertNull(section(R.id.shoutcast_text));
      dialog().dismiss();

      askTrackInfo(1);
      AndroidSystem.settle();
      assertEquals("Live radio", section(R.id.title_text));
      // Across both asks the status page was requested once, so the second ask fetched nothing
      // new.
      assertEquals(1, server.count("/7.html"));
      dialog().dismiss();
    }
  }

  @Test
  public void assetsAndEpisodesShowTheTagsTheyHave() {
    // Row 0 is read through the data source "asset" and row 2 through EPISODE_1, as the assertions
    // below show; fields without a tag come back as hidden sections.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
    askTrackInfo(0);
    AndroidSystem.settle();
    assertEquals(Arrays.asList("Intro", "The Artist", null, "2001", null, "A short tone from the app's assets"), sections());
    dialog().dismiss();

    askTrackInfo(2);
    AndroidSystem.settle();
    assertEquals(Arrays.asList("Episode 1: A", null, "The Album", null, null, "A one-second C"), sections());
    dialog().dismiss();

    ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(0).uri = "missing.wav";
    askTrackInfo(0);
    AndroidSystem.settle();
    assertEquals(Arrays.asList("Intro", null, null, null, null, "A short tone from the app's assets"), sections());
  }

  private static List<String> sections() {
    final List<String> texts = new ArrayList<>();
    // The order of these ids fixes the order of the lists compared above.
    for (final int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
      texts.add(section(id));
    }
    return texts;
  }

  @Test
  public void withoutAnAnswerInTimeTheProgressGoesWithAToast() {
    askTrackInfo(1);
    final Dialog progress = dialog();
    // Without settle the answer is never handled, so after 15 seconds the progress is dismissed
    // with a toast.
    ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
    assertFalse(progress.isShowing());
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

    ShadowToast.reset();
    askTrackInfo(1);
    // Once the answer has settled, running 20000 ms past the timeout gives no toast and leaves the
    // info dialog open.
    AndroidSystem.settle();
    AndroidSystem.advance(20000);
    assertNull(ShadowToast.getTextOfLatestToast());
    assertTrue(dialog().isShowing());
  }

  @Test
  public void cancellingTheProgressStopsTheFetch() {
    askTrackInfo(1);
    final Dialog progress = dialog();
    // Cancelled before settle, the fetch never reaches the server: no request, no toast and no new
    // dialog.
    progress.cancel();
    AndroidSystem.advance(20000);

    assertEquals(0, server.count("/7.html"));
    assertNull(ShadowToast.getTextOfLatestToast());
    assertEquals(progress, dialog());
    assertFalse(progress.isShowing());
  }

  @Test
  public void aStatusPageGivesItsFieldsOrNothing() {
    // Fields run current listeners, status, peak, max, unique, bitrate, then the song, which keeps
    // commas after the sixth field.
    final StreamInfo info = StreamMetadataTask.parse("<HTML><BODY>3,1,7,32,2,128,Song, with a comma</BODY></HTML>");
    assertEquals(Arrays.asList(3, 1, 7, 32, 2, 128), Arrays.asList(info.currentListeners, info.streamStatus,
        info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
    assertEquals("Song, with a comma", info.getSongTitle());
    // Six fields only, non-numeric fields or text outside body tags each give null.
    assertNull(StreamMetadataTask.parse("<html><body>3,1,7,32,2,128</body></html>"));
    assertNull(StreamMetadataTask.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    assertNull(StreamMetadataTask.parse("3,1,7,32,2,128,Song"));
  }

  @Test
  public void eachFailureHasItsCodeAndStillHandsOnEmptyInfo() {
    final List<String> calls = new ArrayList<>();
    final StreamMetadataTask.Listener listener = new StreamMetadataTask.Listener() {
      @Override
      public void onStreamInfo(final StreamInfo info) {
        calls.add(info == StreamInfo.empty() ? "empty" : "info");
      }

      @Override
      public void onError(final String url, final int code) {
        calls.add(url + " " + code);
      }
    };
    // A 404 gives -1, a page without status -3 and a closed server -2, and each error is still
    // followed by the instance from StreamInfo.empty(), compared by identity.
    server.answer("/7.html", 404, "text/html", "");
    new StreamMetadataTask(listener).execute(STREAM);
    AndroidSystem.settle();
    server.answer("/7.html", 200, "text/html", "<html><body>Welcome</body></html>");
    new StreamMetadataTask(listener).execute(STREAM);
    AndroidSystem.settle();
    server.close();
    new StreamMetadataTask(listener).execute(STREAM);
    AndroidSystem.settle();

    assertEquals(Arrays.asList(STREAM + " -1", "empty", STREAM + " -3", "empty", STREAM + " -2", "empty"), calls);
  }

}
