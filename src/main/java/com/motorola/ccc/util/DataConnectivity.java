/*
 * Reports whether the device's active network is connected, treating a missing connectivity
 * service or no active network as not connected.
 */
package com.motorola.ccc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state.
 */
public final class DataConnectivity {

    private DataConnectivity() {
    }

    /** true when the active network is connected. */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
