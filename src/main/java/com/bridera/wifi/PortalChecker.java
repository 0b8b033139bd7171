package com.bridera.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Captive-portal check of the connected Wi-Fi, on the caller's thread, through NetworkChecker. It
 * remembers, per SSID, the host of the sign-in page it found (queryName).
 */
public class PortalChecker {
    private static final String TAG = "PortalChecker";
    private static final Map<String, String> portalNames = new HashMap<>();

    public interface PortalCheckCallback {
        /** need: a sign-in is needed; receivedError: the probe got no answer. */
        void onCheckResult(boolean need, boolean receivedError);
    }

    /**
     * Returns the sign-in page's URL, or null when the network is open or not answering. The
     * callback gets the same result.
     */
    public static String checkPortal(PortalCheckCallback callback) throws PortalCheckException {
        NetworkChecker checker = new NetworkChecker(NetworkChecker.Mode.DEFAULT);
        int ret = checker.check(TAG);
        String url = null;
        if (ret == NetworkChecker.NEED_APPROVE) {
            url = checker.getPortalUrl();
            try {
                WifiManager wm = (WifiManager) pelmelix.common.SdkCore.getContext().getSystemService(Context.WIFI_SERVICE);
                String ssid = WifiHelper.stripQuotes(wm.getConnectionInfo().getSSID());
                synchronized (portalNames) {
                    portalNames.put(ssid, new URL(url).getHost());
                }
            } catch (Exception e) {
                throw new PortalCheckException("bad portal url " + url, e);
            }
        }
        if (callback != null) {
            callback.onCheckResult(ret == NetworkChecker.NEED_APPROVE,
                    ret == NetworkChecker.NOT_AVAILABLE || ret == NetworkChecker.TIME_OUT);
        }
        return url;
    }

    /** The host of the sign-in page found on this SSID, or null. */
    public static String queryName(String ssid) {
        synchronized (portalNames) {
            return portalNames.get(ssid);
        }
    }
}
