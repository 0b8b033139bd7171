/*
 * Converts scan results and the current connection info into WifiItem entries, and maps error
 * codes from one numbering to another. Signal strength is bucketed by
 * WifiManager.calculateSignalLevel into three levels, 0 to 2, and security is set to 0 on every
 * path.
 */
package com.bridera.wifi;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import pelmelix.bg.module.wificonnect.NearbyWifi;

public class WifiEntryConverter {

    public static WifiItem toWifiEntry(NearbyWifi scanResult, int group) {
        WifiItem entry = new WifiItem(group);
        entry.ssid = scanResult.ssid;
        entry.bssid = scanResult.bssid;
        entry.level = WifiManager.calculateSignalLevel(scanResult.rssi, 3);
        entry.connected = scanResult.connected;
        entry.setWifiInfo(scanResult);
        if (group == 0) {
            entry.security = 0;
        } else {
            entry.security = 0;
        }
        return entry;
    }

    /**
     * Entries built from connection info go to group 1. The SSID is unquoted first, since WifiInfo
     * reports it in double quotes. The unquoted entry is then used to look up the matching scan
     * result, which is stored as the wifi info.
     */
    public static WifiItem fromConnectionInfo(WifiInfo connInfo) {
        WifiItem entry = new WifiItem(1);
        entry.bssid = connInfo.getBSSID();
        entry.level = WifiManager.calculateSignalLevel(connInfo.getRssi(), 3);
        entry.security = 0;
        entry.ssid = WifiHelper.stripQuotes(connInfo.getSSID());
        entry.setWifiInfo(WifiListHolder.findWifiByInfo(entry));
        return entry;
    }

    /**
     * Codes with no case fall to -208. Several codes share a target: -10117 and -10106 both give
     * -203, and -10121, -10116 and -10109 all give -206.
     */
    public static int mapErrorCode(int code) {
        int mapped;
        switch (code) {
            case -10121:
                mapped = -206;
                break;
            case -10119:
                mapped = -202;
                break;
            case -10117:
            case -10106:
                mapped = -203;
                break;
            case -10116:
                mapped = -206;
                break;
            case -10113:
                mapped = -207;
                break;
            case -10112:
                mapped = -202;
                break;
            case -10110:
                mapped = -201;
                break;
            case -10109:
                mapped = -206;
                break;
            case -10108:
                mapped = -205;
                break;
            case -10107:
                mapped = -204;
                break;
            default:
                mapped = -208;
                break;
        }
        return mapped;
    }
}
