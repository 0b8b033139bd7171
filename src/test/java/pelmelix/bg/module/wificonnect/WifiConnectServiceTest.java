package pelmelix.bg.module.wificonnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.bridera.wifi.BaseMessage;
import com.bridera.wifi.NetworkSender;
import com.bridera.wifi.PortalChecker;
import com.bridera.wifi.ResponseCallback;
import com.bridera.wifi.SharkRequest;
import com.bridera.wifi.WifiEntryConverter;
import com.bridera.wifi.common.storage.ReportDao;
import com.raltara.ipc.CoreTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import pelmelix.common.ConfigHook;
import pelmelix.common.SdkCore;
import stubs.CloudServerStandIn;
import stubs.PortalProbeStandIn;
import stubs.ShadowWifiDevice;

/** The connect module as the engine drives it, against the cloud, Wi-Fi device and portal stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiDevice.class)
public class WifiConnectServiceTest {

    private Application app;
    private WifiManager wifiManager;
    private CloudServerStandIn cloud;
    private PortalProbeStandIn probe;
    private WifiConnectService service;
    /**
     * Synchronized lists, because callbacks may arrive off the test thread; iteration over lists
     * still needs its lock, as answer() takes.
     */
    private final List<Integer> listCodes = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<List<WifiData>> lists = Collections.synchronizedList(new ArrayList<List<WifiData>>());
    private final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<WifiData> results = Collections.synchronizedList(new ArrayList<WifiData>());

    /** Passes requests on to the real sender, keeping those of command 1202. */
    static class RecordingSender extends NetworkSender {
        final List<SharkRequest> requests = Collections.synchronizedList(new ArrayList<SharkRequest>());

        @Override
        public void sendRequest(int cmd, BaseMessage request, BaseMessage template, int flag, ResponseCallback cb, long timeoutMs) {
            // Records every request, whatever cmd is, then forwards it unchanged; a request that
            // is not a SharkRequest would fail this cast.
            requests.add((SharkRequest) request);
            super.sendRequest(cmd, request, template, flag, cb, timeoutMs);
        }
    }

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.freshProcess();

        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiDevice.reset();
        ShadowWifiDevice.load("stubs/aps.txt");
        cloud = CloudServerStandIn.start(0);
        probe = PortalProbeStandIn.start(0);
        SdkCore.start(app, new ConfigHook() {
            @Override
            public HashMap<String, String> configure(Map<String, String> params) {
                // Copies the incoming params and overrides only the two server addresses.
                HashMap<String, String> map = new HashMap<String, String>(params);
                map.put("tcp_server_address", "sdk-test.example:" + cloud.getPort());
                map.put("portal_url", "http://sdk-test.example:" + probe.getPort() + "/generate_204");
                return map;
            }
        }, new SdkCore.AppCallback() {
        });
        // Reports stay off unless a test turns them on, as the reporting test does.
        SdkCore.setReportEnabled(false);

        service = new WifiConnectService();
        // The service is created by hand and given the application, with no Android service
        // lifecycle around it.
        service.onCreate(app);
        service.registerListener(new ReportCallback() {
            @Override
            public void onResultList(int retCode, List<WifiData> wifiList) {
                lists.add(wifiList);
                listCodes.add(retCode);
            }

            @Override
            public void onResult(int retCode, WifiData wifi) {
                results.add(wifi);
                codes.add(retCode);
            }
        });
    }

    @After
    public void tearDown() {
        cloud.stop();
        probe.stop();
    }

    private static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private RecordingSender recordRequests() throws Exception {
        RecordingSender sender = new RecordingSender();
        // Swaps the sender inside the service's manager, so only requests sent after this call are
        // recorded.
        Object impl = get(service, "manager");
        Field field = impl.getClass().getDeclaredField("requestSender");
        field.setAccessible(true);
        field.set(impl, sender);
        return sender;
    }

    /** Runs the main looper (its clock too) until the condition holds. */
    private void await(Callable<Boolean> condition) throws Exception {
        // At most 1500 rounds of 50 ms looper time plus a 10 ms real sleep: 75 s of looper time
        // and at least 15 s of wall time.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** The next connect result's code. */
    private int awaitResult(int before) throws Exception {
        // Waits until result number before (zero-based) has arrived, then returns its code;
        // awaitResult(0) is the first connect result.
        await(() -> codes.size() > before);
        return codes.get(before);
    }

    /** A Wi-Fi around as the engine hands it over, or one out of range. */
    private WifiData wifi(String ssid) {
        for (ScanResult r : wifiManager.getScanResults()) {
            if (r.SSID.equals(ssid)) {
                String caps = r.capabilities;
                // Capabilities are checked in this order, so PSK wins over EAP (2, not 3), and a
                // network with none of the three gives 0.
                int type = caps.contains("PSK") ? 2 : caps.contains("WEP") ? 1 : caps.contains("EAP") ? 3 : 0;
                return new WifiData(r.SSID, r.BSSID, type, r.level);
            }
        }
        // A network missing from the scan results gets this fixed BSSID, type 2 and level -70.
        return new WifiData(ssid, "02:00:00:00:01:03", 2, -70);
    }

    /** Hotel Lobby out of range: the cloud knows it, the device never answers. */
    private WifiData hotelOutOfRange() throws Exception {
        Path aps = Files.createTempFile("aps", ".txt");
        // Drops every line that starts with "Hotel Lobby", so wifi() falls back to its
        // out-of-range entry.
        Files.write(aps, Files.readAllLines(Paths.get("stubs/aps.txt")).stream()
                .filter(line -> !line.startsWith("Hotel Lobby")).collect(Collectors.toList()));
        ShadowWifiDevice.load(aps.toString());
        return wifi("Hotel Lobby");
    }

    /** Checks the list; returns the code of its answer (not that of a re-check after a connect). */
    private int check(WifiData... list) throws Exception {
        int before = lists.size();
        // checkWifiList answers 0 right away; the scored list arrives later through the callback.
        assertEquals(0, service.checkWifiList(Arrays.asList(list)));
        // The answer is found by the identity of its first element, because re-checks started by a
        // connect also deliver lists.
        await(() -> answer(before, list[0]) >= 0);
        return listCodes.get(answer(before, list[0]));
    }

    private int answer(int from, WifiData first) {
        synchronized (lists) {
            for (int i = from; i < lists.size(); i++) {
                // Uses ==, so only a list whose first element is the same object counts, not
                // merely an equal one.
                if (!lists.get(i).isEmpty() && lists.get(i).get(0) == first) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Stored, or already flushed to the cloud. */
    private boolean reported(int id) {
        if (cloud.receivedReports().stream().anyMatch(r -> r.reportId == id)) {
            return true;
        }
        ReportDao dao = new ReportDao(app);
        // Looks in the unsent records under both second arguments and in the sent ones, so a
        // report counts wherever it is.
        List<ReportDao.ReportRecord> all = new ArrayList<ReportDao.ReportRecord>(dao.getUnsentReports(1, 1));
        all.addAll(dao.getUnsentReports(1, 0));
        all.addAll(dao.getSentReports(1));
        return all.stream().anyMatch(r -> r.reportId == id);
    }

    @Test
    public void cloudLookupScoresTheListAndAsksOnceAnHour() throws Exception {
        WifiData cafe = wifi("Cafe-Guest");
        WifiData home = wifi("Home-5G");
        assertEquals(-10102, check(cafe, home, wifi("City-Free")));
        // The cloud's scores land in the passed objects themselves: 90 for Cafe-Guest and -1 for
        // Home-5G.
        assertEquals(90, cafe.score);
        assertEquals(-1, home.score);
        WifiCacheItem cached = WifiCacheManager.getInstance().peek(cafe.bssid);
        // The cache holds the cloud's password list and retry count for the BSSID.
        assertEquals("coffee2024", cached.extraInfo.passwords.get(0).password);
        assertEquals(3, cached.retryCount);
        // A report with this id must be stored or sent.
        await(() -> reported(399451));

        RecordingSender sender = recordRequests();
        assertEquals(-10102, check(cafe, home, wifi("City-Free")));
        // The repeated check is answered from the cache, so no request reaches the sender.
        assertTrue(sender.requests.isEmpty());
    }

    @Test
    public void failedCloudAsksAtMost51AndForgetsThem() throws Exception {
        cloud.stop();
        RecordingSender sender = recordRequests();
        List<WifiData> many = new ArrayList<WifiData>();
        for (int i = 0; i < 60; i++) {
            many.add(new WifiData("net" + i, String.format("02:00:00:00:10:%02x", i), 2, -60));
        }
        // With the cloud stopped, the 60 networks get the failure code.
        assertEquals(-10101, check(many.toArray(new WifiData[0])));
        // The single request carries only 51 of the 60 networks.
        assertEquals(51, sender.requests.get(0).wifis.size());
        // Nothing from the failed lookup stays in the cache.
        assertEquals(0, WifiCacheManager.getInstance().size());
    }

    @Test
    public void connectsOpenTypedSavedAndCloudEntriesInTurn() throws Exception {
        // connectWifi answers 0 at once; result index 0 is this connect's outcome.
        assertEquals(0, service.connectWifi(wifi("City-Free"), null));
        assertEquals(-10105, awaitResult(0));
        assertEquals("City-Free", ShadowWifiDevice.connectedAccessPoint().ssid);

        service.connectWifi(wifi("Cafe-Guest"), "coffee2024");
        assertEquals(-10105, awaitResult(1));
        service.connectWifi(wifi("Cafe-Guest"), "wrong-key");
        assertEquals(-10109, awaitResult(2));
        // The result code -10109 maps to -206 through WifiEntryConverter.
        assertEquals(-206, WifiEntryConverter.mapErrorCode(-10109));

        WifiConfiguration saved = new WifiConfiguration();
        // SSID and key carry quotes, as WifiConfiguration stores them.
        saved.SSID = "\"Home-5G\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        saved.preSharedKey = "\"home-secret\"";
        ShadowWifiDevice.saveNetwork(saved);
        WifiData home = wifi("Home-5G");
        check(home);
        // The check marks the network as configured because the device has it saved.
        assertTrue(home.configured);
        // With a null password the saved configuration is used.
        service.connectWifi(home, null);
        assertEquals(-10105, awaitResult(3));
        assertEquals("Home-5G", ShadowWifiDevice.connectedAccessPoint().ssid);

        service.connectWifi(wifi("Old-Router"), null);
        // Old-Router has no saved network, typed password or cloud entry, so it gets -10106.
        assertEquals(-10106, awaitResult(4));

        // The cloud's first password is wrong, the second right; the wrong one is not kept.
        WifiData library = wifi("Library-Free");
        check(library);
        service.connectWifi(library, null);
        assertEquals(-10105, awaitResult(5));
        List<WifiConfiguration> kept = wifiManager.getConfiguredNetworks().stream()
                .filter(cfg -> cfg.SSID.equals("\"Library-Free\"")).collect(Collectors.toList());
        assertEquals(1, kept.size());
        // Only one Library-Free configuration remains, and it holds the password that worked.
        assertEquals("\"readmore2\"", kept.get(0).preSharedKey);

        // retryCount limits the passwords tried.
        WifiCacheManager.getInstance().peek(library.bssid).retryCount = 1;
        service.connectWifi(library, null);
        assertEquals(-10109, awaitResult(6));
    }

    @Test
    public void autoConnectTriesCandidatesInOrder() throws Exception {
        WifiData home = wifi("Home-5G");
        WifiData library = wifi("Library-Free");
        check(home, library);
        final List<String> tried = new ArrayList<String>();
        WifiConnectService.AutoConnectCallback callback = (wifi, index, size) -> tried.add(wifi.ssid + " " + index + "/" + size);

        assertEquals(0, service.startAutoConnect(Arrays.asList(home, library), 0, callback));
        assertEquals(-10105, awaitResult(0));
        // Home-5G is skipped without a callback; Library-Free is reported at index 1 of 2 and
        // connects.
        assertEquals(Arrays.asList("Library-Free 1/2"), tried);
        assertEquals(library, results.get(0));

        service.startAutoConnect(Arrays.asList(home), 0, callback);
        assertEquals(-10114, awaitResult(1));
        // With no candidate able to connect the result is -10114 and carries no network.
        assertNull(results.get(1));
    }

    @Test
    public void aRunThatEndsLeavesTheNextRunGoing() throws Exception {
        // Hotel Lobby's connect waits until the next run's connect ends it.
        WifiData hotel = hotelOutOfRange();
        WifiData library = wifi("Library-Free");
        check(hotel, library);
        final List<String> tried = Collections.synchronizedList(new ArrayList<String>());
        WifiConnectService.AutoConnectCallback callback = (wifi, index, size) -> tried.add(wifi.ssid);

        service.startAutoConnect(Arrays.asList(hotel), 0, callback);
        // Waits until Hotel Lobby's configuration exists, so the first run is really connecting
        // before the second starts.
        await(() -> wifiManager.getConfiguredNetworks().stream().anyMatch(c -> c.SSID.equals("\"Hotel Lobby\"")));
        service.startAutoConnect(Arrays.asList(library), 0, callback);
        await(() -> tried.contains("Library-Free"));
        // The first run ends with -10114 once the second begins, and the second connects; results
        // arrive in that order.
        assertEquals(-10114, awaitResult(0));
        assertEquals(-10105, awaitResult(1));
        assertEquals(library, results.get(1));
    }

    @Test
    public void autoConnectTimesOutAndConnectorCodesMapToMeanings() throws Exception {
        WifiData hotel = hotelOutOfRange();
        check(hotel);

        // A 1000 ms timeout ends the run with -10115.
        service.startAutoConnect(Arrays.asList(hotel), 1000, (wifi, index, size) -> { });
        assertEquals(-10115, awaitResult(0));

        final List<Integer> connector = Collections.synchronizedList(new ArrayList<Integer>());
        WifiConnector.ConnectCallback record = (code, info) -> connector.add(code);
        WifiCacheItem item = new WifiCacheItem(hotel);
        item.password = "welcome!23";
        WifiConnector.getInstance(app).connect(item, record);
        // Each await keeps the codes in call order: the out-of-range attempt gives -10110.
        await(() -> connector.size() == 1);
        WifiConnector.getInstance(app).connect(item, record);
        // Cancelling through the service ends the connector's current attempt, giving -10113.
        service.cancelConnect();
        await(() -> connector.size() == 2);
        // With Wi-Fi disabled the connector answers -10108.
        wifiManager.setWifiEnabled(false);
        WifiConnector.getInstance(app).connect(item, record);
        await(() -> connector.size() == 3);

        assertEquals(Arrays.asList(-10110, -10113, -10108), connector);
        assertEquals(Arrays.asList(-201, -207, -205), connector.stream()
                .map(WifiEntryConverter::mapErrorCode).collect(Collectors.toList()));
    }

    @Test
    public void connectIsReportedFlushedAndItsNetworkChecked() throws Exception {
        SdkCore.setReportEnabled(true);
        // Without a location provider the first coordinate is 0.0.
        assertEquals(0.0, ConnectReporter.getLocation(app)[0], 0);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.1);
        here.setLongitude(11.5);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Once GPS has a last known location, index 1 of the result holds its longitude.
        assertEquals(11.5, ConnectReporter.getLocation(app)[1], 0);

        WifiData station = wifi("Station-WiFi");
        check(station);
        service.connectWifi(station, null);
        // A pending report appears during the connect and is gone once flushed; all four report
        // ids must then be stored or sent.
        await(() -> ConnectReporter.hasPending(app));
        assertEquals(-10105, awaitResult(0));
        await(() -> !ConnectReporter.hasPending(app));
        await(() -> reported(399430) && reported(399439) && reported(399431) && reported(399440));

        // The network check after the connect finds the portal and records it.
        WifiCacheItem cached = WifiCacheManager.getInstance().peek(station.bssid);
        // The check after the connect sets networkStatus to 1 and a portal URL ending in "/login"
        // on the cached entry.
        await(() -> cached.networkStatus == 1);
        assertTrue(cached.portalUrl.endsWith("/login"));
        await(() -> reported(399450));

        // A null argument must not throw.
        PortalChecker.checkPortal(null);
        // Given true as the constructor's second argument the display name is "sdk-test.example";
        // given false it is the SSID.
        assertEquals("sdk-test.example", new WifiEntry("Station-WiFi", true, 0, 0).getDisplayName(true));
        assertEquals("Station-WiFi", new WifiEntry("Station-WiFi", false, 0, 0).getDisplayName(true));
    }
}
