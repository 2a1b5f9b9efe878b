/*
 * Holds a playlist's items and the current position. next() and previous() step through them in
 * sequential or shuffled order under the repeat mode. Builder turns a screen's parallel arrays
 * into items. Expander drives a Builder and replaces each PODCAST entry with the episodes that
 * parseFeed reads from its fetched feed. Loader reads the saved JSON into a JSONObject, which the
 * Playlist(Loader, Context) constructor turns into fields, and Loader writes a playlist through
 * toJson. The source arrays are saved with the playlist.
 */
package com.altenor.zft;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the track that is current, the play order and the shuffle and repeat
 * modes. It is built from the parallel track arrays of a screen (Builder), with any podcast feed
 * among them fetched and turned into its episodes (Expander), and kept as a JSON file (Loader).
 */
public class Playlist {

  enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /**
   * AUTOMATIC is the only update mode, and Builder's default.
   */
  enum UpdateMode { AUTOMATIC }

  /**
   * Why the track changes: a user's choice, or the end of the track before.
   */
  enum ChangeReason { MANUAL, AUTOMATIC }

  /**
   * isSamePlaylist compares playlists by this id alone.
   */
  String id;
  String title;
  String description;
  String folder;
  List<AudioItem> items = new ArrayList<>();
  /**
   * The play order while shuffled: item indexes, made by shuffle(). Null until then.
   */
  List<Integer> order;
  /**
   * -1 means no current track. next() and previous() then start from the first track in play
   * order.
   */
  int currentIndex = -1;
  ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  RepeatMode repeatMode = RepeatMode.OFF;
  /**
   * Saved and restored by name along with the playlist.
   */
  AudioService.State playerState = AudioService.State.Stopped;
  /**
   * When the playlist was built, or saved when it was loaded from a file.
   */
  long timestamp;
  // The source arrays that the playlist was built from.
  String[] entries;
  String[] titles;
  String[] descriptions;
  String[] trackTypes;

  /**
   * Builder uses this constructor, so all fields start at their defaults: no items, no current
   * track, sequential, no repeat.
   */
  Playlist() {
  }

  /**
   * The playlist that a Loader has read.
   */
  Playlist(final Loader loader, final Context context) throws IOException {
    // Every JSON or enum-name failure is turned into one IOException. A saved enum name that no
    // longer exists, such as a renamed TrackType, makes the whole file unreadable.
    try {
      // Loader.load must have finished first, or this is null.
      final JSONObject json = loader.json;
      id = json.optString("id", null);
      title = json.optString("title", null);
      description = json.optString("description", null);
      folder = json.optString("folder", null);
      currentIndex = json.optInt("currentIndex", -1);
      // These three are required. The text fields, currentIndex and order are optional.
      shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playerState = AudioService.State.valueOf(json.getString("playerState"));
      timestamp = loader.timestamp;
      final JSONArray jsonItems = json.getJSONArray("items");
      for (int i = 0; i < jsonItems.length(); i++) {
        final JSONObject jsonItem = jsonItems.getJSONObject(i);
        final AudioItem item = new AudioItem(jsonItem.optString("uri", null),
            jsonItem.optString("title", null), jsonItem.optString("description", null),
            TrackType.valueOf(jsonItem.getString("type")));
        item.album = jsonItem.optString("album", null);
        item.artist = jsonItem.optString("artist", null);
        item.year = jsonItem.optString("year", null);
        items.add(item);
      }
      // The saved shuffle order comes back only if one was saved. Otherwise playOrder() makes a
      // new one when needed.
      final JSONArray jsonOrder = json.optJSONArray("order");
      if (jsonOrder != null) {
        order = new ArrayList<>();
        for (int i = 0; i < jsonOrder.length(); i++) {
          order.add(jsonOrder.getInt(i));
        }
      }
      // An array that was null when saved has no key in the file and comes back null.
      entries = toStrings(json.optJSONArray("entries"));
      titles = toStrings(json.optJSONArray("titles"));
      descriptions = toStrings(json.optJSONArray("descriptions"));
      trackTypes = toStrings(json.optJSONArray("trackTypes"));
    }
    catch (final JSONException | IllegalArgumentException e) {
      throw new IOException("Not a playlist", e);
    }
  }

