/*
 * Receives report events as ContentValues and keeps ReportDao in step with them. Counting reports
 * raise the count of an existing record, use-time reports append to it, and switch data replaces
 * its record. After a save, realtime reports and new one-time reports start an on-demand pass
 * through ReportManager.triggerReport. query, getType and update do nothing, and callers never
 * learn the outcome of insert or delete.
 */
package com.bridera.wifi.common.report;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridera.wifi.ThreadPoolManager;
import com.bridera.wifi.WifiLog;
import com.bridera.wifi.common.storage.DaoFactory;
import com.bridera.wifi.common.storage.ReportDao;
import com.bridera.wifi.common.storage.SPCloudDao;

/**
 * insert and delete return at once and do their work on ThreadPoolManager while holding
 * ReportManager.syncLock. This keeps storage changes from interleaving with report passes run by
 * reportAsync.
 */
public class ReportProvider extends ContentProvider {

    private static final String TAG = ReportProvider.class.getSimpleName();

    public static Uri CONTENT_URI = Uri.parse("content://com.bridera.wifi.ReportProvider");

    private ReportDao storage;

    @Override
    public boolean onCreate() {
        storage = new ReportDao(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        Runnable saveTask = new Runnable() {
            @Override
            public void run() {
                synchronized (ReportManager.syncLock) {
                    processSave(values);
                }
            }
        };

        ThreadPoolManager.getInstance().addTask(saveTask, "reportSave");
        return null;
    }

    @Override
    public int delete(Uri uri, final String selection, final String[] selectionArgs) {
        Runnable deleteTask = new Runnable() {
            @Override
            public void run() {
                synchronized (ReportManager.syncLock) {
                    int result = -1;
                    try {
                        // The id comes from selectionArgs[0]. Null or empty args, or a non-numeric
                        // value, throw an exception that is swallowed and leaves -1, so nothing is
                        // deleted.
                        result = Integer.parseInt(selectionArgs[0]);
                    } catch (Exception e) {
                    }

                    if (result >= 0) {
                        // Runs before deleteReport because it looks up the existing record to
                        // decide whether anything changed.
                        updateSwitchFlag(result, null, true);
                        storage.deleteReport(result);
                    }
                }
            }
        };

        ThreadPoolManager.getInstance().addTask(deleteTask, "reportDelete");
        // Returns -1 at once; the actual delete happens later on the pool.
        return -1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    private void processSave(ContentValues values) {
        SPCloudDao cloudDao = DaoFactory.getDao(getContext(), SPCloudDao.class);

        // getAsInteger returns null for a missing or unconvertible key, and unboxing that null
        // throws NullPointerException inside the pool task, so the save is dropped.
        int reportType = values.getAsInteger("reportType");
        int reportId = values.getAsInteger("report_id");
        int sendType = values.getAsInteger("sendType");

        WifiLog.debug(TAG, "processSave -- reportType:" + reportType + ", reportId:" + reportId + ", sendType:" + sendType);

        if (reportType == 1) {
            // An existing counting record is updated only when the new event carries no data or is
            // a use-time report (sendType 3); in every other case insertReport is called.
            if (storage.hasReport(reportId)
                    && (!ReportUtils.hasReportData(values) || sendType == 3)) {
                if (sendType == 3) {
                    // use-time report, append the new use time to the stored data
                    String toAdd = values.getAsString("data2");

                    int result = storage.addToReportData(reportId, toAdd);
                    WifiLog.debug("LockerReportManager", "" + reportId
                            + " , op update : " + result + ", add useTime: "
                            + toAdd);
                } else {
                    // counting report, need to increase the count value
                    int result = storage.incrementReportCount(reportId);
                    WifiLog.debug("LockerReportManager", "" + reportId
                            + " , op update : " + result);
                }
            } else {
                long result = storage.insertReport(values);
                WifiLog.debug("LockerReportManager", "" + reportId
                        + " ,op inserReportEntity : " + result);
            }
        } else {
            // Any reportType other than 1 is treated as switch data. The flag is updated from
            // extra, then the old record is deleted and the new one inserted, so one record
            // remains per id.
            String extra = values.getAsString("extra");
            updateSwitchFlag(reportId, extra, false);

            // switch data
            storage.deleteReport(reportId);
            storage.insertReport(values);
        }

        if (sendType == 1) {
            // realtime report, trigger report immediately
            ReportManager.triggerReport(true);
        } else if (sendType == 2) {
            // one-time report, force a report only when it's new
            String reportInfoNow = cloudDao.getString(
                    SPCloudDao.REPORT_INFO_NOW_ONE, "");

            // An id already in the sent one-time list starts only a scheduled pass, which still
            // waits for the 4-hour interval, while a new id forces an on-demand pass. Other
            // sendType values start no pass.
            if ((reportInfoNow + ",").contains("," + reportId + ",")) {
                ReportManager.triggerReport(false);
            } else {
                ReportManager.triggerReport(true);
            }
        }
    }

    /**
     * Sets HAS_SWITCH_DATA_CHANGED, which ReportChecker reads. For a delete the flag is true when
     * the record exists; for a save it is true when there is no record yet or its non-null extra
     * differs from newExtra. The result is written either way, so an unchanged save clears a flag
     * left by an earlier change.
     */
    private void updateSwitchFlag(int id, String newExtra, boolean isDelete) {
        boolean hasChange = false;
        ReportDao.ReportRecord existing = storage.getReportById(id);

        if (isDelete) {
            if (existing != null) {
                hasChange = true;
            }
        } else {
            if (existing == null || (existing.extra != null && !existing.extra.equals(newExtra))) {
                hasChange = true;
            }
        }

        SPCloudDao spDao = DaoFactory.getDao(getContext(), SPCloudDao.class);
        spDao.putBoolean(SPCloudDao.HAS_SWITCH_DATA_CHANGED, hasChange);
    }

}
