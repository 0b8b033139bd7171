package com.bridera.wifi;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import pelmelix.bg.module.wificonnect.NearbyWifi;

public class WifiListSorter {

    /**
     * Sort scan results by signal strength in descending order (strongest first).
     */
    public static void sortBySignalDesc(List<NearbyWifi> list) {
        Collections.sort(list, new Comparator<NearbyWifi>() {
            @Override
            public int compare(NearbyWifi lhs, NearbyWifi rhs) {
                // Negating the comparison gives descending order of d.
                return 0 - Integer.valueOf(lhs.rssi)
                        .compareTo(Integer.valueOf(rhs.rssi));
            }
        });
    }

    /**
     * Sort by SSID lexicographically, then by signal desc within same SSID,
     * then remove duplicates (keep strongest per SSID).
     */
    public static void sortAndDedupeBySsid(List<NearbyWifi> list) {
        Collections.sort(list, new Comparator<NearbyWifi>() {
            @Override
            public int compare(NearbyWifi lhs, NearbyWifi rhs) {
                // ssid must be non-null here; setWifiList runs removeEmptySsid only after this sort.
                int ssidCmp = lhs.ssid.compareTo(rhs.ssid);
                if (ssidCmp == 0) {
                    return 0 - Integer.valueOf(lhs.rssi)
                            .compareTo(Integer.valueOf(rhs.rssi));
                }
                return ssidCmp;
            }
        });

        // After sorting, the first item of each run of equal a has the highest d, and later ones
        // are removed. For example, [A d=5, A d=3, B d=4] keeps A d=5 and B d=4. The list must
        // support Iterator.remove.
        String prevSsid = null;
        Iterator<NearbyWifi> iter = list.iterator();
        if (iter.hasNext()) {
            prevSsid = iter.next().ssid;
        }
        while (iter.hasNext()) {
            NearbyWifi current = iter.next();
            if (current.ssid.equals(prevSsid)) {
                iter.remove();
            } else {
                prevSsid = current.ssid;
            }
        }
    }

    /**
     * Remove entries with empty or null SSID.
     */
    public static void removeEmptySsid(List<NearbyWifi> list) {
        Iterator<NearbyWifi> iter = list.iterator();
        while (iter.hasNext()) {
            NearbyWifi item = iter.next();
            if (item.ssid == null || item.ssid.equals("")) {
                iter.remove();
            }
        }
    }

    /**
     * Sort by state: entries with state 2 first, state 3 second, others last.
     */
    public static void sortByConnectState(List<NearbyWifi> list) {
        Collections.sort(list, new Comparator<NearbyWifi>() {
            @Override
            public int compare(NearbyWifi lhs, NearbyWifi rhs) {
                // Equal ranks return 0. Collections.sort is stable, so an earlier order, such as
                // by d, survives within each rank.
                if (lhs.state == 2 && rhs.state != 2) {
                    return -1;
                }
                if (lhs.state == 2 || rhs.state != 2) {
                    return (lhs.state != 3 || rhs.state == 3)
                            ? ((lhs.state != 3 && rhs.state == 3) ? 1 : 0)
                            : -1;
                }
                return 1;
            }
        });
    }

    public static boolean isUsable(WifiItem entry) {
        return entry != null && WifiHelper.isValidSsid(entry.ssid);
    }
}