  private static String[] toStrings(final JSONArray array) throws JSONException {
    if (array == null) {
      return null;
    }
    final String[] strings = new String[array.length()];
    for (int i = 0; i < strings.length; i++) {
      // JSON nulls stay null instead of becoming text.
      strings[i] = array.isNull(i) ? null : array.getString(i);
    }
    return strings;
  }

  private static JSONArray toJson(final String[] strings) {
    // A null array gives null, and putting null into a JSONObject removes the key, so null arrays
    // are left out of the file.
    return (strings != null) ? new JSONArray(Arrays.asList(strings)) : null;
  }

  private JSONObject toJson(final long savedAt) throws JSONException {
    final JSONObject json = new JSONObject();
    // The caller's save time is stored, and Loader.load reads it back as the file's timestamp.
    json.put("timestamp", savedAt);
    // As with the arrays, null text fields are left out and optString(..., null) turns them back
    // into null.
    json.put("id", id);
    json.put("title", title);
    json.put("description", description);
    json.put("folder", folder);
    json.put("currentIndex", currentIndex);
    // Enums are stored by name, and the constructor reads them back with valueOf.
    json.put("shuffleMode", shuffleMode.name());
    json.put("repeatMode", repeatMode.name());
    json.put("playerState", playerState.name());
    final JSONArray jsonItems = new JSONArray();
    for (final AudioItem item : items) {
      final JSONObject jsonItem = new JSONObject();
      jsonItem.put("uri", item.uri);
      jsonItem.put("title", item.title);
      jsonItem.put("description", item.description);
      jsonItem.put("album", item.album);
      jsonItem.put("artist", item.artist);
      jsonItem.put("year", item.year);
      jsonItem.put("type", item.type.name());
      jsonItems.put(jsonItem);
    }
    json.put("items", jsonItems);
    if (order != null) {
      // The shuffled order is saved as it stands, so a restored playlist keeps its play order.
      json.put("order", new JSONArray(order));
    }
    json.put("entries", toJson(entries));
    json.put("titles", toJson(titles));
    json.put("descriptions", toJson(descriptions));
    json.put("trackTypes", toJson(trackTypes));
    return json;
  }

  /**
   * True when the screen's track types hold a podcast feed, which must be fetched to give the
   * playlist its tracks.
   */
  static boolean isExpandable(final Context context) {
    // Reads only the resource array of track types, and is true when any entry is the name
    // PODCAST.
    return Arrays.asList(context.getResources().getStringArray(R.array.Audio546025_track_types))
        .contains(TrackType.PODCAST.name());
  }

  /**
   * Playlists are shared: the screen and AudioService, in one process, work on one instance.
   */
  int size() {
    return items.size();
  }

  boolean isValidIndex(final int index) {
    // Holds the range 0 to size()-1. An empty playlist has no valid index.
    return index >= 0 && index < items.size();
  }

  /**
   * The item at the index, or null for an invalid index.
   */
  AudioItem getItem(final int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  int getCurrentIndex() {
    return currentIndex;
  }

  void setCurrentIndex(final int index) {
    currentIndex = index;
  }

  boolean isCurrentIndex(final int index) {
    // -1 never counts as current, even when currentIndex is -1.
    return index != -1 && index == currentIndex;
  }

  /**
   * The key of the item in the audio cache: its address.
   */
  String getItemKey(final int index) {
    final AudioItem item = getItem(index);
    // Null for an invalid index, which is also what an item with no uri gives.
    return (item != null) ? item.uri : null;
  }

  boolean isSamePlaylist(final Playlist other) {
    // Two playlists that both have a null id never match.
    return other != null && id != null && id.equals(other.id);
  }

  /**
   * Makes a new random play order.
   */
  void shuffle() {
    // Every index from 0 to size()-1 appears exactly once. currentIndex is left as it is, so the
    // current track can land anywhere in the new order.
    final List<Integer> newOrder = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      newOrder.add(i);
    }
    Collections.shuffle(newOrder);
    order = newOrder;
  }

