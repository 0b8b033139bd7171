package com.bridera.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import pelmelix.common.SdkCore;

/**
 * State of the device's data networks, read from ConnectivityManager and TelephonyManager.
 */
public class NetworkUtil {

    /**
     * The active network: NONE when there is none or it is not connected.
     */
    public static NetworkStates getNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) SdkCore.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkStates.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkStates.WIFI;
        }
        return NetworkStates.MOBILE;
    }

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    /**
     * Whether the user has mobile data switched on.
     */
    public static boolean isMobileDataEnabled() {
        TelephonyManager tm = (TelephonyManager) SdkCore.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isDataEnabled();
    }
}
