package com.bridera.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.bridera.wifi.common.storage.DaoFactory;
import com.bridera.wifi.common.storage.SPCloudDao;
import com.raltara.dao.SPWiFiBgDao;
import com.raltara.dao.SPWiFiCommonDao;
import com.raltara.ui.SdkManager;
import com.raltara.ipc.CoreTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import pelmelix.common.ConfigStore;
import pelmelix.common.actionreport.SPReportAssitDao;
import pelmelix.common.SdkCore;

/** The rules the SDK core's jobs rest on: stores, days, addresses, encodings and config. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        SdkCore.attach(app);
    }

    @Test
    public void storesAnswerTheirDefaultsUntilWritten() {
        assertFalse(SPWiFiCommonDao.hasWifiUiInvoked());
        assertFalse(SPWiFiCommonDao.hasPortalInvoked());
        assertEquals(0L, SPWiFiCommonDao.getLastShowNoDataNetwork());
        assertFalse(SPWiFiBgDao.hasPortalInvoked());
        assertTrue(SPReportAssitDao.isFirstEnterMainPage());
        SPReportAssitDao.setNotFirstEnterMainPage();
        assertFalse(SPReportAssitDao.isFirstEnterMainPage());
        // Kept per store name: the same key in another store is untouched.
        SPWiFiCommonDao.setPortalInvoked(true);
        assertTrue(SPWiFiCommonDao.hasPortalInvoked());
        assertFalse(SPWiFiBgDao.hasPortalInvoked());
    }

    @Test
    public void firstStartIsRecordedOnceAndMakesAnOldUserOnlyOnALaterDay() {
        SPCloudDao cloud = DaoFactory.getDao(app, SPCloudDao.class);
        long firstStart = cloud.getLong(SPCloudDao.FIRST_START_TIME, 0L);
        assertNotEquals(0L, firstStart);
        cloud.putLong(SPCloudDao.FIRST_START_TIME, firstStart - 1);
        SdkCore.attach(app);
        assertEquals(firstStart - 1, cloud.getLong(SPCloudDao.FIRST_START_TIME, 0L));
        assertFalse(SPWiFiCommonDao.isOldUser());

        cloud.putLong(SPCloudDao.FIRST_START_TIME, System.currentTimeMillis() - DAY);
        assertTrue(SPWiFiCommonDao.isOldUser());
        cloud.putLong(SPCloudDao.FIRST_START_TIME, 0L);
        assertFalse(SPWiFiCommonDao.isOldUser());
    }

    @Test
    public void sameDayMeansTheSameCalendarDay() {
        Calendar morning = Calendar.getInstance();
        morning.set(2026, Calendar.MARCH, 3, 0, 0, 1);
        Calendar evening = (Calendar) morning.clone();
        evening.set(Calendar.HOUR_OF_DAY, 23);
        assertTrue(DateUtils.isSameDay(morning.getTime(), evening.getTime()));
        assertTrue(DateUtils.isSameDay(evening.getTimeInMillis(), morning.getTimeInMillis()));
        assertFalse(DateUtils.isSameDay(morning.getTimeInMillis(), morning.getTimeInMillis() - 2000));
        // The same day of another year.
        evening.add(Calendar.YEAR, 1);
        assertFalse(DateUtils.isSameDay(morning.getTime(), evening.getTime()));
        assertFalse(DateUtils.isSameDay(System.currentTimeMillis(), 0L));
    }

    @Test
    public void subnetArithmeticUsesDhcpByteOrder() {
        // DhcpInfo holds 127.0.1.255 with 127 in the lowest byte.
        int ip = 127 | 0 << 8 | 1 << 16 | 255 << 24;
        assertEquals("127.0.1.255", SsidUtil.longToIp((long) ip));
        assertEquals("127.0.2.0", SsidUtil.longToIp((long) SsidUtil.nextIp(ip)));
        assertEquals(254, SsidUtil.getHostCount(0x00ffffff));
        assertEquals(2, SsidUtil.getHostCount(0xfcffffff));
        assertEquals(0, SsidUtil.getHostCount(0xffffffff));
    }

    @Test
    public void cloudEncodingsRoundTrip() {
        String bssid = "a4:5e:60:0b:1c:ff";
        String encoded = SsidUtil.encodeBssid(bssid);
        assertNotEquals(bssid, encoded);
        assertEquals(bssid, SsidUtil.encodeBssid(encoded));
        String ssid = "Café Wi-Fi 5G";
        assertNotEquals(ssid, SsidUtil.encodeSsid(ssid));
        assertEquals(ssid, SsidUtil.encodeSsid(SsidUtil.encodeSsid(ssid)));
        assertEquals("5d41402abc4b2a76b9719d911017c592", SsidUtil.hashKey("hello"));
    }

    @Test
    public void configKeepsTheDefaultServerUnlessEnvironmentIsZero() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("ENVIRONMENT", "1");
        SdkManager.initSdk(app);
        assertEquals("sdk.example", ConfigStore.get("tcp_server_address"));
        assertEquals("LC0000000001", ConfigStore.get("lc"));
        assertEquals("100001", ConfigStore.get("channel"));
        assertEquals("1.0", ConfigStore.get("softversion"));
        assertEquals("http://connect.example/generate_204", ConfigStore.get("portal_url"));
    }
}
