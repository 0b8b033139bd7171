/*
 * Decides whether switch data joins a scheduled report pass: true when the stored changed flag is
 * set, or when the last successful report time falls on a different day than now.
 */
package com.bridera.wifi.common.report;

import android.content.Context;

import com.bridera.wifi.DateUtils;
import com.bridera.wifi.common.storage.DaoFactory;
import com.bridera.wifi.common.storage.SPCloudDao;

import java.util.Date;

public class ReportChecker {

    public static boolean needsReport(Context context) {
        SPCloudDao spDao = DaoFactory.getDao(context, SPCloudDao.class);
        // With no stored time, the default 0 is the epoch, which is never today, so the first
        // check returns true.
        long lastUpdate = spDao.getLong(SPCloudDao.REPORT_USAGE_INFO_TIME, 0);
        boolean hasSwitchDataChanged = spDao.getBoolean(
                SPCloudDao.HAS_SWITCH_DATA_CHANGED, false);

        // report switch data once a day
        return hasSwitchDataChanged
                || !DateUtils.isSameDay(new Date(), new Date(lastUpdate));
    }

}
