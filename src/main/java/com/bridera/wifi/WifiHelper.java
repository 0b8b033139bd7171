/*
 * Lazily created singleton around the system WifiManager, taking its context from SdkCore, plus
 * static helpers for SSID cleanup, validity checks and switching the Wi-Fi radio. Forgetting a
 * network compares the unquoted SSID with every saved configuration and removes or disables each
 * match, depending on the SDK level.
 */
package com.bridera.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public class WifiHelper {
    private static WifiHelper instance = null;
    private WifiManager wifiManager;
    private Context context;

    private WifiHelper() {
        this.context = pelmelix.common.SdkCore.getContext();
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The first call creates the instance, so SdkCore must already hold a context by then.
     */
    public static WifiHelper getInstance() {
        if (instance == null) {
            instance = new WifiHelper();
        }
        return instance;
    }

    public boolean forgetCurrentNetwork() {
        return forgetSsid(this.wifiManager.getConnectionInfo().getSSID());
    }

    public boolean forgetNetwork(String ssid) {
        return forgetSsid(ssid);
    }

    private boolean forgetSsid(String rawSsid) {
        boolean result = false;
        String ssid = stripQuotes(rawSsid);
        // Null, unknown or 0x SSIDs return false without reading the configured list.
        if (isValidSsid(ssid)) {
            List<WifiConfiguration> configs = this.wifiManager.getConfiguredNetworks();
            int sdkVersion = Build.VERSION.SDK_INT;
            DebugTrace.log("\u3010version\u3011 " + sdkVersion);
            if (configs != null) {
                for (WifiConfiguration config : configs) {
                    String configSsid = stripQuotes(config.SSID);
                    DebugTrace.log("\u3010configuration\u3011 " + configSsid);
                    if (configSsid != null && configSsid.equals(ssid)) {
                        // Below Android 6.0 the configuration is removed; from 6.0 on it is only
                        // disabled, since the platform there lets an app remove only
                        // configurations it created.
                        if (sdkVersion < Build.VERSION_CODES.M) {
                            result = this.wifiManager.removeNetwork(config.networkId);
                        } else {
                            result = this.wifiManager.disableNetwork(config.networkId);
                        }
                        // With several matching configurations, result holds only the outcome of
                        // the last one handled.
                        DebugTrace.log("\u3010forget result\u3011 " + result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Example: "Home" with its quotes becomes Home, while a lone quote character or a string
     * quoted on one side only comes back unchanged.
     */
    public static String stripQuotes(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    public static boolean isValidSsid(String s) {
        return s != null && !s.equals("<unknown ssid>") && !s.equals("0x");
    }

    public static void setWifiEnabled(boolean enabled) {
        getInstance().wifiManager.setWifiEnabled(enabled);
    }

    public static boolean isWifiEnabled() {
        return getInstance().wifiManager.isWifiEnabled();
    }
}
