package com.altenor.zft;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the bridge to an ad service, which is not rebuilt: it loads no ad, and the ad
 * layout stays empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void onActivityRestart() {
    }
}
