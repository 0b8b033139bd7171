package com.bridera.wifi;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import pelmelix.bg.module.wificonnect.y;

public class WifiListSorter {

    /**
     * Sort scan results by signal strength in descending order (strongest first).
     */
    public static void sortBySignalDesc(List<y> list) {
        Collections.sort(list, new Comparator<y>() {
            @Override
            public int compare(y lhs, y rhs) {
                // Negating the comparison gives descending order of d.
                return 0 - Integer.valueOf(lhs.d)
                        .compareTo(Integer.valueOf(rhs.d));
            }
        });
    }

    /**
     * Sort by SSID lexicographically, then by signal desc within same SSID,
     * then remove duplicates (keep strongest per SSID).
     */
    public static void sortAndDedupeBySsid(List<y> list) {
        Collections.sort(list, new Comparator<y>() {
            @Override
            public int compare(y lhs, y rhs) {
                // a must be non-null here; removeEmptySsid drops items whose a is null.
                int ssidCmp = lhs.a.compareTo(rhs.a);
                if (ssidCmp == 0) {
                    return 0 - Integer.valueOf(lhs.d)
                            .compareTo(Integer.valueOf(rhs.d));
                }
                return ssidCmp;
            }
        });

        // After sorting, the first item of each run of equal a has the highest d, and later ones
        // are removed. For example, [A d=5, A d=3, B d=4] keeps A d=5 and B d=4. The list must
        // support Iterator.remove.
        String prevSsid = null;
        Iterator<y> iter = list.iterator();
        if (iter.hasNext()) {
            prevSsid = ((y) iter.next()).a;
        }
        while (iter.hasNext()) {
            y current = iter.next();
            if (current.a.equals(prevSsid)) {
                iter.remove();
            } else {
                prevSsid = current.a;
            }
        }
    }

    /**
     * Remove entries with empty or null SSID.
     */
    public static void removeEmptySsid(List<y> list) {
        Iterator<y> iter = list.iterator();
        while (iter.hasNext()) {
            y item = iter.next();
            if (item.a == null || item.a.equals("")) {
                iter.remove();
            }
        }
    }

    /**
     * Sort by state: entries with state 2 first, state 3 second, others last.
     */
    public static void sortByConnectState(List<y> list) {
        Collections.sort(list, new Comparator<y>() {
            @Override
            public int compare(y lhs, y rhs) {
                // Equal ranks return 0. Collections.sort is stable, so an earlier order, such as
                // by d, survives within each rank.
                if (lhs.g == 2 && rhs.g != 2) {
                    return -1;
                }
                if (lhs.g == 2 || rhs.g != 2) {
                    return (lhs.g != 3 || rhs.g == 3)
                            ? ((lhs.g != 3 && rhs.g == 3) ? 1 : 0)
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
