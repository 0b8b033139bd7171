package com.bridera.wifi.common.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.bridera.wifi.ReportItem;
import com.bridera.wifi.common.storage.DaoFactory;
import com.bridera.wifi.common.storage.ReportDao;
import com.bridera.wifi.common.storage.SPCloudDao;
import com.raltara.ui.WifiSDKUIActivity;
import com.raltara.ipc.CoreTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import pelmelix.common.ConfigHook;
import pelmelix.common.SdkCore;
import stubs.CloudServerStandIn;

/** Usage reports from ReportCallbacks through ReportProvider and ReportManager to the cloud. */
@RunWith(RobolectricTestRunner.class)
public class ReportCallbacksTest {

    /**
     * One hour in milliseconds (3,600,000), used both for the time-zone offset and to back-date
     * the last-upload time by one or five hours.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private Application app;
    private CloudServerStandIn server;
    private ReportDao dao;
    private SPCloudDao sp;
    private long now;
    private TimeZone zone;
    /**
     * Incremented by the AppCallback's onStateCheck; only the state-check timer test reads it.
     */
    private int stateChecks;

    @Before
    public void setUp() throws Exception {
        // Runs before anything touches DaoFactory or the SDK, so no cached DAO, singleton or
        // config from an earlier test in this JVM is reused.
        CoreTestSupport.freshProcess();

        // A zone where it is about noon now, so that five hours back is still today.
        now = System.currentTimeMillis();
        // TimeZone.setDefault is JVM-wide, so the previous zone is kept here and put back in
        // tearDown.
        zone = TimeZone.getDefault();
        // The offset is 12 h minus the time since UTC midnight, so local time is now plus offset,
        // which is 12:00. For example, at 03:00 UTC the offset is +9 h. It always lies between -12
        // h and +12 h, which fits in an int. Five hours back is then 07:00, still the same local
        // day.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR - now % (24 * HOUR)), "noon"));

        app = RuntimeEnvironment.getApplication();
        // Started before the SDK so that its port can be passed to startSdk.
        server = CloudServerStandIn.start(0);
        dao = new ReportDao(app);
        // Taken after freshProcess has emptied the DAO cache, so this is the instance the SDK
        // under test also gets.
        sp = DaoFactory.getDao(app, SPCloudDao.class);
        SdkCore.setDebugEnabled(true);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        server.stop();
    }

    /** Starts the SDK as the app does, talking to the given port of the test host. */
    private void startSdk(final int port) {
        // Must be called inside each test, after setUp, so the hook sees the port of this test's
        // server.
        SdkCore.start(app, new ConfigHook() {
            @Override
            public HashMap<String, String> configure(Map<String, String> params) {
                // The incoming params are copied so every other key keeps its value and only the
                // server address is replaced.
                HashMap<String, String> map = new HashMap<String, String>(params);
                map.put("tcp_server_address", "sdk-test.example:" + port);
                return map;
            }
        }, new SdkCore.AppCallback() {
            @Override
            public void onStateCheck() {
                stateChecks++;
            }
        });
    }

