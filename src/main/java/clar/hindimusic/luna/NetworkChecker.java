/*
 * Answers connectivity questions from static methods, using the application context stored by
 * init, which must run before any check.
 */
package clar.hindimusic.luna;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state from the ConnectivityManager of the application context given to init. */
public final class NetworkChecker {
    /**
     * Only the application context is kept, so this static field does not hold on to an activity;
     * it stays null until init.
     */
    private static Context appContext;

    private NetworkChecker() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        return isNetworkAvailable();
    }

    /** Whether any network is connected. */
    public static boolean isNetworkAvailable() {
        // getActiveNetworkInfo gives null when there is no active network, which counts as not
        // connected.
        return isConnected(connectivity().getActiveNetworkInfo());
    }

    public static boolean isWifiAvailable() {
        // null on a device without Wi-Fi, which counts as not connected.
        return isConnected(connectivity().getNetworkInfo(ConnectivityManager.TYPE_WIFI));
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static boolean isConnected(NetworkInfo info) {
        return info != null && info.isConnected();
    }
}
