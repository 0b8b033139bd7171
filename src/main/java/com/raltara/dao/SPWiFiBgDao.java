/*
 * Keeps one boolean flag in the AbsSPDao store named "SPWiFiBgDao"; the static helpers get the
 * shared instance from DaoFactory with SdkCore's context and read the flag with a default of
 * false.
 */
package com.raltara.dao;

import android.content.Context;

import com.bridera.wifi.common.storage.AbsSPDao;
import com.bridera.wifi.common.storage.DaoFactory;

import pelmelix.common.SdkCore;

public class SPWiFiBgDao extends AbsSPDao {

    private static final String HAS_PORTAL_INVOKED = "HAS_PORTAL_INVOKED";

    public SPWiFiBgDao(Context context) {
        super(context, "SPWiFiBgDao");
    }

    /**
     * Returns null if DaoFactory could not build it, and then both helpers throw
     * NullPointerException.
     */
    public static SPWiFiBgDao getInstance() {
        return DaoFactory.getDao(SdkCore.getContext(), SPWiFiBgDao.class);
    }

    public static void setPortalInvoked(boolean hasPortalInvoked) {
        getInstance().putBoolean(HAS_PORTAL_INVOKED, hasPortalInvoked);
    }

    public static boolean hasPortalInvoked() {
        return getInstance().getBoolean(HAS_PORTAL_INVOKED, false);
    }
}
