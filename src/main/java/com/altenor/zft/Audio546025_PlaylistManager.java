package com.altenor.zft;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService handles the loading, expanding, and saving of the current playlist.
 * Everything in this service runs on a single worker thread.
*/
public class Audio546025_PlaylistManager extends IntentService {

  // Default maximum age of a loaded playlist when none is given: 1 day (in milliseconds)
  static final int defaultMaxAgeMilliSecs = 24 * 60 * 60 * 1000;

  // Loading tasks
  private static final String actionPrefix = "com.altenor.zft.Audio546025.PlaylistManager.";

  // Extras use their own prefix
  private static final String extraPrefix = "com.altenor.zft.PlaylistManager.";

  private static final String extraFilename = extraPrefix + "extra.FILENAME";

  static final String actionLoad = actionPrefix + "action.LOAD";

  private static final String extraMaxAgeMilliSecs = extraPrefix + "extra.MAX_AGE_MILLISECS";

  private static final String broadcastLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";

  private static final String broadcastNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

  // Expanding tasks
  static final String actionExpand = actionPrefix + "action.EXPAND";

  private static final String extraFilesResId = extraPrefix + "extra.FILES_RES_ID";

  private static final String extraTitlesResId = extraPrefix + "extra.TITLES_RES_ID";

  private static final String extraDescriptionsResId = extraPrefix + "extra.DESCRIPTIONS_RES_ID";

  private static final String extraTrackTypesResId = extraPrefix + "extra.TRACK_TYPES_RES_ID";

  private static final String extraSaveAfterExpanding =
      extraPrefix + "extra.SAVE_AFTER_EXPANDING";

  private static final String broadcastExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

  // Saving tasks
  static final String actionSave = actionPrefix + "action.SAVE";

  private static final String broadcastSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";

  // Cancelling tasks
  static final String actionCancel = actionPrefix + "action.CANCEL";

  private static final String broadcastError = actionPrefix + "broadcast.ERROR";

  private static final String extraStatus = extraPrefix + "extra.STATUS";

  private static final String extraPlaylistId = extraPrefix + "extra.PLAYLIST_ID";

  // Current in-memory playlist
  private static Playlist currentPlaylist;

  private static final String selfDebug = "Audio546025_PlaylistManager";
  // Local broadcast manager
  private LocalBroadcastManager localBroadcastManager;

  // The status of this service (whether it's loading, saving, etc.)
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // So we can stop early
  private volatile boolean cancelled;

  private volatile Playlist.Loader loader;

  private volatile Playlist.Expander expander;

