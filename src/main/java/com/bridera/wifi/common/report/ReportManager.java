/*
 * Collects stored report records and sends them to the server, once per product config. The single
 * instance built by init registers ReportorReceiver and two repeating alarms. The receiver and
 * ReportProvider call triggerReport, which queues execReport on ThreadPoolManager under syncLock,
 * the same lock ReportProvider takes around its storage changes. Each pass gathers records for
 * every config, packs them into a ReportRequest with fillReportItems, sends it and blocks until
 * the callback runs. On success the sent records are deleted and one-time ids are remembered in
 * SPCloudDao.
 */
package com.bridera.wifi.common.report;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.bridera.wifi.BaseMessage;
import com.bridera.wifi.NetworkSender;
import com.bridera.wifi.ReportHeader;
import com.bridera.wifi.ReportItem;
import com.bridera.wifi.ReportRequest;
import com.bridera.wifi.ResponseCallback;
import com.bridera.wifi.ThreadPoolManager;
import com.bridera.wifi.WifiLog;
import com.bridera.wifi.common.storage.DaoFactory;
import com.bridera.wifi.common.storage.ReportDao;
import com.bridera.wifi.common.storage.SPCloudDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

public class ReportManager {

    private static ReportManager instance;
    /**
     * Shared with ReportProvider so that report passes and the inserts and deletes on stored
     * records run one at a time.
     */
    public static Object syncLock = new Object();

    private Context context;
    private ReportDao reportStorage;
    private SPCloudDao cloudDao;
    private NetworkSender sender;
    private ReportIdFilter filter;

    /**
     * Only the first call builds the instance; later calls are ignored, even when they pass a
     * different context.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager(context);
                }
            }
        }
    }

    private ReportManager(Context context) {
        this.context = context;
        cloudDao = DaoFactory.getDao(this.context, SPCloudDao.class);
        reportStorage = new ReportDao(context);
        // May be null here; execReport tries to fetch the sender again before each send.
        sender = pelmelix.common.SdkCore.getNetworkSender();

        /*
         * register system events receiver
         */
        ReportorReceiver receiver = new ReportorReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // These custom actions match the Intents the two alarms broadcast, so ReportorReceiver
        // gets the timer events.
        intentFilter.addAction("com.bridera.reportor.ACTION_REPORT_TIMER");
        intentFilter.addAction("com.bridera.reportor.ACTION_STATE_CHECK_TIMER");
        context.registerReceiver(receiver, intentFilter);

        /*
         * set timed tasks
         */
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        /*
         * timed report event
         */
        Intent reportIntent = new Intent("com.bridera.reportor.ACTION_REPORT_TIMER");
        // Both PendingIntents use request code 0 but different actions, so they remain separate
        // alarms.
        PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0,
                reportIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The first report broadcast fires 10 seconds from now and repeats every 14,400,000 ms (4
        // hours); RTC does not wake the device, so a broadcast that falls due while it sleeps is
        // delivered after it wakes.
        alarmManager.setRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + 10 * 1000, 60 * 60 * 4 * 1000,
                pendIntent); // every 4 hour

