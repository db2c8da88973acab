package com.valravik.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network the device is on, as one letter: "w" Wi-Fi, "c" cellular, "e" ethernet,
 * "o" another kind, "n" none.
 */
public class NetworkType {

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as none ("n").
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected also reports "n".
        if (info == null || !info.isConnected()) {
            return "n";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "w";
            case ConnectivityManager.TYPE_MOBILE:
                return "c";
            case ConnectivityManager.TYPE_ETHERNET:
                return "e";
            // Any other network type, such as a VPN, reports "o".
            default:
                return "o";
        }
    }
}
