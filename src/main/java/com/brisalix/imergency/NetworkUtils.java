package com.brisalix.imergency;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Connectivity check for screens that don't extend BaseActivity. */
public final class NetworkUtils {
    private NetworkUtils() {}

    /**
     * True when the active network declares internet access: the same check as
     * BaseActivity.isConnected, so both agree on what "online" means.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the device is assumed online, as in BaseActivity.
        if (cm == null) return true;
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
