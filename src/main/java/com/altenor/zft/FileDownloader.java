/*
 * Handles download requests one after another on the IntentService worker thread, while cancels
 * are recorded on the main thread in onStartCommand. A cancel stores its time under the address in
 * cancels. If the live connection is for that address, the cancel also disconnects it. The worker
 * publishes runningUri and runningConnection so a cancel can find the live connection, and it
 * checks isCancelled before, during and after the transfer. Each outcome is sent as a local
 * broadcast named by the prefix plus the result.
 */
package com.altenor.zft;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending the Accept header given
 * and refusing the MIME types listed as unacceptable. It broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras. CANCEL stops a queued or running
 * download of its FROM_URI that was asked for before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {

  /**
   * A cancel arrives as an ordinary service intent carrying this action. It is acted on in
   * onStartCommand and skipped in onHandleIntent.
   */
  private static final String actionCancel = "com.altenor.zft.FileDownloader.action.CANCEL";
  private static final String broadcastPrefix = "com.altenor.zft.FileDownloader.broadcast.";
  private static final String extraFromUri = "com.altenor.zft.extra.FROM_URI";
  private static final String extraTimestamp = "com.altenor.zft.extra.TIMESTAMP";

  /**
   * The time of the last cancel of each address.
   */
  private final Map<String, Long> cancels = new ConcurrentHashMap<>();

  /**
   * Written by the worker and read by the main thread in onStartCommand, so they are volatile.
   * They are null when no transfer is running.
   */
  private volatile String runningUri;

  private volatile HttpURLConnection runningConnection;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * A cancel acts here, on the main thread, while the worker may be busy with the download.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null && actionCancel.equals(intent.getAction())) {
      final String uri = intent.getStringExtra(extraFromUri);
      if (uri != null) {
        // A cancel without its own TIMESTAMP is stamped with the time it arrives.
        cancels.put(uri, intent.getLongExtra(extraTimestamp, System.currentTimeMillis()));
        final HttpURLConnection connection = runningConnection;
        // Only the connection for the cancelled address is closed. A cancel for another address
        // just waits in cancels for its own request.
        if (connection != null && uri.equals(runningUri)) {
          connection.disconnect();
        }
      }
    }
    // Passing the cancel on queues it for onHandleIntent as well, which returns at once for this
    // action.
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled(final Intent request) {
    final Long cancelledAt = cancels.get(request.getStringExtra(extraFromUri));
    // A request is cancelled by any cancel stamped at or after the request's own time. For
    // example, a request stamped 100 is cancelled by a cancel stamped 150, but a new request
    // stamped 200 is not. A request with no TIMESTAMP reads as 0, so any earlier cancel for its
    // address stops it.
    return cancelledAt != null && cancelledAt >= request.getLongExtra(extraTimestamp, 0);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null || actionCancel.equals(intent.getAction())) {
      return;
    }
    final String fromUri = intent.getStringExtra(extraFromUri);
    final File toFile = new File(intent.getStringExtra("com.altenor.zft.extra.TO_PATH"));
    // A request cancelled while it was still queued ends here without opening a connection.
    if (isCancelled(intent)) {
      broadcast("CANCELLED", intent, null);
      return;
    }
    broadcast("DOWNLOADING", intent, null);
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      // The connection is published before the connect and the response code are awaited, so a
      // cancel can disconnect a blocking connect.
      runningUri = fromUri;
      runningConnection = connection;
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      final String accept = intent.getStringExtra("com.altenor.zft.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode());
      }
      final String contentType = connection.getContentType();
      // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes "audio/mpeg". With
      // no Content-Type the type is "", which is refused only if the list contains "".
      final String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase() : "";
      final List<String> unacceptable =
          intent.getStringArrayListExtra("com.altenor.zft.extra.UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(mimeType)) {
        throw new IOException("Refused type " + mimeType);
      }
      // This is -1 when the server sends no length, and it is sent with each PROGRESS as it is.
      final long totalBytes = connection.getContentLengthLong();
      toFile.getParentFile().mkdirs();
      long progressBytes = 0;
      long lastProgressAt = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
        final byte[] buffer = new byte[8192];
        // Cancellation is checked after every read, so a cancel stops the transfer within one
        // buffer.
        for (int n; (n = in.read(buffer)) != -1 && !isCancelled(intent); ) {
          out.write(buffer, 0, n);
          progressBytes += n;
          // The first chunk, then at most four times a second.
          if (progressBytes == n || SystemClock.uptimeMillis() - lastProgressAt >= 250) {
            lastProgressAt = SystemClock.uptimeMillis();
            broadcast("PROGRESS", intent, new Intent()
                .putExtra("com.altenor.zft.extra.PROGRESS_BYTES", progressBytes)
                .putExtra("com.altenor.zft.extra.TOTAL_BYTES", totalBytes));
          }
        }
      }
      if (isCancelled(intent)) {
        // A transfer stopped by cancellation leaves a partial file, so it is deleted before
        // CANCELLED is sent.
        toFile.delete();
        broadcast("CANCELLED", intent, null);
      }
      else {
        broadcast("DOWNLOADED", intent, null);
      }
    }
    catch (final IOException | RuntimeException e) {
      // The partial or empty file is removed on any failure. A failure raised by a cancel's
      // disconnect is reported as CANCELLED, not ERROR, because the cancel has already been
      // recorded.
      toFile.delete();
      if (isCancelled(intent)) {
        broadcast("CANCELLED", intent, null);
      }
      else {
        broadcast("ERROR", intent, new Intent().putExtra("com.altenor.zft.extra.ERROR_MESSAGE",
            getString(R.string.unable_to_download, fromUri)));
      }
    }
    finally {
      // The running state is cleared before the disconnect, so a later cancel never touches a
      // finished connection.
      runningConnection = null;
      runningUri = null;
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private void broadcast(final String result, final Intent request, final Intent extras) {
    final Intent intent = new Intent(broadcastPrefix + result);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The broadcast carries all of the request's extras, FROM_URI and TIMESTAMP among them, so
    // receivers can match it to their request.
    intent.putExtras(request);
    if (extras != null) {
      intent.putExtras(extras);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

}
