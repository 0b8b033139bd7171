/*
 * Keeps the scan result for the whole process in static lists and derives views from it.
 * setWifiList cleans and sorts the incoming list and copies it into wifiList. rebuildLists then
 * splits it into available and unavailable networks, with secured ones as a subset of available,
 * and getItems turns either split into view items. markBadWifi moves one network from available to
 * unavailable by SSID and remembers the name. The lists are plain ArrayLists with no locking, and
 * the getters return the live lists, not copies.
 */
package com.bridera.wifi;

import android.os.Binder;
import android.os.Process;

import com.raltara.ipc.fg.BackgroundCommands;

import java.util.ArrayList;
import java.util.List;

import pelmelix.bg.module.wificonnect.NearbyWifi;

public class WifiListHolder {

    /**
     * Once a name is here, markBadWifi ignores it from then on; rebuildLists does not consult this
     * list, and clearAll does not empty it.
     */
    private static List<String> badWifiNames = new ArrayList<String>();

    private static List<NearbyWifi> wifiList = new ArrayList<NearbyWifi>();
    private static List<NearbyWifi> availableWifis = new ArrayList<NearbyWifi>();
    private static List<NearbyWifi> securedWifis = new ArrayList<NearbyWifi>();
    private static List<NearbyWifi> unavailableWifis = new ArrayList<NearbyWifi>();

    public static void markBadWifi(String ssid) {
        if (badWifiNames.contains(ssid)) {
            return;
        }
        // Returning right after the removal means the for-each iterator is never advanced over the
        // changed list; only the first match by SSID is moved.
        for (NearbyWifi wifi : availableWifis) {
            if (wifi.ssid.equals(ssid)) {
                DebugTrace.log("add wifi to bad wifi " + wifi.ssid);
                badWifiNames.add(ssid);
                unavailableWifis.add(wifi);
                availableWifis.remove(wifi);

                return;
            }
        }
    }

    private static void rebuildLists() {
        availableWifis.clear();
        unavailableWifis.clear();
        securedWifis.clear();

        for (NearbyWifi wifi : wifiList) {
            // A getWifiState of 1 means unavailable; any other network goes to availableWifis.
            if (getWifiState(wifi) == 1) {
                unavailableWifis.add(wifi);
            } else {
                availableWifis.add(wifi);

                // Secured means encrypted (encryptType neither 0 nor -1) and not yet configured;
                // such networks also stay in availableWifis.
                if (wifi.encryptType != 0 && wifi.encryptType != -1 && !wifi.configured) {
                    securedWifis.add(wifi);
                }
            }
        }

        WifiListSorter.sortByConnectState(availableWifis);
    }

    private static List<WifiItemBase> toViewItems(List<NearbyWifi> wifis, int wifiState) {
        List<WifiItemBase> wifiEntries = new ArrayList<>();

        for (NearbyWifi baseWifi : wifis) {
            wifiEntries.add(WifiEntryConverter.toWifiEntry(baseWifi, wifiState));
        }

        return wifiEntries;
    }

    /**
     * Returns 0 (available) when state is 2, or when the network is open or has a cloudScore of at
     * least 0 and state is not 1; otherwise 1. For example, an encrypted network with cloudScore
     * -1 in state 0 gives 1, and the same network in state 2 gives 0.
     */
    public static int getWifiState(NearbyWifi w) {
        if (w.state == 2 || ((w.encryptType == 0 || w.cloudScore >= 0) && w.state != 1)) {
            return 0;
        }

        return 1;
    }

    /**
     * Type 0 gives available entries and type 1 unavailable ones, with the type also passed to the
     * converter; any other type gives an empty list.
     */
    public static List<WifiItemBase> getItems(int entryType) {
        List<WifiItemBase> entries;
        switch (entryType) {
            case 0:
                entries = toViewItems(availableWifis, 0);
                break;

            case 1:
                entries = toViewItems(unavailableWifis, 1);
                break;

            default:
                entries = new ArrayList<>();
        }
        return entries;
    }

    public static void setWifiList(List<NearbyWifi> list) {
        WifiListSorter.sortAndDedupeBySsid(list);
        WifiListSorter.sortBySignalDesc(list);
        WifiListSorter.removeEmptySsid(list);

        // wifiList is replaced, not merged, and the split lists are rebuilt from it before it is
        // pushed to the foreground.
        wifiList.clear();
        wifiList.addAll(list);

        rebuildLists();
        pushToForeground();
    }

    public static void pushToForeground() {
        // Outside an incoming call from another process, getCallingPid equals this process's id,
        // so the list is sent only for calls made from this process.
        if (Binder.getCallingPid() == Process.myPid()) {
            BackgroundCommands.sendWifiInfoList(wifiList);
        }
    }

    public static boolean hasWifis() {
        return wifiList != null && wifiList.size() > 0;
    }

    public static int getWifiCount() {
        return wifiList.size();
    }

    public static NearbyWifi findWifiByName(String ssid) {
        for (NearbyWifi wifi : wifiList) {
            if (wifi.ssid.equals(ssid)) {
                return wifi;
            }
        }
        return null;
    }

    public static NearbyWifi findWifiByNameAndBssid(String ssid, String bssid) {
        for (NearbyWifi wifi : wifiList) {
            if (wifi.ssid == null || !wifi.ssid.equals(ssid)) {
                continue;
            }

            if (wifi.bssid == null || !wifi.bssid.equals(bssid)) {
                continue;
            }
            return wifi;
        }
        return null;
    }

    /**
     * If no scanned network has the item's SSID, builds a new NearbyWifi from the item's SSID,
     * BSSID and level, with cloudScore set to 0.
     */
    public static NearbyWifi findWifiByInfo(WifiItem wi) {
        if (null == wi) {
            return null;
        }

        NearbyWifi w = findWifiByName(wi.ssid);
        if (null == w) {
            w = new NearbyWifi();
            w.ssid = wi.ssid;
            w.bssid = wi.bssid;
            w.cloudScore = 0;
            w.rssi = wi.level;
        }

        return w;
    }

    /**
     * Empties every scan list but not badWifiNames; the clear request goes out only for calls made
     * from this process.
     */
    public static void clearAll() {
        wifiList.clear();
        availableWifis.clear();
        unavailableWifis.clear();
        securedWifis.clear();

        if (Binder.getCallingPid() == Process.myPid()) {
            BackgroundCommands.sendClearRequest();
        }
    }

    /**
     * True as soon as any available network has a cloudScore of at least 0.
     */
    public static boolean hasConnectableWifi() {
        for (NearbyWifi wifi : availableWifis) {
            if (wifi.cloudScore >= 0) {
                return true;
            }
        }
        return false;
    }

    public static List<NearbyWifi> getAvailableWifis() {
        return availableWifis;
    }

    public static List<NearbyWifi> getSecuredWifis() {
        return securedWifis;
    }

    public static boolean hasConnectedWifi() {
        for (NearbyWifi wifi : availableWifis) {
            if (wifi.state == 2) {
                return true;
            }
        }

        return false;
    }
}
