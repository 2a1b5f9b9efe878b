/*
 * Plays one playlist at a time on the PLAY, PAUSE, STOP, PREVIOUS and NEXT commands that
 * onStartCommand receives. A PLAY naming another playlist waits in pendingRequest while its load
 * PendingIntent runs. The manager's results come back through the static onPlaylistLoaded and
 * onPlaylistExpanded, which reach the instance through running and post the start to the main
 * thread. Each track gets a new MediaPlayer prepared asynchronously, and onPrepared, onCompletion
 * and onError move it on. setState copies every state into the playlist and broadcasts it.
 */
package com.altenor.zft;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist: an asset from its file descriptor, a remote file from the audio
 * cache when it is downloaded and else from its address, a stream from its address. Each change
 * is broadcast locally (category DEFAULT) to the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnSeekCompleteListener {

  enum State { Preparing, Playing, Paused, Stopped }

  /**
   * Prefixes that senders and receivers must share: ACTION for commands, BROADCAST for notices,
   * EXTRA for extras.
   */
  private static final String ACTION = "com.altenor.zft.audio.action.";
  private static final String BROADCAST = "com.altenor.zft.broadcast.";
  private static final String EXTRA = "com.altenor.zft.extra.";

  /**
   * The running service, which the playlist manager's results reach through the static calls.
   */
  private static volatile AudioService running;

  /**
   * A PLAY request for a playlist that the service does not hold; it waits for the playlist
   * manager to load that playlist.
   */
  private static volatile Intent pendingRequest;

  /**
   * Where the next track starts, in milliseconds.
   */
  int startPosition;

  /**
   * When set, a track that cannot play is skipped for the next one instead of stopping.
   */
  private boolean autoAdvance;

  private Playlist playlist;

  private State state = State.Stopped;

  /**
   * A new player for each track, null whenever nothing is loaded; the position, duration and seek
   * calls check it.
   */
  private MediaPlayer player;

  private AudioItem currentItem;

  private boolean streaming;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Bound to the main looper, so posts from any thread run on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  String getPlayAction() {
    return ACTION + "PLAY";
  }

  String getPauseAction() {
    return ACTION + "PAUSE";
  }

  String getStopAction() {
    return ACTION + "STOP";
  }

  String getPreviousAction() {
    return ACTION + "PREVIOUS";
  }

  String getNextAction() {
    return ACTION + "NEXT";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    running = this;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    // Cleared only if it still holds this instance, so a later instance stays reachable.
    if (running == this) {
      running = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // A null intent gives a null action, which matches no command.
    final String action = (intent != null) ? intent.getAction() : null;
    if (getPlayAction().equals(action)) {
      onPlayRequest(intent);
    }
    else if (getPauseAction().equals(action)) {
      pause();
    }
    else if (getStopAction().equals(action)) {
      stop();
    }
    else if (getPreviousAction().equals(action) && playlist != null) {
      final int index = playlist.previous();
      // A result of -1 means the playlist has no track to move to, and the command is ignored.
      if (index != -1) {
        play(index);
      }
    }
    else if (getNextAction().equals(action) && playlist != null) {
      final int index = playlist.next(Playlist.ChangeReason.MANUAL);
      if (index != -1) {
        play(index);
      }
    }
    // The system does not recreate the service after killing it unless new start commands arrive.
    return START_NOT_STICKY;
  }

  /**
   * A request naming a playlist that the service does not hold shows its title and asks for that
   * playlist to be loaded; the track plays when onPlaylistLoaded hands it over.
   */
  private void onPlayRequest(final Intent intent) {
    final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    // E.g. holding playlist a, a request for b waits; a request for a, or one with no id, plays
    // from the current playlist.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      // Only the latest request waits; a newer one replaces it.
      pendingRequest = intent;
      final String title = intent.getStringExtra(EXTRA + "TITLE");
      if (title != null) {
        broadcastNowPlayingText(title);
      }
      sendLoadIntent(intent);
      return;
    }
    // A missing index gives -1, which playOrResume turns into the first track in play order.
    playOrResume(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
  }

  private static void sendLoadIntent(final Intent request) {
    final PendingIntent loadIntent = request.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
    if (loadIntent != null) {
      try {
        loadIntent.send();
      }
      catch (final PendingIntent.CanceledException e) {
        // With the load cancelled nothing would answer, so the request stops waiting.
        pendingRequest = null;
      }
    }
  }

  /**
   * Hands a playlist that the manager has loaded to a request waiting for it.
   */
  static void onPlaylistLoaded(final Playlist loaded) {
    // Both volatile fields are read once, so the tests and the posted work see the same values.
    final Intent request = pendingRequest;
    final AudioService service = running;
    // A playlist with another id leaves the request waiting.
    if (request != null && service != null && loaded != null
        && loaded.id != null && loaded.id.equals(request.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
      pendingRequest = null;
      // Posted so that the playlist change and playback happen on the main thread, where
      // onStartCommand also runs.
      service.handler.post(new Runnable() {
        @Override
        public void run() {
          service.setPlaylist(loaded);
          // A newly loaded playlist always starts its track from the beginning.
          service.startPosition = 0;
          service.playOrResume(request.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        }
      });
    }
  }

  /**
   * A request waiting for the expanded playlist asks for it to be loaded again; the manager
   * saves the expansion before it handles the load.
   */
  static void onPlaylistExpanded(final Playlist expanded) {
    final Intent request = pendingRequest;
    if (request != null && running != null && expanded != null
        && expanded.id != null && expanded.id.equals(request.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
      // The request stays pending, so the next load result for this id will start it.
      sendLoadIntent(request);
    }
  }

  /**
   * Resumes the paused track when it is the one asked for; otherwise plays the track at the
   * index, or the first in play order for an index that the playlist does not have.
   */
  private void playOrResume(final int index) {
    if (playlist == null || playlist.size() == 0) {
      return;
    }
    // The item must be the very same object at that index; e.g. paused on track 3, PLAY 3 resumes
    // it, while PLAY 5 starts track 5 afresh.
    if (state == State.Paused && player != null && index == playlist.getCurrentIndex()
        && currentItem == playlist.getItem(index)) {
      player.start();
      setState(State.Playing);
      return;
    }
    if (playlist.isValidIndex(index)) {
      play(index);
    }
    else {
      // Clearing the index first lets next() start from the beginning of the play order rather
      // than after the old track.
      playlist.setCurrentIndex(-1);
      play(playlist.next(Playlist.ChangeReason.MANUAL));
    }
  }

  private void play(final int index) {
    // The old player is released before anything else, so at most one player exists.
    releasePlayer();
    playlist.setCurrentIndex(index);
    final AudioItem item = playlist.getItem(index);
    currentItem = item;
    if (item == null) {
      // An index with no item stops playback and clears the now-playing text.
      stop();
      return;
    }
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setOnSeekCompleteListener(this);
    try {
      if (item.isAsset()) {
        // The descriptor is closed when the block ends, right after setDataSource returns.
        try (AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder))) {
          player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        streaming = false;
      }
      else {
        final String cachedPath = getCachedPath(item);
        // A downloaded copy wins; with none, the address itself is streamed.
        streaming = cachedPath == null;
        player.setDataSource(streaming ? item.uri : cachedPath);
      }
      // Preparing, the track change and its text are all sent before prepareAsync, whose outcome
      // arrives in onPrepared or onError.
      setState(State.Preparing);
      broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
      broadcastNowPlayingText(getNowPlayingText());
      player.prepareAsync();
    }
    catch (final IOException | RuntimeException e) {
      // Failures while opening or setting the source, such as a missing asset, take the same path
      // as a player error.
      onTrackFailed();
    }
  }

  /**
   * The downloaded copy of a remote file in the shared audio cache, or null.
   */
  static String getCachedPath(final AudioItem item) {
    // Only the map registered under audio_cache.dat is consulted, and the file must also exist on
    // disk, so a deleted file falls back to streaming.
    final AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
    if (item.isCacheable() && cache != null && cache.isCached(item.uri)) {
      final String path = cache.getPath(item.uri);
      if (new File(path).exists()) {
        return path;
      }
    }
    return null;
  }

  @Override
  public void onPrepared(final MediaPlayer mp) {
    // A positive startPosition is applied once the track is ready; onCompletion and
    // onPlaylistLoaded reset it to 0 before the next track.
    if (startPosition > 0) {
      mp.seekTo(startPosition);
    }
    mp.start();
    setState(State.Playing);
  }

  /**
   * Moves on by the playlist's order and repeat mode; stops after the last track.
   */
  @Override
  public void onCompletion(final MediaPlayer mp) {
    final int index = (playlist != null) ? playlist.next(Playlist.ChangeReason.AUTOMATIC) : -1;
    if (index != -1) {
      startPosition = 0;
      play(index);
    }
    else {
      stop();
    }
  }

  @Override
  public boolean onError(final MediaPlayer mp, final int what, final int extra) {
    onTrackFailed();
    // Returning true marks the error as handled, so the player does not go on to call
    // onCompletion.
    return true;
  }

  @Override
  public void onSeekComplete(final MediaPlayer mp) {
    // Reports where the seek landed, in milliseconds.
    broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
        .putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
  }

  /**
   * The track cannot play: playback stops with an error message, or goes on with the next track
   * when autoAdvance is set.
   */
  private void onTrackFailed() {
    // The item is kept before it is cleared, so the message can still name it.
    final AudioItem item = currentItem;
    releasePlayer();
    currentItem = null;
    setState(State.Stopped);
    // The message names the track by its title, by its address when the title is null or empty,
    // and with "" when there was no item.
    final String name = (item == null) ? "" : (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    broadcast(new Intent(BROADCAST + "ERROR")
        .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, name)));
    if (autoAdvance && playlist != null) {
      // Without autoAdvance, or when next() returns -1, playback stays stopped.
      final int index = playlist.next(Playlist.ChangeReason.MANUAL);
      if (index != -1) {
        play(index);
      }
    }
  }

  private void pause() {
    // Only a playing track pauses; a preparing one keeps preparing.
    if (player != null && state == State.Playing) {
      player.pause();
      setState(State.Paused);
    }
  }

  private void stop() {
    releasePlayer();
    currentItem = null;
    setState(State.Stopped);
    broadcastNowPlayingText("");
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void setState(final State newState) {
    state = newState;
    if (playlist != null) {
      // Mirrored into the playlist so that whoever holds the playlist sees the player's state.
      playlist.playerState = newState;
    }
    broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
  }

  private void broadcastNowPlayingText(final String text) {
    broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
        .putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
  }

  private void broadcast(final Intent intent) {
    // Every notice carries category DEFAULT, matching receivers that filter on it.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    localBroadcastManager.sendBroadcast(intent);
  }

  Playlist getPlaylist() {
    return playlist;
  }

  void setPlaylist(final Playlist newPlaylist) {
    playlist = newPlaylist;
  }

  State getState() {
    return state;
  }

  boolean isPlaying() {
    return state == State.Playing;
  }

  boolean isPaused() {
    return state == State.Paused;
  }

  boolean isStopped() {
    return state == State.Stopped;
  }

  /**
   * True while the track plays from the network rather than from a file.
   */
  boolean isStreaming() {
    // streaming keeps its last value after release, so it is the player test that makes this false
    // once stopped.
    return player != null && streaming;
  }

  boolean hasCurrentTrack() {
    return state != State.Stopped && currentItem != null;
  }

  AudioItem getCurrentItem() {
    return hasCurrentTrack() ? currentItem : null;
  }

  /**
   * The current track's title, or its address when it has none; no_track without a track.
   */
  String getNowPlayingText() {
    if (!hasCurrentTrack()) {
      return getString(R.string.no_track);
    }
    return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
  }

  /**
   * The position in milliseconds, -1 when none is known.
   */
  int getCurrentPosition() {
    // Preparing and Stopped give -1 without asking the player.
    return (player != null && (state == State.Playing || state == State.Paused)) ? player.getCurrentPosition() : -1;
  }

  /**
   * The track's length in milliseconds, -1 when none is known.
   */
  int getDuration() {
    return (player != null && (state == State.Playing || state == State.Paused)) ? player.getDuration() : -1;
  }

  void seekTo(final int position) {
    // Seeks in other states are ignored; onSeekComplete broadcasts the new position.
    if (player != null && (state == State.Playing || state == State.Paused)) {
      player.seekTo(position);
    }
  }

  void setAutoAdvance(final boolean autoAdvance) {
    this.autoAdvance = autoAdvance;
  }

  void setRepeatMode(final Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      // The mode is kept in the playlist, so with no playlist the call has no effect and
      // getRepeatMode reports OFF.
      playlist.repeatMode = repeatMode;
    }
  }

  Playlist.RepeatMode getRepeatMode() {
    return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  Playlist.ShuffleMode getShuffleMode() {
    return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

}
