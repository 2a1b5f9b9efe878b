/*
 * Checks the Playlist rules without the screen: saving and loading through Playlist.Loader,
 * expanding a podcast feed with Playlist.Expander against a StandInServer, and the indexes that
 * next and previous return under each shuffle and repeat mode. threeTracks builds the shared
 * fixture: three tracks of types ASSET, FILE and STREAM. It has a fixed shuffle order 2, 0, 1, so
 * shuffled results are known in advance.
 */
package com.altenor.zft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

  /**
   * The four parallel arrays give entries, titles, descriptions and types for three tracks. The
   * order is set directly instead of being drawn at random, which lets check name exact indexes.
   */
  private static Playlist threeTracks(final Playlist.ShuffleMode shuffleMode, final Playlist.RepeatMode repeatMode) {
    final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
    builder.id = "p";
    builder.setTracks(new String[] {"a.wav", "http://h/b.wav", "http://h/c"},
        new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"ASSET", "FILE", "STREAM"});
    final Playlist playlist = builder.build();
    playlist.shuffleMode = shuffleMode;
    playlist.repeatMode = repeatMode;
    playlist.order = new ArrayList<>(Arrays.asList(2, 0, 1));
    return playlist;
  }

  @Test
  public void aSavedPlaylistReadsBackTheSame() throws Exception {
    final Context context = RuntimeEnvironment.getApplication();
    final Playlist playlist = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
    // Album, artist, year and a current index are set on track 1, so the round trip covers more
    // than the builder sets.
    playlist.items.get(1).album = "Album";
    playlist.items.get(1).artist = "Artist";
    playlist.items.get(1).year = "1999";
    playlist.setCurrentIndex(1);
    // Loader.write goes to a private app file that try-with-resources closes before it is read
    // back through Loader.load and the Playlist constructor.
    try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", Context.MODE_PRIVATE))) {
      new Playlist.Loader(playlist).write(out);
    }

    final Playlist.Loader loader = new Playlist.Loader();
    loader.load(context, "p.json");
    final Playlist read = new Playlist(loader, context);

    assertEquals(playlist.items, read.items);
    assertEquals(playlist.order, read.order);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
    assertEquals(1, read.getCurrentIndex());
    assertArrayEquals(playlist.entries, read.entries);
    assertArrayEquals(playlist.titles, read.titles);
    assertArrayEquals(playlist.descriptions, read.descriptions);
    assertArrayEquals(playlist.trackTypes, read.trackTypes);
  }

  @Test
  public void aFeedThatIsMissingOrBrokenAddsNoTracks() throws Exception {
    // The same array serves as entries, titles and descriptions. The Intro asset always stays, so
    // a 404 answer or cut-off XML leaves exactly one track.
    final String[] files = {"intro.wav", StandInServer.BASE + "/feed.xml"};
    final String[] types = {"ASSET", "PODCAST"};
    try (StandInServer server = new StandInServer()) {
      server.answer("/feed.xml", 404, "text/html", "<html><body>Not found</body></html>");
      assertEquals(1, new Playlist.Expander("p", "P").expand(files, files, files, types).build().size());

      server.answer("/feed.xml", 200, "text/xml", "<rss><channel><item><title>Cut off");
      assertEquals(1, new Playlist.Expander("p", "P").expand(files, files, files, types).build().size());

      server.answer("/feed.xml", 200, "text/xml",
          "<rss><channel><title>T</title><item><title>No enclosure</title></item>"
          + "<item><title>E</title><description>D</description><enclosure url=\"http://h/e.wav\"/></item></channel></rss>");
      // In a valid feed, the item without an enclosure is skipped. The other item becomes a FILE
      // track with its enclosure URL, title and description, placed after the Intro at index 1.
      final Playlist expanded = new Playlist.Expander("p", "P").expand(files, files, files, types).build();
      assertEquals(2, expanded.size());
      assertEquals(new AudioItem("http://h/e.wav", "E", "D", TrackType.FILE), expanded.getItem(1));
    }
  }

  /** From the given current index, next (MANUAL and AUTOMATIC) and previous give these indexes. */
  private static void check(final Playlist.ShuffleMode shuffleMode, final Playlist.RepeatMode repeatMode,
      final int from, final int manualNext, final int automaticNext, final int previous) {
    // The current index is reset to from before each call, because next and previous move it; -1
    // means there is no track to go to.
    final Playlist playlist = threeTracks(shuffleMode, repeatMode);
    final String mode = shuffleMode + " " + repeatMode + " from " + from;
    playlist.setCurrentIndex(from);
    assertEquals(mode, manualNext, playlist.next(Playlist.ChangeReason.MANUAL));
    playlist.setCurrentIndex(from);
    assertEquals(mode, automaticNext, playlist.next(Playlist.ChangeReason.AUTOMATIC));
    playlist.setCurrentIndex(from);
    assertEquals(mode, previous, playlist.previous());
  }

  @Test
  public void nextAndPreviousFollowTheOrderAndTheRepeatModeAtBothEnds() {
    final Playlist.ShuffleMode seq = Playlist.ShuffleMode.SEQUENTIAL;
    final Playlist.ShuffleMode shuffled = Playlist.ShuffleMode.SHUFFLE;
    // Sequential: the list's own order 0, 1, 2.
    check(seq, Playlist.RepeatMode.OFF, 2, -1, -1, 1);
    // Sequential order: with repeat off there is no wrap at either end. ALL_TRACKS wraps both
    // ways. Under ONE_TRACK a manual next behaves as with repeat off, while an automatic next
    // stays on the same index. From -1 every call gives the first index, 0.
    check(seq, Playlist.RepeatMode.OFF, 0, 1, 1, -1);
    check(seq, Playlist.RepeatMode.ALL_TRACKS, 2, 0, 0, 1);
    check(seq, Playlist.RepeatMode.ALL_TRACKS, 0, 1, 1, 2);
    check(seq, Playlist.RepeatMode.ONE_TRACK, 2, -1, 2, 1);
    check(seq, Playlist.RepeatMode.ONE_TRACK, 0, 1, 0, -1);
    check(seq, Playlist.RepeatMode.OFF, -1, 0, 0, 0);
    // Shuffled: the order 2, 0, 1.
    check(shuffled, Playlist.RepeatMode.OFF, 1, -1, -1, 0);
    // In the order 2, 0, 1, index 1 is last and index 2 is first, so the wraps and the -1 results
    // fall on those indexes. From -1 every call gives 2, the first in the order.
    check(shuffled, Playlist.RepeatMode.OFF, 2, 0, 0, -1);
    check(shuffled, Playlist.RepeatMode.ALL_TRACKS, 1, 2, 2, 0);
    check(shuffled, Playlist.RepeatMode.ALL_TRACKS, 2, 0, 0, 1);
    check(shuffled, Playlist.RepeatMode.ONE_TRACK, 1, -1, 1, 0);
    check(shuffled, Playlist.RepeatMode.OFF, -1, 2, 2, 2);
  }

}