  /**
   * Returns an Intent with an action of PlaylistManager.actionLoad that can be used with a
   * context's startService method to load a playlist. You can then listen for the loaded or not
   * loaded broadcast.
   *
   * @param context the context that will be sending this intent
   * @param filename the name of the file to load the playlist from
   * @return an Intent that can be used with a context's startService method
  */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(actionLoad, null, context, Audio546025_PlaylistManager.class);
    intent.putExtra(extraFilename, filename);
    // 0 turns the age check in loadPlaylist off. The one-day default applies only when this extra
    // is absent.
    intent.putExtra(extraMaxAgeMilliSecs, 0l);
    return intent;
  }

  /**
   * Attempts to load a playlist with the given filename and, if a max age in milliseconds
   * has been passed, returns null if the playlist in the file is older than that amount of time
   * @param filename the name of a file in this PlaylistManager's context to load a playlist from
   * @param maxAgeMilliSecs the maximum time allowed between now and a saved playlist's timestamp
   *                        before it's considered "stale" and not loaded from the file
   * @return the loaded playlist or null if one isn't loaded
  */
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    Playlist loadedPlaylist = null;
    loader = new Playlist.Loader();
    if (loader != null) {
      PlaylistStatus status;
      try {
        // Taken before loading, so the age is measured from when loading started.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled or failed load returns null without changing the status.
        if (!loader.isCancelled() && loader.state != Playlist.Loader.State.FAILED) {
          long age = now - loader.timestamp;
          // A timestamp in the future (negative age) also counts as stale. Example: a limit of
          // 86,400,000 and a save two days old give STALE and null.
          if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          loadedPlaylist = new Playlist(loader, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent makes this the current playlist and
          // broadcasts.
          AudioService.onPlaylistLoaded(loadedPlaylist);
        }
        return loadedPlaylist;
      }
      catch (final FileNotFoundException e) {
        status = PlaylistStatus.NOT_FOUND;
      }
      catch (final IOException e) {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
      }
      // This line is reached only through a catch, and each catch assigns status.
      setStatus(status);
    }
    return loadedPlaylist;
  }

  /**
   * The status is kept in the field and in the preferences file named after actionPrefix without
   * its trailing dot. commit writes synchronously, so getStatus sees the value at once.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    // Persist the status so it can be read through getStatus
    final SharedPreferences sp = getSharedPreferences(actionPrefix.substring(0,
        actionPrefix.length() - 1), MODE_PRIVATE);
    if (sp != null) {
      final SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status name so receivers can tell which step failed, so setStatus must be
   * called first. Filename and id are added only when they are non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(broadcastError);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(extraStatus, status.name());
    if (filename != null) {
      intent.putExtra(extraFilename, filename);
    }
    if (playlistId != null) {
      intent.putExtra(extraPlaylistId, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Saves the given playlist to the given file and broadcasts the result.
   * @param playlist the playlist to save
   * @param filename the name of the file at which to save the playlist
  */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The save loader replaces the field, so cancel and onDestroy act on it. onDestroy leaves it
      // alone while the status is SAVING.
      loader = new Playlist.Loader(playlist);
      if (loader == null) {
        return;
      }
      try {
        DataOutputStream dos = null;
        try {
          loader.state = Playlist.Loader.State.RUNNING;
          dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
              Context.MODE_PRIVATE)));
          loader.write(dos);
          loader.state = Playlist.Loader.State.FINISHED;
        }
        catch (final IOException e) {
          loader.state = Playlist.Loader.State.FAILED;
          throw e;
        }
        finally {
          // The stream is closed on success and failure alike. An IOException from flush or close
          // also ends in ERROR_SAVING.
          if (dos != null) {
            try {
              dos.flush();
            }
            finally {
              dos.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        final Intent intent = new Intent();
        intent.setAction(broadcastSaved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraFilename, filename);
        localBroadcastManager.sendBroadcast(intent);
        // Returning here skips the error path below.
        return;
      }
      catch (final IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  static PlaylistStatus getStatus(final ContextWrapper context) {
    final SharedPreferences sp = context.getSharedPreferences(
        actionPrefix.substring(0, actionPrefix.length() - 1), MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      // The stored value is always written by setStatus from status.name().
      return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    else {
      return PlaylistStatus.UNKNOWN;
    }
  }

  public Audio546025_PlaylistManager() {
    // The name is used for the IntentService worker thread.
    super(selfDebug);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the single worker thread, one intent at a time. A cancel intent therefore takes effect
   * in onStartCommand, which runs on the main thread while this thread is busy.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (actionLoad.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(extraFilename);
        final long maxAgeMilliSecs = intent.getLongExtra(extraMaxAgeMilliSecs, defaultMaxAgeMilliSecs);
        Playlist playlist = null;
        if (filename != null && !"".equals(filename)) {
          // Load the playlist
          playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // Cancellation is checked after loading, so a cancel that arrives mid-load wins over any
          // result.
          if (cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A stale, missing or unreadable file ends in a NOT_LOADED broadcast carrying STALE,
        // NOT_FOUND or ERROR_LOADING.
        if (playlist != null) {
          if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(broadcastLoaded);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before broadcasting, so receivers calling
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(extraFilename, filename);
            broadcast.putExtra(extraPlaylistId, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
          }
        }
        else {
          final Intent broadcast = new Intent();
          broadcast.setAction(broadcastNotLoaded);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(extraStatus, status.name());
          broadcast.putExtra(extraFilename, filename);
          localBroadcastManager.sendBroadcast(broadcast);
          return;
        }
      }
      else if (actionExpand.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the in-memory current playlist. Without one it ends in
        // ERROR_EXPANDING with no id.
        final Playlist playlistToExpand = getCurrentPlaylist();
        if (playlistToExpand != null) {
          final String playlistId = playlistToExpand.id;
          // Callers must supply all four string-array ids; the extras default to 0.
          final int filesResId = intent.getIntExtra(extraFilesResId, 0);
          final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
          final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
          final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
          final String filename = intent.getStringExtra(extraFilename);
          // Saves only when the flag is set and the filename is not empty. A null filename with
          // the flag set reaches savePlaylist and ends in ERROR_SAVING.
          final boolean save = ("".equals(filename)
                            ? false : intent.getBooleanExtra(extraSaveAfterExpanding, false));
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          }
          else if (playlistToExpand != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // Create an expander and build the expanded playlist from the resource arrays
              expander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                // The volatile field is read once into a local for setup and expansion.
                final Playlist.Expander currentExpander = expander;
                // The expander is seeded with the current playlist's entries, descriptions, titles
                // and track types before expand runs.
                currentExpander.entries = playlistToExpand.entries;
                currentExpander.descriptions = playlistToExpand.descriptions;
                currentExpander.titles = playlistToExpand.titles;
                currentExpander.trackTypes = playlistToExpand.trackTypes;
                expandedPlaylist = currentExpander.expand(files, titles, descriptions,
                    trackTypeNames).build();
              }
            }
          }
          // Did the user press cancel while expanding? If so, our work is done.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(broadcastExpanded);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is set before broadcasting, as for a load.
              setCurrentPlaylist(expandedPlaylist);
              broadcast.putExtra(extraPlaylistId, expandedPlaylist.id);
              localBroadcastManager.sendBroadcast(broadcast);
            }
            // Save the playlist to the filename that was passed in
            if (save) {
              // Saving comes after the expanded broadcast. A failed save sends its own error and
              // leaves the expanded playlist current.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
      }
      else if (actionSave.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(extraFilename);
        // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist.
        savePlaylist(playlist, filename);
      }
      else if (actionCancel.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Flags the running loader and expander so the busy worker can stop. super still queues the
      // intent, and onHandleIntent ignores it.
      if (actionCancel.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A loader still pending or running is cancelled, except during a save, so a save in progress
    // is never marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.state == Playlist.Loader.State.PENDING
            || loader.state == Playlist.Loader.State.RUNNING)) {
      loader.state = Playlist.Loader.State.CANCELLED;
    }
    if (expander != null &&
        (expander.state == Playlist.Expander.State.PENDING
            || expander.state == Playlist.Expander.State.RUNNING)) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Returns true if the stored status says a playlist is currently being expanded, false if not
   * @param context the context through which to load the SharedPreferences holding the status
   *                string at the key "STATUS"
   * @return true if a playlist is currently being expanded, false if not
  */
  static boolean isExpanding(final ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if the stored status says a playlist is currently being loaded or expanded,
   * false if not
   * @param context the context through which to load the SharedPreferences holding the status
   *                string at the key "STATUS"
   * @return true if a playlist is currently being loaded or expanded, false if not
  */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if the stored status says a playlist is currently being saved or expanded,
   * false if not
   * @param context the context through which to load the SharedPreferences holding the status
   *                string at the key "STATUS"
   * @return true if a playlist is currently being saved or expanded, false if not
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public static String getActionPrefix() {
    return actionPrefix;
  }

}
