package com.sylarel.evillaughsounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the ConnectivityManager's active network. AudioCacheService.onCreate hands it the
 * application context: the service asks it directly, and the screen asks it only while it holds
 * the bound cache service, so that one place covers both.
 */
final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /** True when there is an active network that can be used, connected or about to be. */
    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    /** True when the active network is connected and can pass data. */
    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