        // timed state check event
        Intent stateCheckIntent = new Intent(
                "com.bridera.reportor.ACTION_STATE_CHECK_TIMER");
        pendIntent = PendingIntent.getBroadcast(context, 0, stateCheckIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The state check starts 3 seconds from now and repeats hourly.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()
                + 3 * 1000, AlarmManager.INTERVAL_HOUR, pendIntent);
    }

    /**
     * Does nothing until init has run. force true runs an on-demand pass that skips the 4-hour
     * check.
     */
    public static void triggerReport(boolean force) {
        if (instance != null) {
            instance.reportAsync(force);
        }
    }

    /**
     * With onDemand true, sends the records from getSentReportList for each product. With false,
     * it first requires isReportDue and then gathers unsent records plus those from
     * getSentReports.
     */
    private void execReport(final boolean onDemand) {
        WifiLog.debug("REPORT", "start-execReport");

        // The current config comes first, followed by every registered one.
        List<ContextConfig> configs = new ArrayList<ContextConfig>();
        configs.add(ContextConfig.getCurrent());
        configs.addAll(ContextConfig.getConfigs().values());

        for (ContextConfig config : configs) {
            List<ReportDao.ReportRecord> pendingReports = new ArrayList<ReportDao.ReportRecord>();
            if (!onDemand) {
                // Returns from the whole pass, not only this config, so no product is sent while
                // the interval has not elapsed.
                if (!isReportDue()) {
                    Log.w("REPORT", "not beyond 4 hour!");
                    return;
                }
                pendingReports.addAll(reportStorage.getUnsentReports(
                        config.getProductId(),
                        1));

                // The flag is cleared as soon as these records are gathered, before the send
                // result is known.
                if (ReportChecker.needsReport(context)) {
                    WifiLog.debug("REPORT", "report Switch DATA...");
                    pendingReports.addAll(reportStorage.getUnsentReports(
                            config.getProductId(),
                            0));
                    DaoFactory.getDao(context, SPCloudDao.class)
                            .putBoolean(
                                    SPCloudDao.HAS_SWITCH_DATA_CHANGED, false);
                }

                pendingReports.addAll(reportStorage.getSentReports(config
                        .getProductId()));

            } else {
                pendingReports = reportStorage.getSentReportList(config
                        .getProductId());
            }

            // A product with nothing to send is skipped without a request.
            if (pendingReports.size() == 0) {
                continue;
            }

            final List<Integer> reportIds = new ArrayList<Integer>();
            final List<Integer> oneTimeReportIds = new ArrayList<Integer>();
            final ReportRequest reportRequest = new ReportRequest();
            reportRequest.items = new ArrayList<ReportItem>();

            // The current product's request carries no header; every other product gets one built
            // from its own config.
            if (config.getProductId() != ContextConfig.getCurrent()
                    .getProductId()) {
                reportRequest.header = new ReportHeader();
                reportRequest.header.productId = config.getProductId();
                reportRequest.header.locCode = config.getLocCode();
                reportRequest.header.appVersion = config.getAppVersion();
                reportRequest.header.channelId = config.getChannelId();
                reportRequest.header.extra = config.getExtra();
            }

            fillReportItems(pendingReports, reportRequest.items, reportIds,
                    oneTimeReportIds, config.getChannelId());

            if (sender == null) {
                sender = pelmelix.common.SdkCore.getNetworkSender();
            }
            // Without a sender the loop ends, and this product's records and those of any later
            // products stay stored for the next pass.
            if (sender == null) {
                break;
            }
            WifiLog.debug("REPORT", "-- ready to sendShark");
            // The semaphore starts with one permit, which is taken here, so the second acquire
            // below blocks this pool thread until onFinish releases it. The pass therefore sends
            // one product at a time while holding syncLock.
            final Semaphore sem = new Semaphore(1);
            try {
                sem.acquire();
                sender.sendShark(3651, reportRequest, null,
                        1, new ResponseCallback() {

                            @Override
                            public void onFinish(int cmd, int seq,
                                                 int retCode, int dataRetCode,
                                                 BaseMessage response) {
                                WifiLog.debug("REPORT", "locker shark retCode: " + retCode + " dataRetCode: "
                                        + dataRetCode);

                                // Any non-zero retCode leaves the records stored, so a later pass
                                // picks them up again.
                                if (retCode == 0) {
                                    if (!onDemand) {
                                        // Only scheduled passes move the 4-hour clock, so an
                                        // on-demand send does not delay the next timed report.
                                        cloudDao.putLong(SPCloudDao.REPORT_USAGE_INFO_TIME,
                                                System.currentTimeMillis());
                                    }

                                    reportStorage.deleteByReportIds(reportIds);

                                    for (Integer reportId : oneTimeReportIds) {
                                        // remember the one-time reports that were sent
                                        String reportInfoNow = cloudDao
                                                .getString(
                                                        SPCloudDao.REPORT_INFO_NOW_ONE,
                                                        "");
                                        // Ids are kept as a comma-led list such as ",7,12".
                                        // Wrapping both sides in commas keeps id 1 from matching,
                                        // because ",7,12," does not contain ",1,".
                                        if ((reportInfoNow + ",").contains(","
                                                + reportId + ",")) {
                                            continue;
                                        }
                                        reportInfoNow += "," + reportId;
                                        cloudDao.putString(
                                                SPCloudDao.REPORT_INFO_NOW_ONE,
                                                reportInfoNow);
                                    }
                                    WifiLog.info("REPORT",
                                            "reportInfo success!");
                                }

                                // Released whatever the return code, so a failed send still
                                // unblocks the waiting thread.
                                sem.release();

                            }
                        });

                // wait until the callback has released the semaphore
                sem.acquire();
                sem.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            WifiLog.debug("REPORT", "-- sendShark end");
        }
    }

    public void reportAsync(final boolean resend) {
        Runnable reportTask = new Runnable() {
            @Override
            public void run() {
                synchronized (syncLock) {
                    ReportManager.this.execReport(resend);
                }
            }
        };
        ThreadPoolManager.getInstance().addTask(reportTask, "reportAsync");
    }

    /**
     * True when more than 14,400,000 ms (4 hours) have passed since the last successful scheduled
     * send, or when the stored time is later than now, as after a clock change. For example, a
     * send 3 hours ago gives false and one 5 hours ago gives true.
     */
    private boolean isReportDue() {
        long last = cloudDao.getLong(SPCloudDao.REPORT_USAGE_INFO_TIME, 0);
        return (System.currentTimeMillis() - last > 4 * 60 * 60 * 1000)
                || last > System.currentTimeMillis();
    }

    /**
     * Turns records into ReportItems in list order and collects their ids, stopping before the
     * serialized total would reach maxLength. Records left out are not in reportIds, so they are
     * not deleted and wait for a later pass.
     */
    private void fillReportItems(List<ReportDao.ReportRecord> reportRecords,
                                 ArrayList<ReportItem> targetItems, List<Integer> reportIds,
                                 List<Integer> oneTimeReportIds, String channelId) {
        // 1,024,000 bytes. Because the check uses >=, a batch never reaches this size, and if the
        // first item alone is that large the list stays empty.
        final int maxLength = 1024 * 1000;
        int accumulatedLength = 0;

        for (final ReportDao.ReportRecord reportRecord : reportRecords) {
            WifiLog.info("REPORT", "reportId:" + reportRecord.reportId + "-product:" + reportRecord.product + "-reportType:" + reportRecord.reportType + "-sendType:" + reportRecord.sendType + "-time:" + reportRecord.time + "-count:" + reportRecord.count + "-param:" + Arrays.toString(reportRecord.data) + "&" + reportRecord.extra);

            // Excluded records are skipped but stay stored, since their ids are never added to
            // reportIds.
            if (filter != null && filter.isExcluded(reportRecord.reportId)) {
                continue;
            }

            ReportItem item = new ReportItem();
            item.reportId = reportRecord.reportId;
            // The stored time is in milliseconds and the item carries whole seconds, so 5,999
            // becomes 5.
            item.time = (int) (reportRecord.time / 1000);
            item.count = reportRecord.count;

            if (reportRecord.hasData()) {
                // A non-empty extra is sent as is, split on commas. Otherwise the 23 standard
                // fields are built, data is written into index 13 onward, and each field is
                // escaped and joined with a trailing |, giving a string like "0|1|...|" that is
                // then split on commas.
                if (reportRecord.extra != null && reportRecord.extra.length() > 0) {
                    item.params = splitParams(reportRecord.extra);
                } else {
                    String[] fields = ReportUtils.buildReportFields(channelId, null, null);
                    fields = ReportUtils.fillFields(fields, reportRecord.data);

                    String param = "";
                    for (int i = 0; i < fields.length; i++) {
                        param += ReportUtils.escapeField(fields[i]) + "|";
                    }
                    item.params = splitParams(param);
                }
            }

            // Each item is serialized here only to measure its size.
            int len = item.toByteArray().length;
            if (accumulatedLength + len >= maxLength) {
                break;
            }

            accumulatedLength += len;
            targetItems.add(item);
            reportIds.add(reportRecord.reportId);

            // one-time report
            if (reportRecord.sendType == 2) {
                oneTimeReportIds.add(reportRecord.reportId);
            }

            WifiLog.info("REPORT", "Ready to report to server id : " + reportRecord.reportId + ", " + reportRecord.extra);
        }
    }

    /**
     * Returns null for null or empty input, or when split yields no tokens, as for ",".
     * String.split drops trailing empty strings, so "a,b," gives [a, b].
     */
    private static ArrayList<String> splitParams(String data) {
        ArrayList<String> list = null;
        if (!TextUtils.isEmpty(data)) {
            String[] tokens = data.split(",");
            if (tokens != null && tokens.length > 0) {
                list = new ArrayList<String>();
                final int len = tokens.length;
                for (int i = 0; i < len; i++) {
                    list.add(tokens[i]);
                }
            }
        }

        return list;
    }

}
