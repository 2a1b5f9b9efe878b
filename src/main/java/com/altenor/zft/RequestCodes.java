/*
 * Hands out rising request codes from one counter that the whole process shares, safely across
 * threads.
 */
package com.altenor.zft;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {

  /**
   * Starts at 1000, so the first call returns 1001.
   */
  private static final AtomicInteger lastCode = new AtomicInteger(1000);

  private RequestCodes() {
  }

  /**
   * A request code that no earlier call returned, so PendingIntents made with it stay distinct.
   */
  static int next() {
    return lastCode.incrementAndGet();
  }

}
