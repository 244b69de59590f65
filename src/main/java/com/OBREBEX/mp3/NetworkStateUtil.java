package com.OBREBEX.mp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a connected network, asked without a Context from the caller. */
public final class NetworkStateUtil {

    private NetworkStateUtil() {
    }

    public static boolean isConnected() {
        Context app = currentApplication();
        // Without the application there is no ConnectivityManager to ask: report offline.
        if (app == null) return false;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null. A network that is still connecting does not count as
        // connected.
        return info != null && info.isConnected();
    }

    /**
     * Callers have no Context at hand, so the running Application is taken from
     * ActivityThread.currentApplication(), which is not public API and is reached by reflection.
     */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            // Any failure of the lookup or the call ends here, so the result reads as offline.
            return null;
        }
    }
}
