package com.bridera.wifi;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bridera.wifi.common.storage.DaoFactory;
import com.bridera.wifi.common.storage.SPCloudDao;

import java.util.UUID;

/**
 * Device identity for cloud requests.
 */
public class DeviceUtil {

    /**
     * A random id made on first use and kept in SPCloudDao's GUID_V2.
     */
    public static synchronized String getDeviceId(Context context) {
        SPCloudDao dao = DaoFactory.getDao(context, SPCloudDao.class);
        String id = dao.getString(SPCloudDao.GUID_V2, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            dao.putString(SPCloudDao.GUID_V2, id);
        }
        return id;
    }

    /**
     * The signed-in user's token. This app has no user accounts, so there is none (null).
     */
    public static String getUserToken(Context context) {
        return null;
    }

    /**
     * The prefix of the request signature: the app's package name.
     */
    public static String getSignPrefix(Context context) {
        return context.getPackageName();
    }

    public static boolean isRoaming(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isNetworkRoaming();
    }
}
