package com.raltara.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import android.os.SystemClock;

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
import com.raltara.ui.SdkManager;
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
import java.util.concurrent.Callable;

import pelmelix.common.ConfigStore;
import pelmelix.common.d;
import stubs.CrossProcessBinder;

/** App start and the link between the foreground and background processes. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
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
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class),
                new CrossProcessBinder(foreground.onBind(new Intent()), Process.myPid() + 1));
        // One network around, so that each scan ends in a scan-results broadcast.
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Cafe", "a4:5e:60:0b:1c:ff", "[WPA2-PSK-CCMP]", -50, 2412)));
    }

    private int scans() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    private void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    private void startBackground() {
        Intent init = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, BackgroundService.class), init.getComponent());
        assertEquals("com.raltara.ipc.bg.INIT_BG_SERVICE", init.getAction());
        background = Robolectric.buildService(BackgroundService.class, init).create().startCommand(0, 1);
    }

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

    private boolean stickyUiInvoked() {
        return app.registerReceiver(null, new IntentFilter(UI_INVOKED)).getBooleanExtra("wifi_ui_invoked", false);
    }

    private int screenOnReceivers() {
        return shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size();
    }

    @Test
    public void appStartConfiguresTheSdkAndStartsTheBackground() throws Exception {
        long firstStart = DaoFactory.getDao(app, SPCloudDao.class).getLong(SPCloudDao.FIRST_START_TIME, 0L);
        assertNotEquals(0L, firstStart);
        startBackground();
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
        assertEquals(1, uiInvokedBroadcasts());
        assertFalse(stickyUiInvoked());
        assertNotNull("the background binder reached the foreground", remoteOfForegroundBinder());
        assertNotNull(field(WifiAvailabilityChecker.class, "listener", null));
        // Background scanning is on: the engine scans again after its interval.
        int scans = scans();
        idleFor(Duration.ofMinutes(5));
        assertTrue(scans() > scans);

        // A second INIT changes nothing; a second app start keeps the first start time.
        send("com.raltara.ipc.bg.INIT_BG_SERVICE", 2);
        app.onCreate();
        assertEquals(1, screenOnReceivers());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, uiInvokedBroadcasts());
        assertEquals(firstStart, DaoFactory.getDao(app, SPCloudDao.class).getLong(SPCloudDao.FIRST_START_TIME, 0L));
    }

    @Test
    public void uiStartActionsOpenTheScreenAndMarkItInvokedOnce() {
        startBackground();
        // Sent before the bind has completed: queued, then sent in order once it has.
        send("com.raltara.ipc.fg.START_WIFI_UI", 2);
        Intent outer = new Intent("com.raltara.ipc.bg.ACTION_START_FG_FROM_OUTER");
        outer.putExtra("INTENT_FROM", 101);
        background.get().onStartCommand(outer, 0, 3);
        assertNull(shadowOf(app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        Intent screen = shadowOf(app).getNextStartedActivity();
        System.out.println("DBG screen " + screen + " extras " + screen.getExtras().keySet());
        assertEquals(new ComponentName(app, WifiSDKUIActivity.class), screen.getComponent());
        assertNull(screen.getExtras());
        Intent fromOuter = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, WifiSDKUIActivity.class), fromOuter.getComponent());
        assertEquals("com.raltara.ipc.fg.START_WIFI_UI_OUTER", fromOuter.getAction());
        assertEquals(101, fromOuter.getIntExtra("INTENT_FROM", -1));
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
        shadowOf(app).clearStartedServices();

        // One JVM has no binder deaths: the foreground's death recipient is called as the driver would.
        foreground.binderDied();
        shadowOf(Looper.getMainLooper()).idle();
        Intent rebind = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, BackgroundService.class), rebind.getComponent());
        assertEquals("com.raltara.ipc.bg.REQUEST_BACKGROUND_REBIND", rebind.getAction());
        background.get().onStartCommand(rebind, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());

        // DEINIT releases the engine: no Wi-Fi broadcasts are watched and no scans are made.
        send("com.raltara.ipc.bg.DEINIT_BG_SERVICE", 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).size());
        int scans = scans();
        idleFor(Duration.ofMinutes(10));
        assertEquals(scans, scans());

        foreground.onStartCommand(new Intent("com.raltara.ipc.fg.FOREGROUND_FORCE_QUIT"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(foreground).isStoppedBySelf());
    }

    @Test
    public void propertyCommandsReachTheBackgroundStoreForEachType() throws Exception {
        startBackground();
        shadowOf(Looper.getMainLooper()).idle();
        Object[][] values = {{1, 7}, {2, "seven"}, {3, 7000000000L}, {4, true}};
        for (Object[] v : values) {
            int type = (Integer) v[0];
            Bundle put = property("key" + type, type);
            put.putAll(bundleOf(v[1]));
            ForegroundBinder.getInstance().sendRequest(17, put, null, null);
            Bundle out = new Bundle();
            ForegroundBinder.getInstance().sendRequest(18, property("key" + type, type), out, null);
            assertEquals(v[1], out.get("PROPERTY_VALUE"));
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

    private static Bundle property(String key, int type) {
        Bundle b = new Bundle();
        b.putString("PROPERTY_KEY", key);
        b.putInt("PROPERTY_VALUE_TYPE", type);
        return b;
    }

    private static Bundle bundleOf(Object value) {
        Bundle b = new Bundle();
        if (value instanceof Integer) {
            b.putInt("PROPERTY_VALUE", (Integer) value);
        } else if (value instanceof String) {
            b.putString("PROPERTY_VALUE", (String) value);
        } else if (value instanceof Long) {
            b.putLong("PROPERTY_VALUE", (Long) value);
        } else {
            b.putBoolean("PROPERTY_VALUE", (Boolean) value);
        }
        return b;
    }

    @Test
    public void screenOnScansAtMostOnceInTenSecondsAndOnlyWithWifiOn() throws Exception {
        startBackground();
        shadowOf(Looper.getMainLooper()).idle();
        d.b(true);
        int scans = scans();
        int[] delaysMs = {0, 4000, 8000, 12000};
        int[] expectedScans = {1, 1, 2, 2};
        for (int i = 0; i < delaysMs.length; i++) {
            idleFor(Duration.ofMillis(delaysMs[i]));
            if (i == 3) {
                wifi.setWifiEnabled(false);
            }
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            System.out.println("DBG step " + i + " scans " + scans() + " now " + System.currentTimeMillis());
            if (i != 1) {
                final int ran = i == 3 ? 3 : i + 1;
                await(() -> ShadowLog.getLogsForTag("ThreadPoolManager").stream()
                        .filter(l -> l.msg.equals("PiRunnable end , tag : ScreenOn-noti")).count() == ran);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("screen-on " + i, scans + expectedScans[i], scans());
        }
    }

    @Test
    public void longPressOnTheWifiOffPageShowsTheVersion() {
        startBackground();
        shadowOf(Looper.getMainLooper()).idle();
        WifiSDKUIActivity screen = Robolectric.buildActivity(WifiSDKUIActivity.class).setup().get();
        screen.findViewById(R.id.disabled_page).performLongClick();
        assertEquals("1.0-1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOldUserEnteringTheScreenIsReported() throws Exception {
        startBackground();
        shadowOf(Looper.getMainLooper()).idle();
        DaoFactory.getDao(app, SPCloudDao.class).putLong(SPCloudDao.FIRST_START_TIME,
                System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
        Robolectric.buildActivity(WifiSDKUIActivity.class).setup();
        final ReportDao reports = new ReportDao(app);
        await(() -> reports.hasReport(399449));
    }

    private static Object remoteOfForegroundBinder() throws Exception {
        return field(ForegroundBinder.class, "remoteService", ForegroundBinder.getInstance());
    }

    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
