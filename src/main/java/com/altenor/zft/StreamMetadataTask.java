/*
 * Fetches and parses a stream's status page in the background, then reports to the Listener.
 * doInBackground stores the URL and an error code in fields, and onPostExecute reads them when the
 * result is null. parse is static and does no network work, so it can be called on any page text.
 */
package com.altenor.zft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a stream server's status page, /7.html on the stream's host, whose body is "current
 * listeners,stream status,peak,max,unique listeners,bitrate,song title".
 */
final class StreamMetadataTask extends MetadataLoadTask<String, StreamInfo> {

  interface Listener {
    void onStreamInfo(StreamInfo info);

    /**
     * code is NO_STATUS_PAGE, NETWORK_ERROR or NOT_A_STATUS_PAGE.
     */
    void onError(String url, int code);
  }

  static final int NO_STATUS_PAGE = -1;
  static final int NETWORK_ERROR = -2;
  static final int NOT_A_STATUS_PAGE = -3;

  private final Listener listener;

  private String url;

  /**
   * Meaningful only when doInBackground returned null; otherwise it stays 0.
   */
  private int errorCode;

  StreamMetadataTask(final Listener listener) {
    this.listener = listener;
  }

  @Override
  protected StreamInfo doInBackground(final String... urls) {
    // Only the first URL is used.
    url = urls[0];
    HttpURLConnection connection = null;
    try {
      // Resolving the absolute path "/7.html" against the stream URL keeps its scheme, host and
      // port and replaces its path: a stream at port 8000 with path /live is read from /7.html on
      // port 8000.
      connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
      // Ten seconds each for connecting and for every read, so a dead server ends in an
      // IOException instead of blocking the task.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      // Stream servers answer the status page to browsers only.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      // Any status other than 200 is reported as NO_STATUS_PAGE.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        errorCode = NO_STATUS_PAGE;
        return null;
      }
      final ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        final byte[] buffer = new byte[4096];
        // A cancel stops reading early, and the partial body is still parsed.
        for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
          body.write(buffer, 0, n);
        }
      }
      final StreamInfo info = parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
      if (info == null) {
        errorCode = NOT_A_STATUS_PAGE;
      }
      return info;
    }
    catch (final IOException e) {
      // Also covers a malformed stream URL, since MalformedURLException is an IOException.
      errorCode = NETWORK_ERROR;
      return null;
    }
    finally {
      // connection is null only when building the URL or opening the connection failed.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * The information in a status page, or null when the page is not one.
   */
  static StreamInfo parse(final String page) {
    // Tags are searched in a copy lowercased with the US locale, and the original page is cut so
    // the song title keeps its case.
    final String lower = page.toLowerCase(Locale.US);
    final int start = lower.indexOf("<body>");
    // The end tag is searched only after the start. With no start tag, start + 1 is 0, and the
    // start check below rejects the page anyway.
    final int end = lower.indexOf("</body>", start + 1);
    if (start < 0 || end < 0) {
      return null;
    }
    // Adding 6 skips "<body>". The limit 7 keeps commas inside the title: "3,1,10,100,5,128,A, B"
    // gives the title "A, B".
    final String[] fields = page.substring(start + 6, end).split(",", 7);
    // A body such as "3,1", with fewer than seven fields, is not a status page.
    if (fields.length < 7) {
      return null;
    }
    try {
      final StreamInfo info = new StreamInfo();
      info.currentListeners = Integer.parseInt(fields[0].trim());
      info.streamStatus = Integer.parseInt(fields[1].trim());
      info.peakListeners = Integer.parseInt(fields[2].trim());
      info.maxListeners = Integer.parseInt(fields[3].trim());
      info.uniqueListeners = Integer.parseInt(fields[4].trim());
      info.bitrate = Integer.parseInt(fields[5].trim());
      info.songTitle = fields[6].trim();
      return info;
    }
    catch (final NumberFormatException e) {
      // One non-numeric or empty count rejects the whole page.
      return null;
    }
  }

  /**
   * After an error the listener still gets StreamInfo.empty(), so the dialog shows.
   */
  @Override
  protected void onPostExecute(final StreamInfo info) {
    if (info == null) {
      // The error is reported before the empty info is delivered.
      listener.onError(url, errorCode);
      listener.onStreamInfo(StreamInfo.empty());
    }
    else {
      listener.onStreamInfo(info);
    }
  }

}
