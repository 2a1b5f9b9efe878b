/*
 * Deletes each path on a background thread, then gives the combined result to the callback on the
 * main thread once the task ends.
 */
package com.altenor.zft;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread; success means that none of them is left.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  interface Callback {
    void onComplete(boolean success);
  }

  private final Callback callback;

  FileDeleteTask(final Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(final String... paths) {
    boolean success = true;
    for (final String path : paths) {
      final File file = new File(path);
      // A file that is already gone counts as deleted. The &= keeps going after a failure: if path
      // a fails and path b is deleted, the result is false and b is still removed.
      success &= !file.exists() || file.delete();
    }
    return success;
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    callback.onComplete(success);
  }

}