  /**
   * The item indexes in play order: the shuffled order in SHUFFLE mode, else the list's own.
   */
  private List<Integer> playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // A stale order is rebuilt. For example, an order of 3 indexes for a list that now has 5
      // items gets reshuffled.
      if (order == null || order.size() != items.size()) {
        shuffle();
      }
      return order;
    }
    // Sequential play builds a fresh identity list on each call. Nothing is stored.
    final List<Integer> sequence = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      sequence.add(i);
    }
    return sequence;
  }

  /**
   * Moves to the next track in play order and returns its index. When the track ends by itself
   * (AUTOMATIC), ONE_TRACK stays on it. After the last track ALL_TRACKS goes back to the first;
   * otherwise the index stays and -1 is returned. Without a current track the first one is next.
   */
  int next(final ChangeReason reason) {
    // Only an automatic change repeats one track. A manual next moves on even under ONE_TRACK.
    if (reason == ChangeReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
        && isValidIndex(currentIndex)) {
      return currentIndex;
    }
    final List<Integer> playOrder = playOrder();
    // currentIndex is boxed, so indexOf searches for the index as a value. For a missing or -1
    // index it gives -1, and +1 makes position 0, the first track.
    int position = playOrder.indexOf(currentIndex) + 1;
    // With 3 items and current index 2 in sequence, position becomes 3. OFF returns -1 and keeps
    // index 2, while ALL_TRACKS goes to index 0. An empty list always returns -1.
    if (position >= playOrder.size()) {
      if (repeatMode != RepeatMode.ALL_TRACKS || playOrder.isEmpty()) {
        return -1;
      }
      position = 0;
    }
    // When shuffled, the position is mapped back to an item index. With order [2, 0, 1] and
    // current 0, position 2 gives index 1.
    currentIndex = playOrder.get(position);
    return currentIndex;
  }

  /**
   * Moves to the track before in play order and returns its index. Before the first track
   * ALL_TRACKS goes to the last; otherwise the index stays and -1 is returned. Without a current
   * track the first one is taken.
   */
  int previous() {
    final List<Integer> playOrder = playOrder();
    final int at = playOrder.indexOf(currentIndex);
    // Without a current track this takes position 0, the first track, not the last. ONE_TRACK has
    // no case here, so it moves the way OFF does.
    int position = (at == -1) ? 0 : at - 1;
    if (position < 0 || playOrder.isEmpty()) {
      if (repeatMode != RepeatMode.ALL_TRACKS || playOrder.isEmpty()) {
        return -1;
      }
      // Wrapping takes the last track in play order. With order [2, 0, 1] and current 2, the
      // result is index 1.
      position = playOrder.size() - 1;
    }
    currentIndex = playOrder.get(position);
    return currentIndex;
  }

  /**
   * Builds a playlist from a screen's parallel track arrays.
   */
  static class Builder {

    /**
     * RESOURCES is the only source, and it is the default.
     */
    enum Source { RESOURCES }

    String id;
    String title;
    Source source = Source.RESOURCES;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    String activityClassName;
    final List<AudioItem> items = new ArrayList<>();
    String[] entries;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;

    Builder(final Context context) {
    }

    /**
     * Entry i of each array describes track i; the types are TrackType names.
     */
    Builder setTracks(final String[] files, final String[] titles, final String[] descriptions,
        final String[] types) {
      // files.length decides the number of tracks. titles and descriptions may be shorter or null,
      // but types needs one valid TrackType name for each file, or valueOf throws.
      setSources(files, titles, descriptions, types);
      for (int i = 0; i < files.length; i++) {
        items.add(itemAt(i));
      }
      return this;
    }

    void setSources(final String[] files, final String[] titles, final String[] descriptions,
        final String[] types) {
      // The arrays are stored as given, not copied, and build() passes the same references to the
      // playlist.
      this.entries = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.trackTypes = types;
    }

    AudioItem itemAt(final int i) {
      // A missing title or description becomes null.
      return new AudioItem(entries[i], at(titles, i), at(descriptions, i),
          TrackType.valueOf(trackTypes[i]));
    }

    private static String at(final String[] strings, final int i) {
      return (strings != null && i < strings.length) ? strings[i] : null;
    }

    Playlist build() {
      final Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.title = title;
      // The items are copied into the playlist's own list, so later changes to the builder's list
      // do not reach it.
      playlist.items.addAll(items);
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.entries = entries;
      playlist.titles = titles;
      playlist.descriptions = descriptions;
      playlist.trackTypes = trackTypes;
      // A built playlist is stamped with the time it was built.
      playlist.timestamp = System.currentTimeMillis();
      // A shuffled playlist gets its order now. A sequential one keeps order null.
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }

  }

  /**
   * Reads a playlist from a JSON file (Loader()) or writes one (Loader(playlist)).
   */
  static class Loader {

    enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * Volatile so that a state set from another thread, such as CANCELLED, is seen by the read
     * loop.
     */
    volatile State state = State.PENDING;

    /**
     * When the file was saved.
     */
    long timestamp;

    /**
     * Null for a loader made by Loader(). write() needs a playlist to be given.
     */
    private final Playlist playlist;

    /**
     * Filled by load() and read directly by the Playlist(Loader, Context) constructor.
     */
    private JSONObject json;

    Loader() {
      this(null);
    }

    Loader(final Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isCancelled() {
      return state == State.CANCELLED;
    }

    /**
     * Reads the file from the context's files; FileNotFoundException when there is none.
     */
    void load(final Context context, final String filename) throws IOException {
      state = State.RUNNING;
      try (InputStream in = context.openFileInput(filename)) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // Cancellation is checked after each chunk, so a large file stops reading within one
        // buffer.
        for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
          bytes.write(buffer, 0, n);
        }
        // A cancelled load returns without an error, leaving state at CANCELLED and json
        // unchanged.
        if (isCancelled()) {
          return;
        }
        json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // A file without a timestamp fails as not a playlist.
        timestamp = json.getLong("timestamp");
        state = State.FINISHED;
      }
      catch (final JSONException e) {
        state = State.FAILED;
        // JSON failures become IOException, so callers catch a single type. A missing file arrives
        // at the next catch as an IOException.
        throw new IOException("Not a playlist file: " + filename, e);
      }
      catch (final IOException e) {
        state = State.FAILED;
        throw e;
      }
    }

    /**
     * Writes the playlist as JSON, stamped with the time of writing.
     */
    void write(final DataOutputStream out) throws IOException {
      try {
        // The loader's timestamp is set to the same time that goes into the file.
        timestamp = System.currentTimeMillis();
        out.write(playlist.toJson(timestamp).toString().getBytes(StandardCharsets.UTF_8));
      }
      catch (final JSONException e) {
        throw new IOException(e);
      }
    }

  }

  /**
   * Builds a playlist from track arrays, fetching each podcast feed among them and putting its
   * episodes in its place. A feed that cannot be fetched or read adds no track.
   */
  static class Expander {

    enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * Set by cancel() on another thread and read by the expand loop, so it is volatile.
     */
    volatile State state = State.PENDING;

    private final String id;

    private final String title;

    String[] entries;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;

    /**
     * The feed fetch in progress, or null. It is published so that cancel() can close it from
     * another thread.
     */
    private volatile HttpURLConnection connection;

    Expander(final String id, final String title) {
      this.id = id;
      this.title = title;
    }

    /**
     * Stops the expansion, and the feed fetch that is running.
     */
    void cancel() {
      // The state is set before the disconnect, so the loop stops once the interrupted fetch
      // returns its empty list.
      state = State.CANCELLED;
      final HttpURLConnection running = connection;
      if (running != null) {
        running.disconnect();
      }
    }

    boolean isCancelled() {
      return state == State.CANCELLED;
    }

    /**
     * Expands the given arrays, or the ones set on the expander when files is null.
     */
    Builder expand(final String[] files, final String[] titles, final String[] descriptions,
        final String[] types) {
      // A null files reuses the arrays already set on the expander.
      if (files != null) {
        entries = files;
        this.titles = titles;
        this.descriptions = descriptions;
        trackTypes = types;
      }
      state = State.RUNNING;
      // Builder's constructor does nothing with its context, so null is passed.
      final Builder builder = new Builder(null);
      builder.id = id;
      builder.title = title;
      builder.setSources(entries, this.titles, this.descriptions, trackTypes);
      // A cancel ends the loop early. The builder is returned with the items gathered so far, and
      // the state stays CANCELLED.
      for (int i = 0; entries != null && i < entries.length && !isCancelled(); i++) {
        final AudioItem item = builder.itemAt(i);
        // Episodes take the feed's place in order: file A, feed P with 2 episodes, file B give A,
        // P1, P2, B.
        if (item.type == TrackType.PODCAST) {
          builder.items.addAll(fetchEpisodes(item.uri));
        }
        else {
          builder.items.add(item);
        }
      }
      // Callers tell a complete result from a partial one by this state.
      if (!isCancelled()) {
        state = State.FINISHED;
      }
      return builder;
    }

    private List<AudioItem> fetchEpisodes(final String feedUrl) {
      try {
        final HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
        // Published before the connect, so cancel() can break a blocking connect or read.
        connection = feed;
        try {
          feed.setConnectTimeout(15000);
          feed.setReadTimeout(15000);
          if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // A non-200 answer adds no episodes.
            return Collections.emptyList();
          }
          try (InputStream in = feed.getInputStream()) {
            return parseFeed(in);
          }
        }
        finally {
          // Cleared before the disconnect, so a later cancel() finds no connection.
          connection = null;
          feed.disconnect();
        }
      }
      catch (final IOException | XmlPullParserException e) {
        // A feed that fails, including one cut off by cancel(), gives no episodes and no error.
        return Collections.emptyList();
      }
    }

  }

  /**
   * The episodes of an RSS feed: each item with an enclosure, with its title and description.
   */
  static List<AudioItem> parseFeed(final InputStream in) throws IOException, XmlPullParserException {
    final XmlPullParser parser = Xml.newPullParser();
    // A null encoding lets the parser work out the encoding from the document.
    parser.setInput(in, null);
    final List<AudioItem> episodes = new ArrayList<>();
    AudioItem episode = null;
    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      // Text and other events have no name. getName gives null there, which matches no tag.
      final String name = parser.getName();
      if (event == XmlPullParser.START_TAG) {
        // Titles and descriptions outside an item, such as the channel's own, are ignored while
        // episode is null.
        if ("item".equals(name)) {
          episode = new AudioItem(null, null, null, TrackType.FILE);
        }
        else if (episode != null && "title".equals(name)) {
          episode.title = parser.nextText().trim();
        }
        else if (episode != null && "description".equals(name)) {
          episode.description = parser.nextText().trim();
        }
        else if (episode != null && "enclosure".equals(name)) {
          // If an item has several enclosures, the last url wins.
          episode.uri = parser.getAttributeValue(null, "url");
        }
      }
      else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
        // Items with no enclosure url are dropped, for example text-only posts.
        if (episode != null && episode.uri != null) {
          episodes.add(episode);
        }
        episode = null;
      }
    }
    return episodes;
  }

}
