/*
 * Reports whether the device has any connected network, using per-type lookups for Wi-Fi and
 * mobile before API 21 and a scan of all networks from API 21 on.
 */
package com.norvolin.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Utility class for network information.
 */
public class NetworkUtils {

    public static synchronized boolean isNetworkConnected(final Context context) {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Before Lollipop only the Wi-Fi and mobile types are checked, so other transports count
        // as not connected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo nInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Either network type may be missing on the device
            return (nInfo != null && nInfo.isConnected()) || (mInfo != null && mInfo.isConnected());

        } else {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                // One CONNECTED network is enough; a null info is skipped, and an empty array
                // gives false.
                if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
            return false;
        }
    }
}