    /**
     * Polls until any log line under the tag contains the text as a substring; fails after
     * CoreTestSupport.await's ten seconds.
     */
    private void awaitLog(final String tag, final String text) throws Exception {
        CoreTestSupport.await(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text)));
    }

    /**
     * Gathers every stored row with this report id from the unsent lists of types 0 and 1 and from
     * the sent list, all queried with 1 as their first argument. An empty result means the row was
     * never stored or has been removed after an upload.
     */
    private List<ReportDao.ReportRecord> rows(int id) {
        List<ReportDao.ReportRecord> all = new ArrayList<ReportDao.ReportRecord>();
        for (int type = 0; type <= 1; type++) {
            all.addAll(dao.getUnsentReports(1, type));
        }
        // Sent rows are included too, so a report that was uploaded but kept as sent still counts
        // as present.
        all.addAll(dao.getSentReports(1));
        List<ReportDao.ReportRecord> found = new ArrayList<ReportDao.ReportRecord>();
        for (ReportDao.ReportRecord record : all) {
            if (record.reportId == id) {
                found.add(record);
            }
        }
        return found;
    }

    /**
     * Ids of every report the server has received, in order, with duplicates kept.
     */
    private List<Integer> receivedIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (ReportItem item : server.receivedReports()) {
            ids.add(item.reportId);
        }
        return ids;
    }

    /**
     * Writes through the content provider rather than ReportCallbacks, so a test can pick
     * reportType and sendType directly. Product is always 1, which is what rows() asks for, and
     * time is the noon instant taken in setUp.
     */
    private void insert(int id, int reportType, int sendType, String extra, String data1, String data2) {
        ContentValues values = new ContentValues();
        values.put("report_id", id);
        values.put("reportType", reportType);
        values.put("sendType", sendType);
        values.put("product", 1);
        values.put("time", now);
        values.put("count", 1);
        values.put("extra", extra);
        values.put("data1", data1);
        values.put("data2", data2);
        app.getContentResolver().insert(ReportProvider.CONTENT_URI, values);
    }

    @Test
    public void countingReportRaisesCountWhileValueReportsAddRows() throws Exception {
        startSdk(server.getPort());
        ReportCallbacks.report(399406, false);
        ReportCallbacks.report(399406, false);
        ReportCallbacks.report(399424, "1500", false);
        ReportCallbacks.report(399424, "2000", false);

        // Polled as one condition because the merge into a count of 2 and the two separate value
        // rows are both seen only after the main looper has run.
        CoreTestSupport.await(() -> rows(399406).size() == 1 && rows(399406).get(0).count == 2
                && rows(399424).size() == 2);
        assertEquals(0, rows(399406).get(0).sendType);
        List<String> values = new ArrayList<String>();
        for (ReportDao.ReportRecord record : rows(399424)) {
            values.add(record.data[0]);
        }
        assertTrue(values.contains("1500") && values.contains("2000"));
        // No realtime flag and no timer broadcast, so nothing may have reached the server yet.
        assertTrue(server.receivedReports().isEmpty());
    }

    @Test
    public void useTimeReportAddsToStoredTotal() throws Exception {
        startSdk(server.getPort());
        // Two use-time rows for the same id merge into one: data1 adds 1 + 1 = 2, and data2 adds
        // 300 + 50 = 350.
        insert(399500, 1, 3, null, "1", "300");
        insert(399500, 1, 3, null, "1", "50");

        CoreTestSupport.await(() -> rows(399500).size() == 1 && "350".equals(rows(399500).get(0).data[1]));
        assertEquals("2", rows(399500).get(0).data[0]);
    }

    @Test
    public void switchReportReplacesRowAndFlagsChangedExtra() throws Exception {
        startSdk(server.getPort());
        // The first switch row sets HAS_SWITCH_DATA_CHANGED; the same extra again clears it; a
        // different extra sets it again and replaces the single row.
        insert(399501, 0, 0, "on", null, null);
        CoreTestSupport.await(() -> rows(399501).size() == 1);
        assertTrue(sp.getBoolean("HAS_SWITCH_DATA_CHANGED", false));

        insert(399501, 0, 0, "on", null, null);
        // The default is true, so the wait ends only once the flag has really been written as
        // false.
        CoreTestSupport.await(() -> !sp.getBoolean("HAS_SWITCH_DATA_CHANGED", true));

        insert(399501, 0, 0, "off", null, null);
        CoreTestSupport.await(() -> sp.getBoolean("HAS_SWITCH_DATA_CHANGED", false)
                && rows(399501).size() == 1 && "off".equals(rows(399501).get(0).extra));
    }

    @Test
    public void realtimeReportIsUploadedAtOnce() throws Exception {
        startSdk(server.getPort());
        // The realtime flag uploads this report at once; the row is expected to be deleted after a
        // successful upload.
        ReportCallbacks.report(399406, true);

        CoreTestSupport.await(() -> receivedIds().contains(399406) && rows(399406).isEmpty());
        // an on-demand pass leaves the four-hour schedule alone
        assertEquals(0, sp.getLong("REPORT_USAGE_INFO_TIME", 0));
    }

    @Test
    public void reportsOfAnotherProductGoWhenTheCurrentOneHasNone() throws Exception {
        startSdk(server.getPort());
        // A second product is registered so that its row can be chosen when product 1 has nothing
        // to send.
        ContextConfig.register(new ContextConfig(app, 2, "other", "lc", "", 1));
        try {
            ContentValues values = new ContentValues();
            values.put("report_id", 399503);
            values.put("reportType", 1);
            values.put("sendType", 1);
            values.put("product", 2);
            values.put("time", now);
            values.put("count", 1);
            app.getContentResolver().insert(ReportProvider.CONTENT_URI, values);
            CoreTestSupport.await(() -> receivedIds().contains(399503));
        } finally {
            // freshProcess does not reset ContextConfig, so the registration is removed here even
            // if the wait fails.
            ContextConfig.getConfigs().remove(2);
        }
    }

    @Test
    public void newOneTimeReportIsUploadedAtOnceAndRemembered() throws Exception {
        startSdk(server.getPort());
        // just sent on schedule, so only the one-time rule can start this upload
        sp.putLong("REPORT_USAGE_INFO_TIME", now);
        // sendType 2 marks a one-time report; the schedule was just reset above, so an upload here
        // comes from the one-time rule.
        insert(399502, 1, 2, null, null, null);

        CoreTestSupport.await(() -> receivedIds().contains(399502) && rows(399502).isEmpty());
        // Once sent, the id is recorded in REPORT_INFO_NOW_ONE; the empty default only serves the
        // contains check before the key exists.
        CoreTestSupport.await(() -> sp.getString("REPORT_INFO_NOW_ONE", "").contains("399502"));
    }

    @Test
    public void timerUploadsStoredReportsOnlyAfterFourHours() throws Exception {
        startSdk(server.getPort());
        // The last upload one hour ago is inside the four-hour window, so the timer below must
        // decline.
        sp.putLong("REPORT_USAGE_INFO_TIME", now - HOUR);
        ReportCallbacks.report(399406, false);
        CoreTestSupport.await(() -> rows(399406).size() == 1);

        // A timer pass inside the window only logs and leaves the stored row in place.
        app.sendBroadcast(new Intent("com.bridera.reportor.ACTION_REPORT_TIMER"));
        awaitLog("REPORT", "not beyond 4 hour!");
        assertEquals(1, rows(399406).size());

        // Five hours back is past the window but still today, given the noon zone from setUp.
        sp.putLong("REPORT_USAGE_INFO_TIME", now - 5 * HOUR);
        // Screen off is a second trigger for the same scheduled pass.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        CoreTestSupport.await(() -> receivedIds().contains(399406) && rows(399406).isEmpty());
        // A successful scheduled pass moves the last-upload time forward to at least the setUp
        // instant.
        CoreTestSupport.await(() -> sp.getLong("REPORT_USAGE_INFO_TIME", 0) >= now);
    }

    @Test
    public void switchDataGoesOnlyOnceADayOrWhenChanged() throws Exception {
        startSdk(server.getPort());
        insert(399501, 0, 0, "on", null, null);
        ReportCallbacks.report(399406, false);
        // Both rows must be stored before the flag is reset, because inserting the switch row sets
        // the flag again.
        CoreTestSupport.await(() -> rows(399501).size() == 1 && rows(399406).size() == 1);
        // With the flag off and an upload earlier today, switch data counts as already sent for
        // the day.
        sp.putBoolean("HAS_SWITCH_DATA_CHANGED", false);
        // sent earlier today, but more than four hours ago
        sp.putLong("REPORT_USAGE_INFO_TIME", now - 5 * HOUR);

        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // A Wi-Fi NetworkInfo in the CONNECTED state, carried under the "networkInfo" extra, makes
        // this broadcast a Wi-Fi connect.
        connected.putExtra("networkInfo", ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(connected);
        // The counting report goes on the connect, while the unchanged switch row stays stored.
        CoreTestSupport.await(() -> receivedIds().contains(399406) && rows(399406).isEmpty());
        assertFalse(receivedIds().contains(399501));
        assertEquals(1, rows(399501).size());

        // A changed flag lets switch data go again on the same day, and a successful send clears
        // the flag.
        sp.putBoolean("HAS_SWITCH_DATA_CHANGED", true);
        sp.putLong("REPORT_USAGE_INFO_TIME", now - 5 * HOUR);
        app.sendBroadcast(new Intent("com.bridera.reportor.ACTION_REPORT_TIMER"));
        CoreTestSupport.await(() -> receivedIds().contains(399501) && rows(399501).isEmpty());
        assertFalse(sp.getBoolean("HAS_SWITCH_DATA_CHANGED", true));
    }

    @Test
    public void stateCheckTimerCallsTheAppCallback() throws Exception {
        startSdk(server.getPort());
        app.sendBroadcast(new Intent("com.bridera.reportor.ACTION_STATE_CHECK_TIMER"));
        CoreTestSupport.await(() -> stateChecks == 1);
    }

    @Test
    public void failedUploadKeepsRows() throws Exception {
        // The port is read before the server stops, so the SDK is pointed at a port where nothing
        // is listening.
        int port = server.getPort();
        server.stop();
        startSdk(port);
        ReportCallbacks.report(399406, true);

        // A failed upload is expected to log retCode -1 and to keep the row for a later pass.
        awaitLog("REPORT", "retCode: -1");
        assertEquals(1, rows(399406).size());
    }

    @Test
    public void uploadStopsBeforeTheSizeCap() throws Exception {
        startSdk(server.getPort());
        // A string of 400,000 'x' characters: new char[] starts as NUL characters, which are then
        // replaced.
        String big = new String(new char[400 * 1000]).replace('\0', 'x');
        for (int id = 399601; id <= 399603; id++) {
            ReportCallbacks.report(id, big, false);
        }
        CoreTestSupport.await(() -> rows(399603).size() == 1 && rows(399602).size() == 1 && rows(399601).size() == 1);

        app.sendBroadcast(new Intent("com.bridera.reportor.ACTION_REPORT_TIMER"));
        // The server is expected to receive two reports and keep one row, so a single pass stops
        // before it sends all three large reports.
        CoreTestSupport.await(() -> server.receivedReports().size() == 2
                && rows(399601).size() + rows(399602).size() + rows(399603).size() == 1);
    }

    @Test
    public void screenReportsEachOpenAndTheFirstVisitOnce() throws Exception {
        // No startSdk here: opening the screen alone stores the open count (399406) and the
        // first-visit report (399445).
        Robolectric.buildActivity(WifiSDKUIActivity.class).setup();
        CoreTestSupport.await(() -> rows(399406).size() == 1 && rows(399445).size() == 1);

        Robolectric.buildActivity(WifiSDKUIActivity.class).setup();
        // A second open raises the open count to 2; the sleep and idle below give any late write
        // to 399445 time to land before its count is checked.
        CoreTestSupport.await(() -> rows(399406).get(0).count == 2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(399445).get(0).count);
    }
}
