package com.bridera.wifi;

import android.os.Binder;
import android.os.Process;

import com.raltara.ipc.fg.BackgroundCommands;

import java.util.ArrayList;
import java.util.List;

import pelmelix.bg.module.wificonnect.y;

/**
 * Static lists shared across the process. The getters return the live lists, so callers see later
 * rebuilds.
 */
public class WifiListHolder {

    private static List<String> badWifiNames = new ArrayList<String>();

    private static List<y> wifiList = new ArrayList<y>();
    private static List<y> availableWifis = new ArrayList<y>();
    private static List<y> securedWifis = new ArrayList<y>();
    private static List<y> unavailableWifis = new ArrayList<y>();

    /**
     * Moves the first available entry whose field a equals ssid to the unavailable list. Returning
     * right after the remove keeps the loop from touching the changed list. A repeat call for the
     * same ssid returns early.
     */
    public static void markBadWifi(String ssid) {
        if (badWifiNames.contains(ssid)) {
            return;
        }
        for (y wifi : availableWifis) {
            if (wifi.a.equals(ssid)) {
                DebugTrace.log("add wifi to bad wifi " + wifi.a);
                badWifiNames.add(ssid);
                unavailableWifis.add(wifi);
                availableWifis.remove(wifi);

                return;
            }
        }
    }

    /**
     * Rebuilt from wifiList on every setWifiList. badWifiNames is not consulted, so entries moved
     * by markBadWifi are placed again by getWifiState alone.
     */
    private static void rebuildLists() {
        availableWifis.clear();
        unavailableWifis.clear();
        securedWifis.clear();

        for (y wifi : wifiList) {
            if (getWifiState(wifi) == 1) {
                unavailableWifis.add(wifi);
            } else {
                availableWifis.add(wifi);

                if (wifi.c != 0 && wifi.c != -1 && !wifi.h) {
                    securedWifis.add(wifi);
                }
            }
        }

        WifiListSorter.sortByConnectState(availableWifis);
    }

    private static List<WifiItemBase> toViewItems(List<y> wifis, int wifiState) {
        List<WifiItemBase> wifiEntries = new ArrayList<>();

        for (y baseWifi : wifis) {
            wifiEntries.add(WifiEntryConverter.toWifiEntry(baseWifi, wifiState));
        }

        return wifiEntries;
    }

    /**
     * Returns 0 or 1, the same values getItems takes as entry types.
     */
    public static int getWifiState(y w) {
        if (w.g == 2 || ((w.c == 0 || w.e >= 0) && w.g != 1)) {
            return 0;
        }

        return 1;
    }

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

    /**
     * The caller's list is sorted and trimmed in place. Deduping, signal sorting and dropping
     * empty SSIDs happen before wifiList is replaced.
     */
    public static void setWifiList(List<y> list) {
        WifiListSorter.sortAndDedupeBySsid(list);
        WifiListSorter.sortBySignalDesc(list);
        WifiListSorter.removeEmptySsid(list);

        wifiList.clear();
        wifiList.addAll(list);

        rebuildLists();
        pushToForeground();
    }

    /**
     * getCallingPid equals our own pid outside an incoming transaction from another process, so a
     * list received over Binder is not sent back.
     */
    public static void pushToForeground() {
        int intCallingPid = Binder.getCallingPid();
        if (intCallingPid == Process.myPid()) {
            BackgroundCommands.sendWifiInfoList(wifiList);
        }
    }

    public static boolean hasWifis() {
        return wifiList != null && wifiList.size() > 0;
    }

    public static int getWifiCount() {
        return wifiList.size();
    }

    public static y findWifiByName(String ssid) {
        for (y wifi : wifiList) {
            if (wifi.a.equals(ssid)) {
                return wifi;
            }
        }
        return null;
    }

    public static y findWifiByNameAndBssid(String ssid, String bssid) {
        for (y wifi : wifiList) {
            if (wifi.a == null || !wifi.a.equals(ssid)) {
                continue;
            }

            if (wifi.b == null || !wifi.b.equals(bssid)) {
                continue;
            }
            return wifi;
        }
        return null;
    }

    public static y findWifiByInfo(WifiItem wi) {
        if (null == wi) {
            return null;
        }

        y w = findWifiByName(wi.ssid);
        if (null == w) {
            w = new y();
            w.a = wi.ssid;
            w.b = wi.bssid;
            w.e = 0;
            w.d = wi.level;
        }

        return w;
    }

    public static void clearAll() {
        wifiList.clear();
        availableWifis.clear();
        unavailableWifis.clear();
        securedWifis.clear();

        // Same pid check as pushToForeground: a clear requested from another process is not
        // forwarded back.
        int intCallingPid = Binder.getCallingPid();
        if (intCallingPid == Process.myPid()) {
            BackgroundCommands.sendClearRequest();
        }
    }

    public static boolean hasConnectableWifi() {
        for (y wifi : availableWifis) {
            if (wifi.e >= 0) {
                return true;
            }
        }
        return false;
    }

    public static List<y> getAvailableWifis() {
        return availableWifis;
    }

    public static List<y> getSecuredWifis() {
        return securedWifis;
    }

    public static boolean hasConnectedWifi() {
        for (y wifi : availableWifis) {
            if (wifi.g == 2) {
                return true;
            }
        }

        return false;
    }
}
