/*
 * Reads ConnectivityManager on each call and turns the active network into the integer code sent
 * to the cloud.
 */
package com.bridera.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as sent to the cloud: 0 none, 1 Wi-Fi, 2 mobile.
 */
public class NetworkTypeUtil {

    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connected network that is not Wi-Fi, such as Ethernet or Bluetooth, counts as mobile
        // and returns 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
