/*
 * Checks the connect module's storage pieces directly, each test starting from a fresh process
 * with SdkCore attached to the application. Tests call the cache singleton, the SharedPreferences
 * DAOs, the parcel form of a WifiEntry and the local subnet scanner, then read results back
 * through their own accessors or the raw preferences file. No servers or Wi-Fi stubs are involved.
 */
package pelmelix.bg.module.wificonnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Parcel;

import com.bridera.wifi.common.storage.DaoFactory;
import com.raltara.ipc.CoreTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pelmelix.common.SdkCore;

/** What the connect module keeps: the cache of checked Wi-Fi, the stores, the local network scan. */
@RunWith(RobolectricTestRunner.class)
public class ConnectStoresTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        SdkCore.attach(app);
    }

    /**
     * The index is appended in decimal, so BSSIDs stay unique per index (1 gives "…:1", 10 gives
     * "…:10"); the timestamp is set after construction to age the entry.
     */
    private static WifiCacheItem item(int i, long timeStamp) {
        WifiCacheItem item = new WifiCacheItem(new WifiData("ap" + i, "02:00:00:00:00:" + i, 2, -50));
        item.updateTimeStamp(timeStamp);
        return item;
    }

    @Test
    public void cacheExpiresAfterAnHourAndEvictsOldestBeyond150() {
        WifiCacheManager cache = WifiCacheManager.getInstance();
        long now = System.currentTimeMillis();
        // One hour and 1 ms old, just past expiry.
        cache.put(item(0, now - 60 * 60 * 1000L - 1));
        // peek still finds the expired entry, while getByBssid returns null and removes it, which
        // the next peek shows.
        assertNotNull(cache.peek("02:00:00:00:00:0"));
        assertNull(cache.getByBssid("02:00:00:00:00:0"));
        assertNull(cache.peek("02:00:00:00:00:0"));

        for (int i = 1; i <= 151; i++) {
            // Timestamps run from now-999 for item 1 to now-849 for item 151, so item 1 is the
            // oldest.
            cache.put(item(i, now - 1000 + i));
        }
        assertEquals(151, cache.size());
        // Adding a 152nd entry keeps the size at 151 and drops item 1, the oldest; item 2
        // survives.
        cache.put(item(152, now));
        assertEquals(151, cache.size());
        assertNull(cache.peek("02:00:00:00:00:1"));
        assertNotNull(cache.getByBssid("02:00:00:00:00:2"));
    }

    private static ScanResult scan(String bssid) {
        // Only the BSSID is set, which is all the change check below needs.
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        return result;
    }

    @Test
    public void wifiListDaoTellsWhetherTheWifiAroundChanged() {
        SPWiFiListDao dao = DaoFactory.getDao(app, SPWiFiListDao.class);
        // First call: the list is new, so it counts as changed.
        assertTrue(dao.checkAndUpdateList(Arrays.asList(scan("b"), scan("a"))));
        // Same BSSIDs in another order count as unchanged.
        assertFalse(dao.checkAndUpdateList(Arrays.asList(scan("a"), scan("b"))));
        // Dropping one BSSID counts as changed.
        assertTrue(dao.checkAndUpdateList(Arrays.asList(scan("a"))));
    }

    @Test
    public void wifiEntryComesBackFromAParcel() {
        WifiEntry entry = new WifiEntry("Cafe-Guest", true, 2, -48);
        // Set after construction so the round trip covers a field the constructor does not take.
        entry.allowProduct = 3;
        Parcel parcel = Parcel.obtain();
        entry.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading back what was written.
        parcel.setDataPosition(0);
        WifiEntry back = WifiEntry.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(entry, back);
        assertEquals(Arrays.asList(3, 2, -48), Arrays.asList(back.allowProduct, back.connectType, back.level));
    }

    @Test
    public void wifiCacheDaoKeepsContextPerBssidAndClearsWhenStale() {
        SharedPreferences prefs = app.getSharedPreferences("SPWiFiCacheDao", Context.MODE_PRIVATE);
        // The context is stored under the BSSID key in the "SPWiFiCacheDao" preferences file,
        // which is read raw below.
        SPWiFiCacheDao.putWiFiContextForAbort("02:00:00:00:01:01", "ctx-1");
        SPWiFiCacheDao.clearCacheIfNeeded();
        assertEquals("ctx-1", prefs.getString("02:00:00:00:01:01", null));

        // Backdates the creation time so the cache is at least EXPIRE_MILLIS old, which
        // clearCacheIfNeeded treats as stale.
        prefs.edit().putLong("CREATE_TIME", System.currentTimeMillis() - SPWiFiCacheDao.EXPIRE_MILLIS).commit();
        SPWiFiCacheDao.clearCacheIfNeeded();
        assertNull(prefs.getString("02:00:00:00:01:01", null));
    }

    @Test
    public void localScanCountsLoopbackHostsOfTheSubnet() {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        // The scan covers only addresses in this mask's subnet.
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, little-endian as DhcpInfo holds it
        dhcp.gateway = 0x0200007F; // 127.0.0.2
        dhcp.netmask = 0xF8FFFFFF; // /29: hosts .1 to .6
        shadowOf(wifiManager).setDhcpInfo(dhcp);

        final List<Object> result = new ArrayList<Object>();
        ScanRequest request = new ScanRequest();
        boolean started = new LocalNetworkScanner(request, new LocalNetworkScanner.ScanCallback() {
            @Override
            public void onResult(ScanRequest req, int counter, ArrayList<String> hosts) {
                result.add(req);
                result.add(counter);
                result.add(hosts);
            }
        }).startScan();

        // The callback has already run when startScan returns, with the same request object and a
        // count of 5.
        assertTrue(started);
        assertEquals(Arrays.asList(request, 5), result.subList(0, 2));
        assertNotNull(result.get(2));
    }
}
