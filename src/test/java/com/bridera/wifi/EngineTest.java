/*
 * Drives the Wi-Fi engine end to end under Robolectric. setUp resets process state, loads the
 * shadowed access point list, starts CloudServerStandIn and PortalProbeStandIn, writes their
 * addresses into ConfigStore's static map, and registers two listener binders through
 * CommandHandler. Those listeners append short text tags to the shared events list. Each test
 * starts an update pass, sends numbered commands or switches Wi-Fi, and waits on those tags
 * through waitFor, which alternately advances the main looper and sleeps so background work can
 * post back. Assertions compare event order, list grouping, posted notifications and the shadowed
 * device's connection.
 */
package com.bridera.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.raltara.ipc.CoreTestSupport;
import com.raltara.ipc.bg.BackgroundService;
import com.raltara.ipc.bg.CommandHandler;
import com.raltara.ui.SdkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import pelmelix.common.ConfigStore;
import stubs.CloudServerStandIn;
import stubs.PortalProbeStandIn;
import stubs.ShadowWifiDevice;

/** The background engine, driven from BackgroundService and the screen's commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowWifiDevice.class})
public class EngineTest {
    private Application app;
    private CloudServerStandIn cloud;
    private PortalProbeStandIn probe;
    private CommandHandler commands;
    private BackgroundService service;
    // Every listener callback appends one tag here. It is a synchronized list so that appends from
    // whatever thread delivers callbacks and reads by waitFor on the test thread do not race.
    // Tests compare its toString or search it with contains and indexOf.
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.freshProcess();
        ShadowWifiDevice.reset();
        // Loaded before the service exists; wifiOffAndOn expects this file to yield 8 entries
        // after a pass.
        ShadowWifiDevice.load("stubs/aps.txt");
        app = RuntimeEnvironment.getApplication();
        // Each server is started with port 0 and then asked for getPort, so the addresses written
        // below follow whatever port it ended on.
        cloud = CloudServerStandIn.start(0);
        probe = PortalProbeStandIn.start(0);
        service = Robolectric.buildService(BackgroundService.class).create().get();
        // config returns ConfigStore's live static map, so these puts change what the engine
        // reads; they land before any command is issued.
        Map<String, String> config = config();
        config.put("tcp_server_address", "sdk-test.example:" + cloud.getPort());
        config.put("portal_url", "http://sdk-test.example:" + probe.getPort() + "/generate_204");
        commands = new CommandHandler(app);
        // Slot 1 takes update-pass callbacks; a full pass logs start, then progress 0, 1 and 2,
        // then finish.
        commands.dispatchCallback(1, new WifiUpdateListener.WifiUpdateListenerStub() {
            public void onUpdateStart() {
                events.add("start");
            }

            public void onUpdateProgress(int p) {
                events.add("progress " + p);
            }

            public void onUpdateFinish() {
                events.add("finish");
            }
        }.asBinder());
        // Slot 3 takes connection callbacks. The strings built here, such as "failed -206
        // Home-5G", are exactly what the tests wait for, so changing a format breaks those
        // conditions.
        commands.dispatchCallback(3, new WifiConnectionListener.WifiConnectionListenerStub() {
            public void onConnecting(WifiItem item, int index, int total) {
                events.add("connecting " + item.ssid + " " + index + "/" + total);
            }

            public void onConnectionChanged(int state, WifiItem item) {
                events.add("changed");
            }

            public void onWifiConnected(WifiItem item) {
                events.add("connected " + item.ssid);
            }

            public void onConnectionFailed(int code, WifiItem item) {
                // A failure without an item is logged as "failed <code> null".
                events.add("failed " + code + " " + (item == null ? null : item.ssid));
            }

            public void onDisconnected() {
                events.add("disconnected");
            }

            public void onWifiError() {
                events.add("wifi error");
            }

            public void onWifiStateReset() {
                events.add("wifi reset");
            }
        }.asBinder());
    }

    @After
    public void tearDown() {
        // Both servers are stopped after every test so their ports and threads do not outlive it.
        cloud.stop();
        probe.stop();
    }

    @Test
    public void updatePassFromBackgroundStart() throws Exception {
        // Collects SdkManager state codes; the pass is expected to report 1, then 2, then 0.
        final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
        SdkManager.getInstance().addStateListener(new SdkManager.StateListener() {
            public void onStateChanged(int state) {
                states.add(state);
            }

            public void onError(int errorCode) {
            }
        });
        startBackground();
        waitFor(() -> events.contains("finish"));
        // Exactly one pass is expected, with nothing between its three progress steps.
        assertEquals("[start, progress 0, progress 1, progress 2, finish]", events.toString());
        assertEquals("[1, 2, 0]", states.toString());
        // Free first (open, or a password the cloud knows), strongest first; the rest need a password.
        assertEquals("[Cafe-Guest, City-Free, Library-Free, Station-WiFi, Hotel Lobby]", ssids(0));
        assertEquals("[Home-5G, Office-Net, Old-Router]", ssids(1));
        // 90 comes from the cloud's answer, which shows cloud data is merged into the list entry.
        assertEquals(90, WifiListHolder.findWifiByName("Cafe-Guest").cloudScore);
    }

    @Test
    public void connectWithCloudPasswordThenPortalNotifiedOnce() throws Exception {
        update();
        // A null password relies on the cloud supplying one, since Hotel Lobby sits in the free
        // group.
        connect("Hotel Lobby", null);
        waitFor(() -> events.contains("connected Hotel Lobby"));
        // Order check: connecting 1/1 comes before the state change, which comes before connected.
        assertTrue(events.indexOf("connecting Hotel Lobby 1/1") < events.indexOf("changed"));
        assertTrue(events.indexOf("changed") < events.indexOf("connected Hotel Lobby"));
        waitFor(() -> notification(512) != null);
        // Once the portal is found, notification 512 is posted with INTENT_FROM 103.
        assertEquals(103, notification(512).getIntExtra("INTENT_FROM", 0));

        // The screen asks (forced): still a portal, the notification is not posted again.
        final Bundle[] answer = new Bundle[1];
        Bundle data = new Bundle();
        data.putBoolean("real_check_approve", true);
        // Command 13 with real_check_approve true forces a fresh portal check; the answer comes
        // back through the ICallback binder.
        commands.dispatchCommand(13, data, null, new ICallback.CallbackStub() {
            public void onEvent(Bundle extra) {
                answer[0] = extra;
            }
        }.asBinder());
        waitFor(() -> answer[0] != null);
        assertTrue(answer[0].getBoolean("need_wifi_approve"));
        assertNull(notification(512));
    }

    @Test
    public void connectedWifiIsListedFirstAmongTheAvailable() throws Exception {
        update();
        // Home-5G is in the password group, so its key is passed explicitly.
        connect("Home-5G", "home-secret");
        waitFor(() -> events.contains("connected Home-5G"));
        // A fresh pass from the screen is needed before the list order reflects the connection.
        refresh();
        assertTrue(ssids(0).startsWith("[Home-5G, "));
        assertTrue(WifiListHolder.hasConnectedWifi());
    }

    /** Without Wi-Fi the check gives up after its retries, and those waiting are answered. */
    @Test
    public void portalRequestsAreAnsweredWhenWifiNeverComesUp() throws Exception {
        // No check running and no callback: nothing to answer.
        commands.dispatchCommand(13, null, null, null);
        // Starts an unforced check; the next command 13 with a callback then waits on it.
        WifiPortalDetector.getInstance().startCheckWifiApprove(false);
        final Bundle[] answer = new Bundle[1];
        commands.dispatchCommand(13, null, null, new ICallback.CallbackStub() {
            public void onEvent(Bundle extra) {
                answer[0] = extra;
            }
        }.asBinder());
        // Advances the main looper one simulated second per round for up to 20 rounds, sleeping
        // briefly so the check's retries can run. If no answer arrives, answer[0] stays null and
        // the assertion below fails.
        for (int i = 0; i < 20 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertFalse(answer[0].getBoolean("need_wifi_approve"));
    }

    @Test
    public void wrongKeyAndMissingKeyFailWithMappedCodes() throws Exception {
        update();
        // A wrong key for a password network is expected to map to -206.
        connect("Home-5G", "not-the-key");
        waitFor(() -> events.contains("failed -206 Home-5G"));
        // No password for a network that needs one maps to -203.
        connect("Old-Router", null);
        waitFor(() -> events.contains("failed -203 Old-Router"));
        assertFalse(events.toString().contains("connected"));
    }

    @Test
    public void autoConnectFromNotificationAndDisconnect() throws Exception {
        update();
        // Five free Wi-Fi around: one notification for several.
        assertEquals(102, notification(256).getIntExtra("INTENT_FROM", 0));
        assertEquals("com.raltara.ipc.bg.ACTION_START_FG_FROM_OUTER", notification(256).getAction());
        // Command 14 connects without a chosen target, trying free networks in list order, so
        // Cafe-Guest is first of five.
        commands.dispatchCommand(14, null, null, null);
        waitFor(() -> events.contains("connected Cafe-Guest"));
        assertTrue(events.contains("connecting Cafe-Guest 1/5"));
        assertEquals("Cafe-Guest", ShadowWifiDevice.connectedAccessPoint().ssid);

        // Forgetting the current network is expected to surface as onDisconnected.
        WifiHelper.getInstance().forgetCurrentNetwork();
        waitFor(() -> events.contains("disconnected"));
    }

    @Test
    public void cancelStopsTheConnect() throws Exception {
        update();
        connect("Library-Free", null);
        // Command 8 with the same target cancels the connect started just before, and the cancel
        // is reported as -209.
        Bundle data = new Bundle();
        data.putParcelable("target_wifi", item("Library-Free"));
        commands.dispatchCommand(8, data, null, null);
        waitFor(() -> events.contains("failed -209 Library-Free"));
        // Two more simulated seconds give any late connect step time to run, yet the device must
        // stay unassociated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowWifiDevice.connectedAccessPoint());
    }

    @Test
    public void wifiOffAndOn() throws Exception {
        update();
        // Cleared so that indexOf below only sees events caused by the Wi-Fi switch.
        events.clear();
        WifiHelper.setWifiEnabled(false);
        waitFor(() -> events.contains("wifi error"));
        assertFalse(WifiListHolder.hasWifis());
        WifiHelper.setWifiEnabled(true);
        waitFor(() -> events.contains("finish"));
        // On re-enable, the reset is reported before the new pass starts, and all 8 entries
        // return.
        assertTrue(events.indexOf("wifi reset") < events.indexOf("start"));
        assertEquals(8, WifiListHolder.getWifiCount());
    }

    @Test
    public void backgroundScanSwitch() throws Exception {
        update();
        events.clear();
        // Five simulated minutes after a pass, a background scan is expected to run another one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> events.contains("finish"));

        Bundle data = new Bundle();
        data.putBoolean("bg_wifi_scan", false);
        // Command 15 with bg_wifi_scan false turns the periodic scan off, so twenty more minutes
        // must produce no event.
        commands.dispatchCommand(15, data, null, null);
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        assertEquals("[]", events.toString());
    }

    @Test
    public void listPushTellsProgress() throws Exception {
        update();
        events.clear();
        // Command 16 re-sends the current list, which the listener sees as a lone progress 2 with
        // no start or finish.
        commands.dispatchCommand(16, null, null, null);
        waitFor(() -> events.size() > 0);
        assertEquals("[progress 2]", events.toString());
    }

    @Test
    public void deinitReleasesTheEngine() throws Exception {
        update();
        events.clear();
        // startId 2 follows the init's startId 1. After deinit, a Wi-Fi switch and five idle
        // seconds must produce no callback.
        service.onStartCommand(new Intent("com.raltara.ipc.bg.DEINIT_BG_SERVICE"), 0, 2);
        WifiHelper.setWifiEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("[]", events.toString());
    }

    /** One free Wi-Fi: notified alone (101) while it stays around, withdrawn when it goes. */
    @Test
    public void singleFreeWifiNotification() throws Exception {
        // A one-line file replaces aps.txt in the same tab-separated layout: name, BSSID,
        // security, signal, then two more fields.
        java.nio.file.Path file = java.nio.file.Files.createTempFile("aps", ".txt");
        file.toFile().deleteOnExit();
        java.nio.file.Files.write(file, "City-Free\t02:00:00:00:02:01\tOPEN\t-52\t-\t-\n".getBytes());
        ShadowWifiDevice.load(file.toString());
        // With only one free network, the notification carries INTENT_FROM 101 instead of 102.
        update();
        assertEquals(101, notification(256).getIntExtra("INTENT_FROM", 0));
        // The Notification object is kept so assertSame can show that the refresh did not post a
        // new one.
        Notification first = posted(256);
        refresh();
        // Still around and nothing new: the notification stays as it was, not posted again.
        assertSame(first, posted(256));

        // A single password network leaves nothing free, so the next pass withdraws notification
        // 256.
        java.nio.file.Files.write(file, "Home-5G\t02:00:00:00:03:01\tPSK\t-45\tx\t-\n".getBytes());
        ShadowWifiDevice.load(file.toString());
        refresh();
        assertNull(notification(256));
    }

    @Test
    public void noNotificationWhileScreenShows() throws Exception {
        // Command 11, sent before the pass, is expected to keep the free Wi-Fi notification from
        // being posted.
        commands.dispatchCommand(11, null, null, null);
        update();
        assertNull(notification(256));
    }

    /** The probe: 204 is open, a server that does not answer a timeout, no server no network. */
    @Test
    public void probeWithoutPortal() throws Exception {
        NetworkChecker checker = new NetworkChecker(NetworkChecker.Mode.DEFAULT);
        // check returns 0 while PortalProbeStandIn answers on portal_url.
        assertEquals(0, checker.check("test"));
        // A loopback socket with backlog 1 that never calls accept lets the connection open but
        // never replies, so check reports 3.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            config().put("portal_url", "http://sdk-test.example:" + silent.getLocalPort() + "/generate_204");
            assertEquals(3, checker.check("test"));
        }
        // portal_url still points at the socket closed by try-with-resources, so the connection is
        // refused and check reports 1.
        assertEquals(1, checker.check("test"));
    }

    // Starts the service and blocks until the first pass finishes; connect and item read the list
    // it fills, so they must come after it.
    private void update() throws Exception {
        startBackground();
        waitFor(() -> events.contains("finish"));
    }

    /** The screen's update request (command 5). */
    private void refresh() throws Exception {
        // Cleared first, or the finish from an earlier pass would satisfy the wait at once.
        events.clear();
        Bundle data = new Bundle();
        data.putBoolean("ui_start", true);
        commands.dispatchCommand(5, data, null, null);
        waitFor(() -> events.contains("finish"));
    }

    private void connect(String ssid, String password) {
        Bundle data = new Bundle();
        // The parcel is the list's own entry, so it is null when the SSID is not listed; password
        // may be null too.
        data.putParcelable("target_wifi", item(ssid));
        data.putString("password", password);
        commands.dispatchCommand(7, data, null, null);
    }

    // Searches group 0, then group 1, and returns the first entry with that SSID, or null.
    private static WifiItem item(String ssid) {
        for (int group = 0; group < 2; group++) {
            for (WifiItemBase entry : WifiListHolder.getItems(group)) {
                if (((WifiItem) entry).ssid.equals(ssid)) {
                    return (WifiItem) entry;
                }
            }
        }
        return null;
    }

    // Gives one group's SSIDs in list order in List.toString form, for example "[a, b]".
    private static String ssids(int group) {
        List<String> list = new ArrayList<>();
        for (WifiItemBase entry : WifiListHolder.getItems(group)) {
            list.add(((WifiItem) entry).ssid);
        }
        return list.toString();
    }

    /** The intent a posted notification starts, or null when it is not showing. */
    private Intent notification(int id) {
        Notification n = posted(id);
        // The saved Intent is read back from the shadow of the notification's PendingIntent.
        return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
    }

    private Notification posted(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted under this tag, so the lookup needs both tag and id; null means
        // nothing is showing.
        return shadowOf(nm).getNotification("{\"template\":1}", id);
    }

    private void startBackground() {
        // Takes the same path as a real start: an INIT_BG_SERVICE intent with startId 1, sent to
        // the service created in setUp.
        Intent intent = new Intent(app, BackgroundService.class).setAction("com.raltara.ipc.bg.INIT_BG_SERVICE");
        service.onStartCommand(intent, 0, 1);
    }

    // Polls against a 20 second wall-clock limit. Each round advances the main looper by 100 ms
    // and sleeps 20 ms so background threads can post. A timeout fails with the events seen so
    // far.
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out: " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> config() throws Exception {
        // Reflection reads the private static field, and the map itself is returned, so puts go
        // straight into the engine's configuration.
        Field f = ConfigStore.class.getDeclaredField("config");
        f.setAccessible(true);
        return (Map<String, String>) f.get(null);
    }
}
