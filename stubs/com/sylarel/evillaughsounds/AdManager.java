/*
 * Stand-in for the ad network's banner code, which is not part of this build. It shows no ad:
 * loadBanner adds nothing, so the banner area stays empty, and refresh does nothing.
 */
package com.sylarel.evillaughsounds;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout bannerLayout) {
    }

    static void refresh() {
    }
}
