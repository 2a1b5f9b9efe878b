/*
 * Reports whether there is an active network that is connected.
 */
package com.altenor.zft;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtils {

  private ConnectivityUtils() {
  }

  /**
   * True when the device has a connected network.
   */
  static boolean isOnline(final Context context) {
    final ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // If the connectivity service or the active network is missing, the device counts as offline.
    final NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
    return info != null && info.isConnected();
  }

}
