/*
 * Tests app start and the link between ForegroundService and BackgroundService, both running in
 * one Robolectric JVM. setUp resets statics and runs Application.onCreate. It builds the
 * ForegroundService and registers its binder, wrapped in a CrossProcessBinder given a pid one
 * above this process's, as the result of binding that component. It also gives WifiManager one
 * scan result. Each test then takes the INIT intent that onCreate started, builds
 * BackgroundService from it, and drives it with further start commands. Checks cover registered
 * receivers, bound connections, broadcasts, started activities and thread-pool log lines.
 */
package com.raltara.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.betterlife.wifi.R;
import com.bridera.wifi.WifiAvailabilityChecker;
import com.bridera.wifi.common.report.ReportCallbacks;
import com.bridera.wifi.common.storage.DaoFactory;
import com.bridera.wifi.common.storage.ReportDao;
import com.bridera.wifi.common.storage.SPCloudDao;
import com.raltara.dao.SPWiFiBgDao;
import com.raltara.dao.SPWiFiCommonDao;
import com.raltara.ipc.bg.BackgroundService;
import com.raltara.ipc.bg.ForegroundConnection;
import com.raltara.ipc.bg.WifiCommonReceiver;
import com.raltara.ipc.fg.ForegroundBinder;
import com.raltara.ipc.fg.ForegroundService;
import com.raltara.ui.WifiSDKUIActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import pelmelix.common.ConfigStore;
import pelmelix.common.SdkCore;
import stubs.CrossProcessBinder;

