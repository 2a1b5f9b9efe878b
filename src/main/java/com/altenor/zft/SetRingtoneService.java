/*
 * Each request is handled on the IntentService worker thread, one at a time. The intent carries an
 * AudioItem, its asset folder and a RingtoneManager type. The handler picks the target folder,
 * builds a media-store entry with that type's flags, copies the track's bytes into it and points
 * the system default at the entry. The outcome goes back as a local broadcast whose action is the
 * class prefix plus the result word, so listeners filter on that prefixed action.
 */
package com.altenor.zft;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: it copies the track into
 * the public folder for that kind of sound, registers the copy with the media store and sets it
 * with RingtoneManager, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

  /**
   * Namespace for the extras this service reads and for the reply actions it broadcasts.
   */
  private static final String prefix = "com.altenor.zft.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final AudioItem item = intent.getParcelableExtra(prefix + "AUDIO_ITEM");
    final String folder = intent.getStringExtra(prefix + "AUDIO_FOLDER");
    // With no type extra the track becomes the ringtone.
    final int type = intent.getIntExtra(prefix + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    // Stays ERROR unless every step below succeeds and the media store gives back an entry.
    String result = "ERROR";
    try {
      // Any type other than notification or alarm, an unknown value included, is stored among the
      // ringtones.
      final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
          : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
      // The file name is the last path segment of the track's URI: a URI with no slash gives the
      // whole string, and one ending in a slash gives an empty name.
      final String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      // For a known type exactly one of the three flags is true; an unknown type sets none.
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      final Uri soundUri;
      final OutputStream out;
      // From Android 10 on, the file is created through the media store; before that it is written
      // directly and its path is recorded in DATA.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The media store makes the file in the public folder and hands out its stream.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A failed insert leaves out null, which the check below turns into an error.
        out = (soundUri != null) ? getContentResolver().openOutputStream(soundUri) : null;
      }
      else {
        final File soundFolder = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream below
        // throws.
        soundFolder.mkdirs();
        final File sound = new File(soundFolder, name);
        out = new FileOutputStream(sound);
        values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
        // The entry is inserted only after the stream has opened, so a failed open leaves no entry
        // behind.
        soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
      }
      if (out == null) {
        throw new IOException("No media store entry for " + name);
      }
      // The try takes over out, so both streams close even when the copy fails.
      try (InputStream in = open(item, folder); OutputStream sound = out) {
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
          sound.write(buffer, 0, n);
        }
      }
      // soundUri is null here only on the pre-Android 10 path: the file has been written, but the
      // default stays unchanged and ERROR is broadcast.
      if (soundUri != null) {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        result = "RINGTONE_SET";
      }
    }
    catch (final IOException | RuntimeException e) {
      // Every failure ends here and leaves the reply as ERROR, including a null item, which fails
      // at the name step.
      e.printStackTrace();
    }
    // A receiver's filter must list CATEGORY_DEFAULT to match this reply, as the filter in
    // AndroidSystem.record does.
    final Intent reply = new Intent(prefix + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }

  /**
   * The track's bytes: from the assets, from the audio cache when downloaded, else from the
   * network.
   */
  private InputStream open(final AudioItem item, final String folder) throws IOException {
    // Asset tracks are opened from the app's assets at the path that getAssetPath gives for the
    // folder.
    if (item.isAsset()) {
      return getAssets().open(item.getAssetPath(folder));
    }
    final String cachedPath = AudioService.getCachedPath(item);
    // A cached copy is preferred; otherwise the URI is read over the network on this worker
    // thread, with no timeout set.
    return (cachedPath != null) ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
  }

}
