/*
 * Drives the Wi-Fi screen under Robolectric, on the access points loaded into ShadowWifiDevice and
 * against local cloud and portal servers. setUp binds the foreground service through a
 * CrossProcessBinder and waits until a BackgroundService start has been seen, so that the config
 * map it fills can then be pointed at those servers. Each test opens WifiSDKUIActivity through
 * open(), acts on list rows, the header and dialogs, and polls with waitFor(). waitFor() delivers
 * service starts, advances the main looper and records every new header text into headerHistory,
 * so tests can assert the order of header changes.
 */
package com.raltara.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.betterlife.wifi.R;
import com.bridera.wifi.WifiItem;
import com.raltara.ipc.CoreTestSupport;
import com.raltara.ipc.bg.BackgroundService;
import com.raltara.ipc.fg.ForegroundService;
import com.raltara.ui.view.components.WiFiSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import pelmelix.common.ConfigStore;
import stubs.CloudServerStandIn;
import stubs.CrossProcessBinder;
import stubs.PortalProbeStandIn;
import stubs.ShadowWifiDevice;

/**
 * The Wi-Fi screen as a user meets it: the app started as a phone starts it, on the access points
 * of stubs/aps.txt (ShadowWifiDevice), with the cloud and portal stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = {ShadowWifiDevice.class})
public class WifiScreenTest {
    private Application app;
    private ShadowApplication shadowApp;
    private CloudServerStandIn cloud;
    private PortalProbeStandIn probe;
    // Created by waitFor() from the first BackgroundService start intent and reused for later
    // ones; setUp does not return until it is set.
    private BackgroundService background;
    // Replaced by each open(); headerText() treats null as no header yet, which lets waitFor() run
    // during setUp before any screen exists.
    private ActivityController<WifiSDKUIActivity> screen;
    /** Each header text shown, in order, as the main looper ran. */
    private final List<String> headerHistory = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.freshProcess();
        // Reset comes before load so the device holds only the access points of stubs/aps.txt.
        ShadowWifiDevice.reset();
        ShadowWifiDevice.load("stubs/aps.txt");
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Port 0 leaves the choice of a free port to the system; the chosen port is read back with
        // getPort() when the config entries are written.
        cloud = CloudServerStandIn.start(0);
        probe = PortalProbeStandIn.start(0);
        ForegroundService foreground = Robolectric.buildService(ForegroundService.class).create().get();
        // Any bindService to ForegroundService now gets this service's binder, wrapped with a pid
        // one above the test's own.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class),
                new CrossProcessBinder(foreground.onBind(new Intent(app, ForegroundService.class)), Process.myPid() + 1));
        // The background starts first (from WifiApplication), as on a phone; it sets the config.
        waitFor(() -> background != null);
        // The config is a private static map, so reflection reads it with get(null); the entries
        // are written only after waitFor(), so the background's own filling of the config comes
        // first and does not overwrite them.
        Field f = ConfigStore.class.getDeclaredField("config");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> config = (Map<String, String>) f.get(null);
        config.put("tcp_server_address", "sdk-test.example:" + cloud.getPort());
        config.put("portal_url", "http://sdk-test.example:" + probe.getPort() + "/generate_204");
    }

    @After
    public void tearDown() {
        // Stops both servers so each test starts its own on a fresh port.
        cloud.stop();
        probe.stop();
    }

    @Test
    public void listShowsBothGroupsUnderPinnedHeaders() throws Exception {
        open(null);
        // Entry 0 is the header that open() captures before resume, while the first scan is still
        // running.
        assertEquals("Scanning for Wi-Fi…", headerHistory.get(0));
        // Header and status count different sets: the free group has 5 networks and the password
        // group 3, so 8 are found in all.
        assertEquals("5 Wi-Fi available", headerText());
        assertEquals("8 Wi-Fi found", text(R.id.status_text));
        // Group titles are rows too, so the 8 networks give 10 rows.
        assertEquals("[Free Wi-Fi, Cafe-Guest, City-Free, Library-Free, Station-WiFi, Hotel Lobby,"
                + " Password needed, Home-5G, Office-Net, Old-Router]", rows().toString());
        View cafe = row("Cafe-Guest");
        assertEquals(View.VISIBLE, cafe.findViewById(R.id.wifi_lock).getVisibility());
        // INVISIBLE rather than GONE, so rows without a lock keep the icon's space.
        assertEquals(View.INVISIBLE, row("City-Free").findViewById(R.id.wifi_lock).getVisibility());
        assertEquals(2, ((android.widget.ImageView) cafe.findViewById(R.id.wifi_signal)).getDrawable().getLevel());

        // Scrolled past its slot, the group's header stays drawn at the top of the list.
        ListView list = list();
        // Row 0 is the "Free Wi-Fi" title and row 1 is Cafe-Guest, so selecting 2 brings City-Free
        // to the top and scrolls the title out of its own slot.
        list.setSelection(2);
        settle();
        assertEquals("City-Free", ((TextView) list.getChildAt(0).findViewById(R.id.wifi_name)).getText());
        Bitmap shot = snapshot();
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // Samples 300 px across and 2 px below the list's top; at mdpi 360dp is 360 px wide, so
        // the point lies inside the pinned header.
        assertEquals(app.getColor(R.color.list_header), shot.getPixel(at[0] + 300, at[1] + 2));
    }

    @Test
    public void tapOnFreeWifiConnectsAndHeaderFollows() throws Exception {
        open(null);
        click("City-Free");
        waitFor(() -> headerText().equals("Connected to City-Free"));
        // Keeps only the entries after the first "5 Wi-Fi available", which are the ones this tap
        // produced.
        assertEquals("[Connecting to City-Free (1/1), Checking the Internet on City-Free, Connected to City-Free]",
                headerHistory.subList(headerHistory.indexOf("5 Wi-Fi available") + 1, headerHistory.size()).toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("City-Free", ShadowWifiDevice.connectedAccessPoint().ssid);
        // Once connected, the network is shown in the header and no longer appears as a list row.
        assertFalse(rows().contains("City-Free"));
        // The first connection ever makes the home-screen shortcut.
        assertTrue(shadowApp.getBroadcastIntents().stream()
                .anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
        assertEquals("Shortcut added to the home screen", ShadowToast.getTextOfLatestToast());

        // Tapping the connected header offers to disconnect; OK forgets the network.
        header().getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Disconnect", ((TextView) dialog.findViewById(R.id.title)).getText());
        dialog.findViewById(R.id.speed_ok).performClick();
        waitFor(() -> headerText().equals("5 Wi-Fi available"));
        assertNull(ShadowWifiDevice.connectedAccessPoint());
    }

    @Test
    public void connectButtonStartsAutoConnect() throws Exception {
        open(null);
        // The network is chosen by the app, so the assertion only checks that the header names
        // whatever the device connected to.
        header().findViewById(R.id.state_button).performClick();
        waitFor(() -> headerText().startsWith("Connected to "));
        assertEquals("Connected to " + ShadowWifiDevice.connectedAccessPoint().ssid, headerText());
    }

    @Test
    public void passwordWifiAsksForPassword() throws Exception {
        open(null);
        click("Old-Router");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Old-Router", ((TextView) dialog.findViewById(R.id.title)).getText());
        // Cancel must close the dialog without starting any connect and leave the header as it
        // was.
        dialog.findViewById(R.id.cancel).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertNull(ShadowWifiDevice.connectedAccessPoint());
        assertEquals("5 Wi-Fi available", headerText());

        enterPassword("Home-5G", "home-secret");
        waitFor(() -> headerText().equals("Connected to Home-5G"));
        assertEquals("Home-5G", ShadowWifiDevice.connectedAccessPoint().ssid);
    }

    @Test
    public void wrongPasswordFailsWithItsReason() throws Exception {
        open(null);
        enterPassword("Home-5G", "not-the-key");
        waitFor(() -> headerText().equals("Could not connect to Home-5G"));
        // The failure reason appears in state_hint under the header text.
        assertEquals("Wrong password", ((TextView) header().findViewById(R.id.state_hint)).getText());
        assertNull(ShadowWifiDevice.connectedAccessPoint());
    }

    @Test
    public void wifiSwitchTurnsWifiOffAndTheOffPageTurnsItOn() throws Exception {
        open(null);
        WiFiSwitch wifiSwitch = (WiFiSwitch) screen.get().findViewById(R.id.wifi_switch);
        View offPage = screen.get().findViewById(R.id.disabled_page);
        assertTrue(wifiSwitch.isChecked());
        wifiSwitch.performClick();
        settle();
        assertEquals(View.VISIBLE, offPage.getVisibility());
        // The switch reaches the WifiManager, not just the UI.
        assertFalse(app.getSystemService(android.net.wifi.WifiManager.class).isWifiEnabled());
        // The off page lies over the header and the status line too.
        int[] page = new int[2];
        int[] head = new int[2];
        offPage.getLocationInWindow(page);
        screen.get().findViewById(R.id.wifi_header).getLocationInWindow(head);
        // Equal top coordinates in the window show that the off page starts where the header does.
        assertEquals(head[1], page[1]);

        offPage.performClick();
        // Turning Wi-Fi back on finishes asynchronously, so this waits rather than settles.
        waitFor(() -> offPage.getVisibility() == View.GONE);
        assertTrue(wifiSwitch.isChecked());
        assertTrue(app.getSystemService(android.net.wifi.WifiManager.class).isWifiEnabled());
    }

    @Test
    public void portalWifiShowsSignInViewThatOpensTheSignInPage() throws Exception {
        open(null);
        click("Station-WiFi");
        View page = screen.get().findViewById(R.id.verification_page);
        waitFor(() -> page.getVisibility() == View.VISIBLE);
        page.findViewById(R.id.verification_open).performClick();
        Intent browser = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ConfigStore.get("portal_url"), browser.getDataString());
        assertEquals(View.GONE, page.getVisibility());
    }

    @Test
    public void portalViewShowsAgainAfterMovingFromAnotherWifi() throws Exception {
        open(null);
        View page = screen.get().findViewById(R.id.verification_page);
        click("Station-WiFi");
        waitFor(() -> page.getVisibility() == View.VISIBLE);
        screen.get().onBackPressed();
        click("City-Free");
        waitFor(() -> headerText().equals("Connected to City-Free"));
        // Marks where this connect's header changes begin in headerHistory.
        int from = headerHistory.size();
        click("Station-WiFi");
        waitFor(() -> page.getVisibility() == View.VISIBLE);
        // Moving off City-Free puts it back into the list.
        assertTrue(rows().contains("City-Free"));
        assertEquals("[Connecting to Station-WiFi (1/1), Checking the Internet on Station-WiFi, Connected to Station-WiFi]",
                headerHistory.subList(from, headerHistory.size()).toString());
        screen.get().onBackPressed();
        click("Hotel Lobby");
        waitFor(() -> page.getVisibility() == View.VISIBLE);
        // Hotel Lobby brings up the sign-in view again too, and Station-WiFi returns to the list.
        assertTrue(rows().contains("Station-WiFi"));
    }

    @Test
    public void portalNotificationOpensSignInViewThatBackCloses() throws Exception {
        open(null);
        // The user leaves the screen while the portal Wi-Fi connects: the background notifies.
        int position = position("Station-WiFi");
        // Clicks without settle(), so the activity is destroyed while the connect is still
        // running.
        list().performItemClick(row("Station-WiFi"), position, position);
        screen.pause().stop().destroy();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String portalTitle = app.getString(R.string.wifi_verification_title);
        // Matches on the notification title from the app's own string resource.
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> portalTitle.equals(n.extras.getString(android.app.Notification.EXTRA_TITLE))));

        open(new Intent(app, WifiSDKUIActivity.class).putExtra("INTENT_FROM", 103));
        View page = screen.get().findViewById(R.id.verification_page);
        waitFor(() -> page.getVisibility() == View.VISIBLE);
        screen.get().onBackPressed();
        settle();
        // Back only hides the sign-in view here; the activity does not start finishing.
        assertEquals(View.GONE, page.getVisibility());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void noFreeWifiAlertShowsOncePerDay() throws Exception {
        Path none = Files.createTempFile("aps", ".txt");
        // One password network, in the tab-separated line format that ShadowWifiDevice.load reads.
        Files.write(none, "Home-5G\t02:00:00:00:03:01\tPSK\t-45\thome-secret\t-\n".getBytes());
        ShadowWifiDevice.load(none.toString());
        // Mobile data is off and not connected.
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        // A null network info for TYPE_MOBILE, with data disabled as well, means the device has no
        // mobile data.
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDataEnabled(false);
        open(null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("No free Wi-Fi here and mobile data is off.", ((TextView) alert.findViewById(R.id.message)).getText());
        alert.findViewById(R.id.message_ok).performClick();
        // Clears Robolectric's latest dialog, so the assertNull after the refresh sees only a
        // dialog shown after this point.
        ShadowDialog.reset();

        View refresh = screen.get().findViewById(R.id.refresh_button);
        refresh.performClick();
        assertEquals("Refreshing…", text(R.id.refresh_button));
        // While the refresh runs, the button shows "Refreshing…" and is disabled; the next waitFor
        // waits for it to return to "Refresh".
        assertFalse(refresh.isEnabled());
        waitFor(() -> text(R.id.refresh_button).equals("Refresh"));
        // The same day's refresh brings no second alert.
        assertNull(ShadowDialog.getLatestDialog());

        // Files.write returns the path, so the empty file is loaded straight away.
        ShadowWifiDevice.load(Files.write(none, new byte[0]).toString());
        screen.get().findViewById(R.id.refresh_button).performClick();
        waitFor(() -> headerText().equals("No Wi-Fi around"));
        assertEquals("No Wi-Fi found", text(R.id.status_text));
    }

    // ---- helpers

    private void open(Intent intent) throws Exception {
        // A null intent means a launcher start, as the home screen sends it.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WifiSDKUIActivity.class);
        }
        screen = Robolectric.buildActivity(WifiSDKUIActivity.class, intent).create();
        // One task at a time until the header shows its first view.
        while (header().getChildCount() == 0 && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        recordHeader();
        screen.start().postCreate(null).resume().visible();
        // Waits until the scan has either filled the list or ended with no networks, and then
        // until the refresh button is back in its idle state.
        waitFor(() -> rows().size() > 0 || headerText().equals("No Wi-Fi around"));
        waitFor(() -> text(R.id.refresh_button).equals("Refresh"));
    }

    private ListView list() {
        return (ListView) screen.get().findViewById(R.id.mylistview);
    }

    private ViewGroup header() {
        return (ViewGroup) screen.get().findViewById(R.id.content_layout);
    }

    private String headerText() {
        // Returns "" when there is no screen or no state_text yet, so recordHeader() skips it and
        // the timeout message still builds.
        TextView state = screen == null ? null : header().findViewById(R.id.state_text);
        return state == null ? "" : state.getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /** Each row's text, group headers and Wi-Fi names, as the adapter gives them. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes a fresh view for every position, including rows
            // scrolled off screen.
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.wifi_name);
            // Group title rows have no wifi_name and are themselves TextViews; any other kind of
            // row would fail this cast.
            rows.add((name != null ? name : (TextView) row).getText().toString());
        }
        return rows;
    }

    private int position(String ssid) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only WifiItem entries count, so a title row can never match; the first network with
            // that SSID wins.
            if (item instanceof WifiItem && ((WifiItem) item).ssid.equals(ssid)) {
                return i;
            }
        }
        // Fails with the current rows, so a missing network shows what the list held instead.
        throw new AssertionError(ssid + " not in " + rows());
    }

    private View row(String ssid) {
        // The view is fresh and not attached to the list; it serves only to read the row's widgets
        // and to pass to performItemClick.
        return list().getAdapter().getView(position(ssid), null, list());
    }

    private void click(String ssid) throws Exception {
        int position = position(ssid);
        // The position also serves as the row id.
        list().performItemClick(row(ssid), position, position);
        settle();
    }

    private void enterPassword(String ssid, String password) throws Exception {
        click(ssid);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checking the title first makes sure the password goes into this network's dialog.
        assertEquals(ssid, ((TextView) dialog.findViewById(R.id.title)).getText());
        ((TextView) dialog.findViewById(R.id.input)).setText(password);
        // Nothing waits after OK; callers wait for the header result themselves.
        dialog.findViewById(R.id.ok).performClick();
    }

    /** The screen's pixels, as drawn. */
    private Bitmap snapshot() {
        View root = screen.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // With GraphicsMode NATIVE the draw produces real pixels that getPixel can read.
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void settle() throws Exception {
        // Lets about 300 ms of wall time pass while waitFor() keeps running services and the
        // looper.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs started services and the main looper until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Timeout of 20 s of wall time; the failure message carries the header shown at that
        // moment.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each round, so a condition that already holds returns
        // without running anything.
        while (!condition.call()) {
            assertTrue("timed out; header: " + headerText(), System.currentTimeMillis() < end);
            Intent started;
            // Drains every queued service start; only BackgroundService starts are acted on and
            // all others are dropped.
            while ((started = shadowApp.getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(BackgroundService.class.getName())) {
                    if (background == null) {
                        background = Robolectric.buildService(BackgroundService.class, started).create().get();
                    }
                    // Each start intent is delivered to the same instance, always with startId 1.
                    background.onStartCommand(started, 0, 1);
                }
            }
            // Records before and after the 100 ms looper step, so a change from the service start
            // and a change from the looper are both caught.
            recordHeader();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            recordHeader();
            Thread.sleep(20);
        }
    }

    private void recordHeader() {
        String shown = headerText();
        // Skips empty texts and repeats of the last entry, so the history holds changes only; a
        // text shown and replaced within a single looper step is not recorded.
        if (!shown.isEmpty() && (headerHistory.isEmpty() || !shown.equals(headerHistory.get(headerHistory.size() - 1)))) {
            headerHistory.add(shown);
        }
    }
}
