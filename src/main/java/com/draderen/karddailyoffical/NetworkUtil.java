package com.draderen.karddailyoffical;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {

    /** The application context; AudioCacheService sets it in onCreate. */
    static Context context;

    private NetworkUtil() {
    }

    /** True when the device has a connected network. */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
