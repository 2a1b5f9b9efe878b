/*
 * Keeps the current audio cache map, which tracks downloaded audio by URL, and runs its downloads,
 * saves and loads. It does this by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater services and handling their local broadcasts in four inner receivers,
 * which onCreate registers and onDestroy unregisters. A static registry lets those services look
 * up a map by filename. Instance fields record the current, saving and loading filenames, the set
 * of pending download URLs and a count of downloads that hold the foreground state. Results reach
 * clients as local broadcasts and through a StatusListener. A save is due whenever the last change
 * time is later than the last confirmed save.
 */
package com.altenor.zft;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// service managing the audio download cache and keeping cache maps between activities.
public class AudioCacheService
    extends Service implements AudioCacheHolder {

    // registry of cache maps by filename
    private static Map<String, AudioCacheMap> cacheRegistry;

    // registers a cache map
    public static void registerMap(String fileName, AudioCacheMap map) {
        // A null or empty filename is ignored. The registry is created on the first registration
        // and is static, so every instance of this service and the other services in the process
        // share it.
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                // create thread-safe registry
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                // register only if NULL is not provided
                if (map != null) {
                    // A second map registered under the same name replaces the first one.
                    cacheRegistry.put(fileName, map);
                }
                else {
                    // Passing a null map unregisters the name.
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /** Retrieves a previously registered cache map.
    *
     *  @param  filename    filename identifying the cache.
     *
     * @return AudioCacheMap object, if located; NULL if not found.
    * */
    public static AudioCacheMap findMap(String filename) {
        // Gives null for a null or empty name, before any map has been registered, or when the
        // name is unknown.
        AudioCacheMap thisMap = null;
        if (filename != null && filename.length() > 0 &&
            cacheRegistry != null) {
            thisMap = cacheRegistry.get(filename);
        }
        return thisMap;
    }

    /**
     * Retrieves flag indicating if the specified file was already established to be not found.
     *
     * @param   context     Android context instance.
     * @param   filename    Filename (no path) of file.
     *
     * @return
     * TRUE if file was already established as non-existent; FALSE if file not yet verified as non-existent.
     */
    static boolean isNotFound(final Context context, final String filename) {
        boolean result = false;
        // The filename must not be null, because its length is read before any check. An empty
        // name gives false without reading preferences.
        if (filename.length() > 0) {
            // The preferences file and key prefix are shared with markNotFound.
            final SharedPreferences sp = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                // Gives false for any file that markNotFound has never recorded.
                result = sp.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Records the specified file as not found.
     *
     * @param   context     Android context instance.
     * @param   filename    Filename (no path) of file.
     */
    private static void markNotFound(final Context context, final String filename) {
        // A null or empty name records nothing. The key is built as "notfound_" plus the name,
        // exactly as isNotFound reads it.
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sp = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                final SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so a later isNotFound call in the same process already sees
                    // true.
                    editor.apply();
                }
            }
        }
    }

    // client listener for status changes
    private AudioCacheHolder.StatusListener listener;

    // receives callbacks from cacheMap objects
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        // Attached to each map that this service creates or adopts as current. A successful delete
        // becomes a DELETED broadcast carrying the key and path. A failed one becomes an ERROR
        // broadcast whose message names the path.
        @Override
        public void deleteComplete(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts out with the delete listener only. onCreate adds the status listener. selectFile and
     * the merge-and-delete load path replace the map, and onDestroy sets it to null, which every
     * accessor below checks for.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Stays empty until selectFile runs. It is used as the default name for SAVE_CACHE and
     * LOAD_CACHE. It also goes on every download as AUDIO_CACHE_FILENAME, so the downloader
     * receiver can tell whether a result belongs to the map that is current now.
     */
    String currentFileName = "";

    /**
     * URLs whose downloads were started here or reported as downloading. The set is reset to null
     * whenever its last entry is removed, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;

    /**
     * Downloads currently holding the foreground notification. download() increments it before
     * startForeground, and each terminal broadcast decrements it. Example: two downloads make it
     * 2. The first DOWNLOADED leaves 1, so the service stays in the foreground. The second makes
     * it 0, which triggers saveIfChanged and stopForeground. It is clamped so it never goes below
     * 0.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so each progress update changes the same notification instead of
     * creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    //region MESSAGING
    // local broadcast manager
    LocalBroadcastManager localBroadcastManager;

    // receives broadcasts from AudioCacheSaver
    private AudioCacheSaverReceiver saverReceiver;

    // receives broadcasts from AudioCacheLoader
    private AudioCacheLoaderReceiver loaderReceiver;

    // receives broadcasts from AudioCacheUpdater
    private AudioCacheUpdaterReceiver updaterReceiver;

    // receives broadcasts from FileDownloader service
    private FileDownloaderReceiver downloaderReceiver;

    // receives status changes from the current audio cache
    private AudioCacheHolder.StatusListener serviceListener = new AudioCacheHolder.StatusListener() {
        // Every status change in the current map passes through here. Setting lastChangeTime makes
        // hasPendingChanges true, so the next saveIfChanged writes the map. The change is then
        // sent as a STATUS_CHANGE broadcast, with the status name and the key, and passed on to
        // the client listener if one is set.
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            // notify a local receiver
            Intent intent = new Intent();
            intent.setAction("com.altenor.zft.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.altenor.zft.extra.STATUS", status.name());
            intent.putExtra("com.altenor.zft.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // notify the active client
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    //endregion

    //region SAVE CACHE
    // requests saving the current cache map under the given filename
    final void requestSave(final String filename) {
        // Always saves the current map, even under a name other than currentFileName, and
        // registers it under that name so the saver can find it.
        startSaving(filename, cacheMap);
    }

    // used to update cache item progress
    public void setProgress(final String filename, final int downloadProgress) {
        // Does nothing once onDestroy has cleared the map. The same holds for setStatus.
        if (cacheMap != null) {
            cacheMap.setProgress(filename, downloadProgress);
        }
    }

    // used to update cache item status
    public final void setStatus(final String key, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    // track changes to determine whether caches need to be saved to disk
    private long lastChangeTime, lastSaveTime;

    // check the lastChangeTime and lastSaveTime and call startSaving() if there are changes to save.
    private void saveIfChanged() {
        // Saves under currentFileName. While that name is still empty, startSaving does nothing
        // and the changes stay pending.
        if (hasPendingChanges()) {
            startSaving(this.currentFileName, cacheMap);
        }
    }

    // TRUE if there were changes since the last save
    private boolean hasPendingChanges() {
        // Example: a change at t=1600 after a confirmed save that started at t=1500 gives
        // 1600 > 1500, so a save is due. Both times start at 0, so a fresh service has nothing
        // pending.
        return lastChangeTime > lastSaveTime;
    }

    // file currently being saved to disk
    private String savingFileName;

    // when the current save started; changes after it are not in the saved file
    private long savingStartTime;

    // initiates saving a cache map to disk
    private void startSaving(String filename, AudioCacheMap map) {
        // Needs a non-empty name and a map. A request for the file already being saved is dropped.
        // A request for another file takes over savingFileName, so only the latest save's result
        // is acted on. Example: while A is being saved, a request to save B sets savingFileName to
        // B, and a later SAVED for A is then ignored.
        if (filename != null && filename.length() > 0 &&
            map != null) {
            if (!filename.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                // register and pass a key used for lookup of the cache map
                registerMap(filename, map);
                saverIntent.putExtra("com.altenor.zft.extra.FILENAME", filename);

                // indicate we are now saving
                savingFileName = filename;
                // Taken before the saver starts. A confirmed save sets lastSaveTime to this value,
                // so any change made while the save runs stays pending. Example: the save starts
                // at 1000, a change comes at 1200 and SAVED arrives at 1500. lastSaveTime becomes
                // 1000, and 1200 > 1000 keeps a save due.
                savingStartTime = System.currentTimeMillis();

                // start the saver as a foreground service
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    // receives broadcasts from the AudioCacheSaver
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Acts only on results for the file in savingFileName. Each outcome (saved, cancelled
            // or error) clears savingFileName and then starts any load that was held in
            // pendingLoadFileName.
            String action = intent.getAction();
            if ("com.altenor.zft.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.altenor.zft.extra.FILENAME");
                // A result for a save that a newer request has replaced fails this check and is
                // dropped.
                if (filename != null && filename.equals(savingFileName)) {
                    // the save holds the changes made before it started
                    lastSaveTime = savingStartTime;

                    // notify a local receiver
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.altenor.zft.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.altenor.zft.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(resultIntent);

                    // no longer actively saving
                    savingFileName = "";
                    // The held load starts only here, after the save has finished.
                    if (pendingLoadFileName != null &&
                        pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.altenor.zft.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.altenor.zft.extra.FILENAME");
                // lastSaveTime is not updated, so the changes stay pending and the next
                // saveIfChanged tries again.
                if (filename != null && filename.equals(savingFileName)) {
                    // notify client
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // pending load
                    if (pendingLoadFileName != null &&
                        pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.altenor.zft.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.altenor.zft.extra.FILENAME");
                // Like a cancel, this leaves the changes pending. The client receives the generic
                // ERROR broadcast, which has an empty FILE extra.
                if (filename != null && filename.equals(savingFileName)) {
                    // notify client
                    broadcastError();
                    savingFileName = "";

                    // pending load
                    if (pendingLoadFileName != null &&
                        pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    //endregion

    //region LOAD CACHE
    // the specific file being loaded from disk
    private String loadingFileName;

    // filename of pending load request
    private String pendingLoadFileName = "";

    // starts loading a cache file from a disk
    final void loadFile(final String filename) {
        // A null or empty name is ignored, and so is a repeat request for the name already
        // loading. A different name takes over loadingFileName. The loader is started with plain
        // startService, not as a foreground service.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                // build intent
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.altenor.zft.extra.FILENAME", filename);

                // indicate we are now loading
                loadingFileName = filename;

                // start loading the file
                startService(loadIntent);

                // no pending file name
                if (filename.equals(pendingLoadFileName)) {
                    // If the name was held as a pending load, that entry is used up now.
                    pendingLoadFileName = "";
                }
            }
        }
    }

    // receives broadcasts from the AudioCacheLoader
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // LOADED is handled in two ways. With MERGE_AND_DELETE, the loaded file is folded into
            // the current cache and then removed. Without it, the result is applied only if it is
            // for currentFileName. CANCELLED, FILE_NOT_FOUND and ERROR are reported only for the
            // load named in loadingFileName.
            String action = intent.getAction();
            if ("com.altenor.zft.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.altenor.zft.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // merge and delete?
                    boolean mergeAndDelete = intent.getBooleanExtra("com.altenor.zft.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merging the current file into itself is skipped.
                        if (!filename.equals(currentFileName)) {
                            // find map object
                            AudioCacheMap newMap = findMap(filename);

                            // merge and delete
                            if (newMap != null) {
                                // The loaded map is taken from the registry and given this
                                // service's listeners before it becomes current, so its later
                                // deletes and status changes reach this service.
                                newMap.deleteListener = mapListener;
                                newMap.listener = serviceListener;
                                // merge is called on the loaded map, with the current map as its
                                // argument. The loaded map then becomes current.
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.merge(cacheMap);
                                }
                                cacheMap = newMap;
                                // The merged map takes the registry entry for the current name, so
                                // later saves and lookups under that name find it. An empty
                                // currentFileName is ignored by registerMap.
                                registerMap(currentFileName, cacheMap);

                                // delete the just-loaded file
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                // The result of the background delete is ignored. A file that does
                                // not exist is only marked as not found.
                                if (file.exists()) {
                                    // delete the file in the background
                                    FileDeleteTask deleter = new FileDeleteTask(
                                        new FileDeleteTask.Callback() {
                                            @Override
                                            public void onComplete(boolean success) {
                                            }
                                        }
                                    );
                                    deleter.execute(new String[]{path});
                                }

                                // mark the merged file as gone
                                markNotFound(AudioCacheService.this, filename);

                                // Drops the registry entry for the merged file, so findMap will
                                // not hand back its map under that name.
                                if (filename != null && filename.length() > 0 &&
                                    cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }

                                // notify client
                                lastChangeTime = System.currentTimeMillis();
                                // lastChangeTime was set just before this, so the merged map
                                // counts as changed and is saved under the current name at the
                                // next saveIfChanged.
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A load result for any other name is not acted on here. selectFile(...,
                        // true) picks up the registered map for this name and merges the in-memory
                        // map into it when they are different objects.
                        if (filename.equals(currentFileName)) {
                            // update the current map
                            selectFile(filename, true);

                            // no pending file name
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }

                            // notify client
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // no longer loading any file
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.altenor.zft.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load that is in progress can be cancelled from the client's point of
                // view.
                String filename = intent.getStringExtra("com.altenor.zft.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // notify client
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.altenor.zft.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // With MERGE_AND_DELETE, a missing file is just recorded through markNotFound, so
                // isNotFound reports it later and the client gets no error. Without the flag, the
                // current load fails with the generic ERROR broadcast.
                String filename = intent.getStringExtra("com.altenor.zft.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.altenor.zft.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // remember the missing file
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        // notify client
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.altenor.zft.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.altenor.zft.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.altenor.zft.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are not reported, and loadingFileName keeps
                // its value in that case.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        // notify client
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    //endregion

    //region SET CURRENT ITEM
    // set a new cache map as current.
    final void selectFile(final String fileName, boolean merge) {
        // look for an already registered map
        AudioCacheMap newMap = findMap(fileName);
        // When no map is registered for the name, an empty map becomes current at once, is
        // registered and starts loading. The previous map is dropped without a merge. The name is
        // stored in currentFileName at the end, so the later LOADED for it matches and calls back
        // here with merge set to true. A null or empty name gets an unregistered map and no load.
        if (newMap == null) {
            // create and load the new map
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.listener = serviceListener;
            registerMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else {
            // restore listeners
            newMap.deleteListener = mapListener;
            newMap.listener = serviceListener;

            // merge in unsaved changes?
            if (merge && cacheMap != null && newMap != cacheMap) {
                // Merges only when asked to and only into a different object, so an adopted map
                // never merges with itself.
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }

        // record the filename
        currentFileName = fileName;
    }
    //endregion

    //region DOWNLOAD ITEM
    private NotificationCompat.Builder getNotificationBuilder() {
        // Uses channel id "audio_cache", which onCreate creates on Android O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    @Override
    public boolean download(final String url) {
        // Same as the full overload with no overwrite, no autoplay and no start position.
        return download(url, false, false, null);
    }

    public boolean download(final String url, boolean overwrite, boolean autoplay, PendingIntent startFromPosition) {
        // Gives false only when there is no map, the URL is null or empty, or the device is
        // offline. An already pending URL does nothing and gives true. A file that is already
        // cached gives true and sends ALREADY_IN_CACHE.
        boolean result = true;

        // check existing status
        if (!isPending(url)) {
            // create and post a notification for the download
            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The count goes up and the foreground state is taken before any check. The block at
            // the end gives both back if nothing ended up pending.
            ++activeDownloads;
            startForeground(R.id.audio_download_notification, notification);

            // if we do not yet have cache map, can't proceed
            if (cacheMap != null &&
                    url != null && url.length() > 0) {
                // Downloads when overwrite is set, when the URL is not cached, or when the cached
                // file is gone from disk. Example: isCached is true but the file was deleted, so
                // exists() is false and the download runs again.
                if ((overwrite || !cacheMap.isCached(url)) || !new File(cacheMap.getPath(url)).exists()) {
                    // check connectivity before downloading
                    if (ConnectivityUtils.isOnline(this)) {
                        // mark as queued
                        if (cacheMap != null) {
                            cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                        }

                        // create the directory for file cache, if it doesn't exist
                        new File(cacheMap.getDirectory()).mkdirs();

                        // generate and record the file key for the url
                        String fileKey = cacheMap.generateFileKey(url);
                        // The path is read only after the key has been stored for the URL.
                        cacheMap.setFileKey(url, fileKey);

                        // create the destination path.
                        String toFile = cacheMap.getPath(url);

                        // prepare the downloader intent
                        Intent downloaderIntent = new Intent(this, FileDownloader.class);
                        downloaderIntent.putExtra("com.altenor.zft.extra.FROM_URI", url);
                        downloaderIntent.putExtra("com.altenor.zft.extra.TO_PATH", toFile);
                        downloaderIntent.putExtra("com.altenor.zft.extra.ACCEPT_HEADER", "audio/*");
                        downloaderIntent.putExtra("com.altenor.zft.extra.AUTOPLAY", autoplay);
                        // Tags the download with the map that is current now. The receiver later
                        // compares this tag with currentFileName to choose between local handling
                        // and the updater.
                        downloaderIntent.putExtra("com.altenor.zft.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        downloaderIntent.putExtra("com.altenor.zft.extra.TIMESTAMP", System.currentTimeMillis());
                        if (startFromPosition != null) {
                            downloaderIntent.putExtra("com.altenor.zft.extra.AUTOPLAY_INTENT", startFromPosition);
                        }
                        downloaderIntent.putExtra("com.altenor.zft.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        // The downloader is given text/html as a type it should not accept. Once
                        // the service starts, the URL goes into pendingDownloads, which keeps the
                        // foreground state held in the block at the end.
                        unacceptableMimeTypes.add("text/html");
                        downloaderIntent.putStringArrayListExtra("com.altenor.zft.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        // start async file download, passing additional arguments through extras
                        startService(downloaderIntent);

                        // add to pending download list
                        addPendingDownload(url);
                    } else {
                        result = false;
                    }
                } else {
                    // mark as ready
                    if (cacheMap != null) {
                        // The file is already present, so only the status and a broadcast are
                        // needed. The URL never becomes pending, so the foreground count taken
                        // above is released below.
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }

                    // notify a local receiver
                    Intent intent = new Intent();
                    intent.setAction("com.altenor.zft.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.altenor.zft.extra.FROM_URI", url);
                    intent.putExtra("com.altenor.zft.extra.TO_PATH", cacheMap.getPath(url));
                    localBroadcastManager.sendBroadcast(intent);
                }
            } else {
                result = false;
            }

            // A download that did not start gives up the foreground state taken for it; a refused
            // one is reported.
            if (!isPending(url)) {
                if (!result) {
                    broadcastErrorMessage(url, getString(R.string.unable_to_download, url));
                }
                // Example: with no other downloads the count goes 0, then 1, then back to 0, and
                // the foreground state ends. With one download already running it goes 1, 2, 1,
                // and the service stays in the foreground.
                if (--activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }

        return result;
    }

    private void addPendingDownload(final String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // An ArraySet holds each URL once, so adding it from both download() and the DOWNLOADING
        // broadcast leaves one entry.
        pendingDownloads.add(url);
    }
    //endregion

    //region DELETE ITEM
    @Override
    public boolean delete(final String filename) {
        // Gives true when the device is online and the current map has the item cached, even if
        // the path is empty or the delete finishes later. Offline, not cached, or a null or empty
        // name gives false.
        boolean result = false;

        // process delete request
        if (cacheMap != null && filename != null && filename.length() > 0) {
            // check connectivity
            if (ConnectivityUtils.isOnline(this)) {
                if (cacheMap.isCached(filename)) {
                    final String path = cacheMap.getPath(filename);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        // An existing file is deleted in the background and the outcome is
                        // broadcast. A missing file is marked uncached at once, with no broadcast.
                        if (file.exists()) {
                            // delete the file in the background
                            FileDeleteTask deleter = new FileDeleteTask(
                                new FileDeleteTask.Callback() {
                                    // The callback reads the cacheMap field when it runs, so it
                                    // updates whichever map is current at that time, if any.
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (success) {
                                            // purge the file and status, on success
                                            if (cacheMap != null) {
                                                cacheMap.setCached(filename, false);
                                                cacheMap.setStatus(filename, CacheItem.Status.READY);
                                            }

                                            // notify client
                                            broadcastDeleted(filename, path);
                                        } else {
                                            // notify client
                                            broadcastErrorMessage(filename,
                                                getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                            );
                            deleter.execute(new String[] { path });
                        } else {
                            // remove the download item's properties
                            cacheMap.setCached(filename, false);

                            // set status to "uncached"
                            cacheMap.setStatus(filename, CacheItem.Status.READY);
                        }
                    }

                    // return true; the file may still be deleted asynchronously
                    result = true;
                }
            }
        }
        return result;
    }
    //endregion

    //region AudioCacheHolder implementation

    @Override
    public CacheItem getItem(final String filename) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(filename);
        } else {
            // Once the map is gone, after onDestroy, callers get CacheItem.empty() and never null.
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public boolean hasItem(final String filename) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(filename);
        }
        return result;
    }

    @Override
    public boolean isCached(final String filename) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(filename);
        }
        return result;
    }

    @Override
    public void setCached(String key, boolean isLoaded) {
        if (cacheMap != null) {
            cacheMap.setCached(key, isLoaded);
        }
    }

    @Override
    public String getPath(final String filename) {
        // Gives an empty string when there is no map.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(filename);
        }
        return result;
    }

    // the path of a file of the given name in the cache folder
    String getFilePath(final String fileName) {
        // Uses the static cache directory, so the result does not depend on which map is current.
        // Example: "a.mp3" becomes that directory plus "/a.mp3".
        return new File(AudioCacheMap.getDirectory(), fileName).getPath();
    }
    //endregion

    //region FileDownloader BROADCAST RECEIVER
    // receives broadcasts from the FileDownloader
    public class FileDownloaderReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A downloader event is handled locally when it is tagged with the current file or the
            // current map contains its URL. Example: a download starts under "list1", and then
            // "list2" is selected. Its DOWNLOADED arrives with isCurrentMap false and updates
            // list2 only if list2's map has the URL, but it is still passed to the updater for
            // list1.
            String action = intent.getAction();
            String filterFileName = intent.getStringExtra("com.altenor.zft.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentMap = (filterFileName != null && filterFileName.equals(currentFileName));

            // DOWNLOADING?
            if ("com.altenor.zft.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileKey = intent.getStringExtra("com.altenor.zft.extra.FROM_URI");
                // A DOWNLOADING event also adds the URL to pendingDownloads, so its later terminal
                // event releases the foreground count.
                if (fileKey != null && fileKey.length() > 0) {
                    // process only if active in cache
                    if (isCurrentMap || cacheMap.contains(fileKey)) {
                        String filePath = intent.getStringExtra("com.altenor.zft.extra.TO_PATH");

                        // report progress
                        cacheMap.setStatus(fileKey, CacheItem.Status.DOWNLOADING);

                        // add to pending list
                        addPendingDownload(fileKey);

                        // notify a local receiver
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.altenor.zft.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.altenor.zft.extra.FROM_URI", fileKey);
                        localIntent.putExtra("com.altenor.zft.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            // PROGRESS?
            if ("com.altenor.zft.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // report progress
                String fileKey = intent.getStringExtra("com.altenor.zft.extra.FROM_URI");

                // process only if active in cache
                if (fileKey != null && fileKey.length() > 0) {
                    if (isCurrentMap || cacheMap.contains(fileKey)) {
                        long progressBytes = intent.getLongExtra("com.altenor.zft.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.altenor.zft.extra.TOTAL_BYTES", 0);
                        String toFile = intent.getStringExtra("com.altenor.zft.extra.TO_PATH");
                        String fileName = "";
                        if (toFile != null) {
                            // Takes the name after the last '/', or after the last '\' when there
                            // is no '/'. Example: "/data/cache/abc.mp3" gives "abc.mp3", and a
                            // path with no separator is used whole.
                            int separatorAt = toFile.lastIndexOf('/');
                            if (separatorAt < 0) {
                                separatorAt = toFile.lastIndexOf('\\');
                            }
                            if (separatorAt >= 0) {
                                fileName = toFile.substring(separatorAt + 1);
                            } else {
                                fileName = toFile;
                            }
                        }

                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Notifying with the same id as startForeground replaces the foreground
                        // notification's text and progress in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // DOWNLOADED?
            if ("com.altenor.zft.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileKey = intent.getStringExtra("com.altenor.zft.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0) {
                    // process only if active map
                    if (isCurrentMap || cacheMap.contains(fileKey)) {
                        String filePath = intent.getStringExtra("com.altenor.zft.extra.TO_PATH");

                        // mark as downloaded
                        cacheMap.setCached(fileKey, true);
                        // The item is marked cached before any autoplay intent fires, so whatever
                        // it starts finds the file recorded.
                        cacheMap.setStatus(fileKey, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.altenor.zft.extra.AUTOPLAY", false);
                        // The autoplay intent travels through the downloader's extras. A cancelled
                        // PendingIntent is ignored.
                        if (autoPlay) {
                            PendingIntent startFromPosition = intent.getParcelableExtra("com.altenor.zft.extra.AUTOPLAY_INTENT");
                            if (startFromPosition != null) {
                                try {
                                    startFromPosition.send();
                                } catch (PendingIntent.CanceledException cnex) {
                                    // fail silently
                                }
                            }
                        }

                        // remove from pending download list
                        boolean decreaseActive = false;
                        // Decided before the URL is removed, because removing it first would make
                        // isPending false. Downloads for the current map always give back a count.
                        // Others give one back only if this service was tracking them.
                        if (isCurrentMap || isPending(fileKey)) {
                            decreaseActive = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // notify a local receiver
                        broadcastDownloaded(fileKey, filePath);

                        // When the last download ends, pending changes are saved before the
                        // foreground state ends.
                        if (decreaseActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // let an updater batch the update, if not the currently selected file
                    if (!isCurrentMap) {
                        // Runs whether or not the local branch above handled the event. The
                        // updater gets every original extra plus the cache filename, key and path,
                        // and it only starts when all three are non-empty. If the local branch
                        // already removed the URL from pending, the updater's later SAVED only
                        // rebroadcasts DOWNLOADED and does not give back the count a second time.
                        String filePath = intent.getStringExtra("com.altenor.zft.extra.TO_PATH");
                        if (filterFileName != null && !filterFileName.isEmpty()
                            && fileKey != null && !fileKey.isEmpty()
                            && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.altenor.zft.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.altenor.zft.extra.AUDIO_CACHE_FILENAME", filterFileName);
                            updaterIntent.putExtra("com.altenor.zft.extra.KEY", fileKey);
                            updaterIntent.putExtra("com.altenor.zft.extra.PATH", filePath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // CANCELLED?
            else if ("com.altenor.zft.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Marks the item cancelled and releases the pending entry and the foreground count
                // like DOWNLOADED, but nothing goes to the updater or to clients.
                String fileKey = intent.getStringExtra("com.altenor.zft.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0 &&
                    (isCurrentMap || cacheMap.contains(fileKey))) {
                    // report progress
                    cacheMap.setStatus(fileKey, CacheItem.Status.CANCELLED);

                    // remove from pending download list
                    boolean decreaseActive = false;
                    if (isCurrentMap || isPending(fileKey)) {
                        decreaseActive = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // release the foreground state once no downloads remain
                    if (decreaseActive) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // ERROR?
            else if ("com.altenor.zft.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileKey = intent.getStringExtra("com.altenor.zft.extra.FROM_URI");
                if (fileKey != null && fileKey.length() > 0 &&
                    (isCurrentMap || cacheMap.contains(fileKey))) {
                    // report progress
                    cacheMap.setStatus(fileKey, CacheItem.Status.ERROR);

                    // pass alternate error on to ui, if supplied
                    String errorMessage = intent.getStringExtra("com.altenor.zft.extra.ERROR_MESSAGE");
                    // A message from the downloader goes out in the FILE extra of the ERROR
                    // broadcast. Without one, the generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // notify a local receiver
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.altenor.zft.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.altenor.zft.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                    else {
                        // none to pass
                        broadcastError();
                    }

                    // remove from pending download list
                    boolean decreaseActive = false;
                    if (isCurrentMap || isPending(fileKey)) {
                        decreaseActive = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (decreaseActive) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region AudioCacheUpdater BROADCAST RECEIVER
    // receives broadcasts from the AudioCacheUpdater
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results from the updater, which writes downloads into caches that are not
            // current. Each result gives back the foreground count only if the key is still
            // pending here, so a download that DOWNLOADED already counted off is never counted
            // twice.
            String action = intent.getAction();
            if ("com.altenor.zft.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileKey = intent.getStringExtra("com.altenor.zft.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {
                    String filePath = intent.getStringExtra("com.altenor.zft.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.altenor.zft.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent startFromPosition = intent.getParcelableExtra("com.altenor.zft.extra.AUTOPLAY_INTENT");
                        if (startFromPosition != null) {
                            try {
                                startFromPosition.send();
                            } catch (PendingIntent.CanceledException cnex) {
                                // fail silently
                            }
                        }
                    }

                    // remove from pending download list
                    boolean decreaseActive = false;
                    // Only a pending key is removed and counted down. DOWNLOADED is broadcast in
                    // both branches.
                    if (isPending(fileKey)) {
                        decreaseActive = true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // notify a local receiver
                        broadcastDownloaded(fileKey, filePath);

                        if (decreaseActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    else {
                        // notify a local receiver
                        broadcastDownloaded(fileKey, filePath);
                    }
                }
            }
            else if ("com.altenor.zft.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error from the updater only clears the bookkeeping for a pending
                // key. Clients receive no broadcast.
                String fileKey = intent.getStringExtra("com.altenor.zft.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {
                    // remove from pending download list
                    boolean decreaseActive = false;
                    if (isPending(fileKey)) {
                        decreaseActive = true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (decreaseActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.altenor.zft.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileKey = intent.getStringExtra("com.altenor.zft.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {
                    // remove from pending download list
                    boolean decreaseActive = false;
                    if (isPending(fileKey)) {
                        decreaseActive = true;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (decreaseActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region MESSAGING
    // notifies caller of completion of Download request
    final void broadcastDownloaded(String key, String path) {
        // notify a local receiver
        Intent localIntent = new Intent();
        // Every outgoing broadcast carries CATEGORY_DEFAULT and goes only through the local
        // broadcast manager, so it stays inside the app process.
        localIntent.setAction("com.altenor.zft.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.altenor.zft.extra.FROM_URI", key);
        localIntent.putExtra("com.altenor.zft.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    // notifies caller of completion of Load request
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        // Sends the loaded filename, for the plain load and the merge-and-delete paths alike.
        intent.setAction("com.altenor.zft.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.altenor.zft.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // notifies caller of Cancellation of current save or load operation
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.altenor.zft.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.altenor.zft.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // notifies caller of Error in processing desired action
    final void broadcastError() {
        // Carries an empty FILE and no ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction("com.altenor.zft.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.altenor.zft.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // notifies caller of Error message
    final void broadcastErrorMessage(String filename, String errorMessage) {
        // Carries the message in ERROR_MESSAGE and the key or filename in FILE.
        Intent intent = new Intent();
        intent.setAction("com.altenor.zft.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.altenor.zft.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.altenor.zft.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // notifies caller of File Deletion
    final void broadcastDeleted(final String key, String path) {
        // notify a local receiver
        Intent localIntent = new Intent();
        localIntent.setAction("com.altenor.zft.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.altenor.zft.extra.FROM_URI", key);
        localIntent.putExtra("com.altenor.zft.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }
    //endregion

    /**
     * Indicates if the indicated url is a pending download.
     *
     * @param url URL of object to check.
     *
     * @return TRUE if currently downloading; FALSE if not currently downloading
     */
    final boolean isPending(final String url) {
        // Gives false for a null URL or when nothing is pending.
        boolean result = false;
        if (pendingDownloads != null &&
                url != null) {
            result = pendingDownloads.contains(url);
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Order matters here. The broadcast manager must exist before the receivers register with
        // it, and the channel must exist before download() posts a notification on Android O and
        // later.
        super.onCreate();

        // we'll be using this for messaging, among other things.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Low importance with no lights, no vibration, no badge and no lock-screen display keeps
        // download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create low-importance notification (no sound) for downloads, id: "audio_cache"
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // ensure a usable cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // EMPTY is compared by reference, so only that shared instance is replaced with a new
            // map.
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.listener = serviceListener;

        // start the download receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered only if it has not been set yet. Its filter lists
            // exactly the actions its onReceive handles.
            IntentFilter filter = new IntentFilter("com.altenor.zft.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.altenor.zft.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.altenor.zft.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.altenor.zft.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.altenor.zft.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // start the saver receiver
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.altenor.zft.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.altenor.zft.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.altenor.zft.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A new registration starts with no save in progress, so the first save request
                // for any name goes ahead.
                savingFileName = "";
            }
        }

        // start the loader receiver
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.altenor.zft.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.altenor.zft.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.altenor.zft.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.altenor.zft.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, no load is treated as in progress.
                loadingFileName = "";
            }
        }

        // start the updater receiver
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.altenor.zft.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.altenor.zft.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.altenor.zft.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // shut down download receiver
        if (downloaderReceiver != null) {
            // The receivers are removed first so that no result arrives while the map is being
            // released.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // shut down saver receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before the final saveIfChanged keeps a save of the same name
            // that is still running from blocking that last save. With the receivers gone, its
            // result is not observed.
            savingFileName = "";
        }

        // shut down loader receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFileName = "";
        }

        // shut down updater receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // request a save, if there are changes
        saveIfChanged();

        // release events
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone. Removing the
            // listeners stops it from calling into this instance, and selectFile gives them back
            // when a later instance adopts the map.
            cacheMap.listener = null;
            cacheMap.deleteListener = null;
        }
        // saveIfChanged above already received this map. From here on every accessor falls back to
        // its empty result.
        cacheMap = null;

        // proceed with service destruction
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // process the request.
        String action = intent.getAction();
        // The intent and its action must be non-null. START and SET_ITEM only start the service,
        // with no further work.
        if (action.equals("com.altenor.zft.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.altenor.zft.AudioCache.action.SAVE_CACHE")) {
            // retrieve filename to save
            String filename = intent.getStringExtra("com.altenor.zft.extra.FILENAME");

            // use current filename, if not provided
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && currentFileName.length() > 0) {
                // Example: SAVE_CACHE without FILENAME while "list1" is current saves "list1".
                // With ONLY_IF_CHANGED set and nothing changed since the last confirmed save,
                // nothing is saved. If no name can be found, startSaving ignores the request.
                filename = this.currentFileName;
            }

            // determine if saving only on change
            boolean saveIfChanged = intent.getBooleanExtra("com.altenor.zft.extra.ONLY_IF_CHANGED", false);

            // request save if no only on change or if there are changes
            if (!saveIfChanged || hasPendingChanges()) {
                this.requestSave(filename);
            }
        }
        else if (action.equals("com.altenor.zft.AudioCache.action.LOAD_CACHE")) {
            // receive filename to load
            String filename = intent.getStringExtra("com.altenor.zft.extra.FILENAME");

            // use current filename, if not provided
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            // Starts the load without selecting the file. Its LOADED result is applied only if
            // that name is currentFileName by then.
            this.loadFile(filename);
        }
        else if (action.equals("com.altenor.zft.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.altenor.zft.AudioCache.action.DOWNLOAD")) {
            // The result is not used here, because download() already broadcasts refusals.
            this.download(intent.getStringExtra("com.altenor.zft.extra.FROM_URI"),
                    intent.getBooleanExtra("com.altenor.zft.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.altenor.zft.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.altenor.zft.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.altenor.zft.AudioCache.action.DELETE")) {
            // FROM_URI holds the key that the cache map uses for the item.
            this.delete(intent.getStringExtra("com.altenor.zft.extra.FROM_URI"));
        }
        // The system will not recreate the service after killing it unless it is started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }
}
