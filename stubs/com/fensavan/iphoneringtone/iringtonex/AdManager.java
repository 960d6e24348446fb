package com.fensavan.iphoneringtone.iringtonex;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and leaves the ad
 * container empty.
 */
final class AdManager {
    static void loadBanner(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
