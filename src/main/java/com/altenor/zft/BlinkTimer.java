/*
 * Wraps a task in a runnable that calls it and then reposts itself on the same handler after
 * interval milliseconds, for as long as running stays true.
 */
package com.altenor.zft;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds while running is set. The caller posts runnable to
 * start it and removes it to stop it.
 */
final class BlinkTimer {

  final Handler handler = new Handler();

  int interval = 500;

  boolean running;

  final Runnable runnable;

  BlinkTimer(final Runnable task) {
    runnable = new Runnable() {
      @Override
      public void run() {
        task.run();
        // This is checked after the task has run, so clearing running lets the current run finish
        // but stops the next post.
        if (running) {
          handler.postDelayed(this, interval);
        }
      }
    };
  }

}