/** App start and the link between the foreground and background processes. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    /**
     * Counted among sent broadcasts and read back as a sticky broadcast to tell whether the UI has
     * been marked invoked.
     */
    private static final String UI_INVOKED = "com.raltara.ipc.fg.WIFI_UI_INVOKED";

    private Application app;
    private ForegroundService foreground;
    private ServiceController<BackgroundService> background;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CoreTestSupport.freshProcess();
        // The application starts as a phone starts it, now with nothing cached from other tests.
        shadowOf(app).clearStartedServices();
        app.onCreate();
        foreground = Robolectric.buildService(ForegroundService.class).create().get();
        // Any bindService to ForegroundService now connects to the foreground's real binder,
        // wrapped under another pid.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class),
                new CrossProcessBinder(foreground.onBind(new Intent()), Process.myPid() + 1));
        // One network around, so that each scan ends in a scan-results broadcast.
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Cafe", "a4:5e:60:0b:1c:ff", "[WPA2-PSK-CCMP]", -50, 2412)));
    }

    /**
     * Counts scan-results broadcasts sent so far; tests compare the count before and after a step.
     */
    private int scans() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Moves the paused main looper's clock forward and runs every task that falls due in that
     * time.
     */
    private void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Consumes the queued INIT start, so it works once per test. It creates the service and
     * delivers that intent with startId 1.
     */
    private void startBackground() {
        Intent init = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, BackgroundService.class), init.getComponent());
        assertEquals("com.raltara.ipc.bg.INIT_BG_SERVICE", init.getAction());
        background = Robolectric.buildService(BackgroundService.class, init).create().startCommand(0, 1);
    }

    /**
     * Calls onStartCommand directly with an action-only intent and flags 0, so no extras or
     * redelivery flag are set.
     */
    private void send(String action, int startId) {
        background.get().onStartCommand(new Intent(action), 0, startId);
    }

    private int uiInvokedBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += UI_INVOKED.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    /**
     * registerReceiver with a null receiver returns the current sticky intent for the action, so
     * this must only be called after INIT's broadcast has been sent.
     */
    private boolean stickyUiInvoked() {
        return app.registerReceiver(null, new IntentFilter(UI_INVOKED)).getBooleanExtra("wifi_ui_invoked", false);
    }

    @Test
    public void appStartConfiguresTheSdkAndStartsTheBackground() throws Exception {
        // onCreate records the first start time before the background is even started.
        assertNotEquals(0L, DaoFactory.getDao(app, SPCloudDao.class).getLong(SPCloudDao.FIRST_START_TIME, 0L));
        startBackground();
        // Runs the work the service queued on create, including the bind and the first broadcasts.
        shadowOf(Looper.getMainLooper()).idle();

        // The manifest's ENVIRONMENT "0" points the sender at the test host.
        assertEquals("sdk-test.example", ConfigStore.get("tcp_server_address"));
        assertEquals("LC0000000001", ConfigStore.get("lc"));
        assertEquals("100001", ConfigStore.get("channel"));
        assertEquals("1.0", ConfigStore.get("softversion"));
        assertEquals("http://sdk-test.example:20204/generate_204", ConfigStore.get("portal_url"));
        assertNotNull(ReportCallbacks.getCallback());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).get(0)
                instanceof WifiCommonReceiver);
        List<?> bound = shadowOf(app).getBoundServiceConnections();
        assertEquals(1, bound.size());
        assertTrue(bound.contains(ForegroundConnection.getInstance(app)));
        // INIT sends the invoked broadcast exactly once, with the flag still false.
        assertEquals(1, uiInvokedBroadcasts());
        assertFalse(stickyUiInvoked());
        assertNotNull("the background binder reached the foreground", remoteOfForegroundBinder());
        assertNotNull(field(WifiAvailabilityChecker.class, "listener", null));
        // Background scanning is on: the engine scans again after its interval.
        int scans = scans();
        // Five simulated minutes are enough for the engine's interval to fire at least one more
        // scan.
        idleFor(Duration.ofMinutes(5));
        assertTrue(scans() > scans);

        // A second INIT changes nothing.
        send("com.raltara.ipc.bg.INIT_BG_SERVICE", 2);
        // The counts from before the second INIT are unchanged: no second receiver, bind or
        // broadcast.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, uiInvokedBroadcasts());
    }

    @Test
    public void uiStartActionsOpenTheScreenAndMarkItInvokedOnce() {
        startBackground();
        // Sent before the bind has completed: queued, then sent in order once it has.
        send("com.raltara.ipc.fg.START_WIFI_UI", 2);
        Intent outer = new Intent("com.raltara.ipc.bg.ACTION_START_FG_FROM_OUTER");
        outer.putExtra("INTENT_FROM", 101);
        background.get().onStartCommand(outer, 0, 3);
        // Nothing starts before the looper runs, which shows both requests are held until the bind
        // completes.
        assertNull(shadowOf(app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric hands back the latest start first.
        Intent fromOuter = shadowOf(app).getNextStartedActivity();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, WifiSDKUIActivity.class), screen.getComponent());
        assertFalse(screen.hasExtra("INTENT_FROM"));
        assertEquals(new ComponentName(app, WifiSDKUIActivity.class), fromOuter.getComponent());
        assertEquals("com.raltara.ipc.fg.START_WIFI_UI_OUTER", fromOuter.getAction());
        assertEquals(101, fromOuter.getIntExtra("INTENT_FROM", -1));
        // The first UI start marks the UI as invoked in the shared store and in the sticky
        // broadcast.
        assertTrue(SPWiFiCommonDao.hasWifiUiInvoked());
        assertTrue(stickyUiInvoked());
        // INIT's broadcast and the first UI start's; the second UI start sends none.
        assertEquals(2, uiInvokedBroadcasts());

        // A redelivered UI start is not forwarded again.
        background.get().onStartCommand(new Intent("com.raltara.ipc.fg.START_WIFI_UI"),
                android.app.Service.START_FLAG_REDELIVERY, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aDeadBackgroundIsAskedToBindAgainAndAQuitEndsTheForeground() {
        startBackground();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so that the next started service can only be the rebind request.
        shadowOf(app).clearStartedServices();

        // One JVM has no binder deaths: the foreground's death recipient is called as the driver would.
        foreground.binderDied();
        shadowOf(Looper.getMainLooper()).idle();
        Intent rebind = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, BackgroundService.class), rebind.getComponent());
        assertEquals("com.raltara.ipc.bg.REQUEST_BACKGROUND_REBIND", rebind.getAction());
        // Delivering the rebind request makes the background bind once more, giving two bound
        // connections.
        background.get().onStartCommand(rebind, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());

        // DEINIT releases the engine: no Wi-Fi broadcasts are watched and no scans are made.
        send("com.raltara.ipc.bg.DEINIT_BG_SERVICE", 3);
        shadowOf(Looper.getMainLooper()).idle();
        // No receiver is left for scan results after DEINIT, and ten further simulated minutes add
        // no scans.
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).size());
        int scans = scans();
        idleFor(Duration.ofMinutes(10));
        assertEquals(scans, scans());

        // FORCE_QUIT is sent to the foreground service itself, which must then stop itself.
        foreground.onStartCommand(new Intent("com.raltara.ipc.fg.FOREGROUND_FORCE_QUIT"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(foreground).isStoppedBySelf());
    }

    @Test
    public void propertyCommandsReachTheBackgroundStoreForEachType() throws Exception {
        startBackground();
        shadowOf(Looper.getMainLooper()).idle();
        // Type codes 1 to 4 stand for int, String, long and boolean, matching the value each
        // bundle is given below.
        Bundle[] puts = {property("key1", 1), property("key2", 2), property("key3", 3), property("key4", 4)};
        puts[0].putInt("PROPERTY_VALUE", 7);
        puts[1].putString("PROPERTY_VALUE", "seven");
        puts[2].putLong("PROPERTY_VALUE", 7000000000L);
        puts[3].putBoolean("PROPERTY_VALUE", true);
        for (Bundle put : puts) {
            // Request 17 writes the property; request 18 reads it back into out, using the key and
            // type code of the same put.
            ForegroundBinder.getInstance().sendRequest(17, put, null, null);
            Bundle out = new Bundle();
            ForegroundBinder.getInstance().sendRequest(18, property(put.getString("PROPERTY_KEY"),
                    put.getInt("PROPERTY_VALUE_TYPE")), out, null);
            // Values are compared as boxed objects, so the read-back must also keep the type, not
            // just the value.
            assertEquals(put.get("PROPERTY_VALUE"), out.get("PROPERTY_VALUE"));
        }
        SPWiFiBgDao store = SPWiFiBgDao.getInstance();
        assertEquals(7, store.getInt("key1", 0));
        assertEquals("seven", store.getString("key2", null));
        assertEquals(7000000000L, store.getLong("key3", 0));
        assertTrue(store.getBoolean("key4", false));

        // A boolean never written answers the caller's default.
        Bundle get = property("absent", 4);
        get.putBoolean("PROPERTY_DEFAULT_VALUE", true);
        Bundle out = new Bundle();
        ForegroundBinder.getInstance().sendRequest(18, get, out, null);
        assertTrue(out.getBoolean("PROPERTY_VALUE"));
    }

    @Test
    public void screenOnScansAtMostOnceInTenSecondsAndOnlyWithWifiOn() throws Exception {
        startBackground();
        // A deinit takes the screen-on receiver away; the next init registers it once.
        send("com.raltara.ipc.bg.DEINIT_BG_SERVICE", 2);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
        send("com.raltara.ipc.bg.INIT_BG_SERVICE", 3);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size());
        shadowOf(Looper.getMainLooper()).idle();
        SdkCore.setDebugEnabled(true);
        WifiCommonReceiver receiver = (WifiCommonReceiver) shadowOf(app)
                .getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).get(0);
        // The first screen-on scans once; screenOn waits for the task's end log before the count
        // is checked.
        int scans = scans();
        screenOn(1);
        assertEquals(scans + 1, scans());
        // Again at once: dropped before any task is queued.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Only one task was added even though two screen-on broadcasts were sent, so the second
        // was dropped before any queueing.
        assertEquals(1, screenOnLogs("PiRunnable addTask , tag : ScreenOn-noti"));
        assertEquals(scans + 1, scans());
        // 12 s later it scans again, but not with Wi-Fi off.
        backdate(receiver, 12000);
        screenOn(2);
        assertEquals(scans + 2, scans());
        backdate(receiver, 12000);
        // The time limit is passed once more, but with Wi-Fi off the scan count must stay at two.
        wifi.setWifiEnabled(false);
        screenOn(3);
        assertEquals(scans + 2, scans());
    }

    /**
     * tasksEnded is the running total of ended screen-on tasks (1, 2, 3), not a count for this
     * call; the idle afterwards runs work the task posted, so its scan broadcast is counted.
     */
    private void screenOn(final long tasksEnded) throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        CoreTestSupport.await(() -> screenOnLogs("PiRunnable end , tag : ScreenOn-noti") == tasksEnded);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts ThreadPoolManager log lines that begin with the prefix, such as a task being added or
     * a task ending.
     */
    private static long screenOnLogs(String prefix) {
        return ShadowLog.getLogsForTag("ThreadPoolManager").stream().filter(l -> l.msg.startsWith(prefix)).count();
    }

    /** The receiver keeps wall-clock time, which Robolectric does not move: its last scan is moved back. */
    private static void backdate(WifiCommonReceiver receiver, long ms) throws Exception {
        // The field is private and a long, so it is read and written through reflection as a long.
        Field last = WifiCommonReceiver.class.getDeclaredField("lastScanTime");
        last.setAccessible(true);
        last.setLong(receiver, last.getLong(receiver) - ms);
    }

    @Test
    public void longPressOnTheWifiOffPageShowsTheVersion() {
        startBackground();
        shadowOf(Looper.getMainLooper()).idle();
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        WifiSDKUIActivity screen = Robolectric.buildActivity(WifiSDKUIActivity.class).setup().get();
        screen.findViewById(R.id.disabled_page).performLongClick();
        assertEquals("1.0-1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOldUserEnteringTheScreenIsReported() throws Exception {
        startBackground();
        shadowOf(Looper.getMainLooper()).idle();
        // Moving the first start a day back makes this an old user when the screen opens.
        DaoFactory.getDao(app, SPCloudDao.class).putLong(SPCloudDao.FIRST_START_TIME,
                System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
        Robolectric.buildActivity(WifiSDKUIActivity.class).setup();
        final ReportDao reports = new ReportDao(app);
        // A fresh ReportDao reads the same stored table, and the wait lasts until report 399449
        // has been written.
        CoreTestSupport.await(() -> reports.hasReport(399449));
    }

    /**
     * Builds the request bundle that both the write and the read share: the key and its type code.
     */
    private static Bundle property(String key, int type) {
        Bundle b = new Bundle();
        b.putString("PROPERTY_KEY", key);
        b.putInt("PROPERTY_VALUE_TYPE", type);
        return b;
    }

    /**
     * The foreground binder's private remoteService is read to show that the background's binder
     * has arrived.
     */
    private static Object remoteOfForegroundBinder() throws Exception {
        return field(ForegroundBinder.class, "remoteService", ForegroundBinder.getInstance());
    }

    /**
     * Pass null as owner for a static field.
     */
    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
