/*
 * Static getters and setters for flags and one timestamp in the AbsSPDao store named "wificommon".
 * Each helper goes through the shared instance that DaoFactory builds with SdkCore's context.
 * Booleans default to false and the timestamp to 0. isOldUser instead reads the first-start time
 * from the SPCloudDao store and compares calendar days.
 */
package com.raltara.dao;

import android.content.Context;

import com.bridera.wifi.DateUtils;
import com.bridera.wifi.common.storage.AbsSPDao;
import com.bridera.wifi.common.storage.DaoFactory;
import com.bridera.wifi.common.storage.SPCloudDao;

import pelmelix.common.SdkCore;

public class SPWiFiCommonDao extends AbsSPDao {

    private static final String HAS_CREATE_MAIN_SHORTCUT = "HAS_CREATE_MAIN_SHORTCUT";

    private static final String HAS_WIFI_UI_INVOKED = "HAS_WIFI_UI_INVOKED";

    private static final String HAS_PORTAL_INVOKED = "HAS_PORTAL_INVOKED";

    private static final String HAS_PORTAL_REPORTED = "HAS_PORTAL_REPORTED";

    /**
     * Despite its name, this key holds a long timestamp that the LastShowNoDataNetwork pair writes
     * and reads.
     */
    private static final String SHOW_NO_DATA_NETWORK_TODAY = "SHOW_NO_DATA_NETWORK_TODAY";

    /**
     * Lookups use this string, which is spelled differently from the constant's name.
     */
    public static final String IS_PORTAL_INVOKED_FROM_INSIDE =
            "IS_PORTAL_INVIOKED_FROM_INSIDE";

    public SPWiFiCommonDao(Context context) {
        super(context, "wificommon");
    }

    /**
     * Returns null if DaoFactory fails to construct it, and then every helper below throws
     * NullPointerException.
     */
    public static SPWiFiCommonDao getInstance() {
        return DaoFactory.getDao(SdkCore.getContext(), SPWiFiCommonDao.class);
    }

    public static void setHasCreateMainShortcut(boolean val) {
        getInstance().putBoolean(HAS_CREATE_MAIN_SHORTCUT, val);
    }

    public static boolean hasCreateMainShortcut() {
        return getInstance().getBoolean(HAS_CREATE_MAIN_SHORTCUT, false);
    }

    public static void setWifiUiInvoked(boolean hasWifiUiInvoked) {
        getInstance().putBoolean(HAS_WIFI_UI_INVOKED, hasWifiUiInvoked);
    }

    public static boolean hasWifiUiInvoked() {
        return getInstance().getBoolean(HAS_WIFI_UI_INVOKED, false);
    }

    public static void setPortalInvoked(boolean hasPortalInvoked) {
        getInstance().putBoolean(HAS_PORTAL_INVOKED, hasPortalInvoked);
    }

    public static boolean hasPortalInvoked() {
        return getInstance().getBoolean(HAS_PORTAL_INVOKED, false);
    }

    public static long getLastShowNoDataNetwork() {
        return getInstance().getLong(SHOW_NO_DATA_NETWORK_TODAY, 0L);
    }
    public static void setLastShowNoDataNetwork(long time) {
        getInstance().putLong(SHOW_NO_DATA_NETWORK_TODAY, time);
    }
    public static boolean isPortalInvokedFromInside() {
        return getInstance().getBoolean(IS_PORTAL_INVOKED_FROM_INSIDE, false);
    }
    public static void setPortalInvokedFromInside(boolean isPortalInvokeFromInside) {
        getInstance().putBoolean(IS_PORTAL_INVOKED_FROM_INSIDE, isPortalInvokeFromInside);
    }

    public static void setPortalReported(boolean reported) {
        getInstance().putBoolean(HAS_PORTAL_REPORTED, reported);
    }

    public static boolean hasPortalReported() {
        return getInstance().getBoolean(HAS_PORTAL_REPORTED, false);
    }

    /**
     * True when the first start time in SPCloudDao is recorded and lies on an earlier day.
     */
    public static boolean isOldUser() {
        long firstStart = DaoFactory.getDao(SdkCore.getContext(), SPCloudDao.class).getLong(SPCloudDao.FIRST_START_TIME, 0L);
        long now = System.currentTimeMillis();
        // Returns false when the time is 0 (never recorded) or lies after now. A first start
        // yesterday gives true, and one earlier today gives false.
        return firstStart != 0L && firstStart < now && !DateUtils.isSameDay(firstStart, now);
    }
}
