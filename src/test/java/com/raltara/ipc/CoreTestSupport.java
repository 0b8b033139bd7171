/*
 * Resets, by reflection, the SDK's static singletons, caches, config and Wi-Fi lists, because
 * Robolectric runs every test in one JVM whose statics would otherwise carry over. Tests call
 * freshProcess at the start of setUp, before they build any SDK object, service or activity. Tests
 * also share await, which repeatedly runs the main looper and checks a condition, failing the test
 * if the condition has not become true within about ten seconds.
 */
package com.raltara.ipc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridera.wifi.DelegateFactory;
import com.bridera.wifi.RaltaRaManager;
import com.bridera.wifi.WifiAvailabilityChecker;
import com.bridera.wifi.WifiHelper;
import com.bridera.wifi.WifiListHolder;
import com.bridera.wifi.WifiNotifier;
import com.bridera.wifi.WifiPortalDetector;
import com.bridera.wifi.common.report.ReportManager;
import com.bridera.wifi.common.storage.DaoFactory;
import com.bridera.wifi.common.storage.ReportDatabase;
import com.raltara.ipc.bg.ForegroundBridge;
import com.raltara.ipc.bg.ForegroundConnection;
import com.raltara.ipc.fg.ForegroundBinder;
import com.raltara.ui.SdkManager;
import com.raltara.ui.view.ViewProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import pelmelix.bg.module.wificonnect.WifiCacheManager;
import pelmelix.bg.module.wificonnect.WifiConnector;
import pelmelix.common.ConfigStore;
import pelmelix.common.SdkCore;

/**
 * Robolectric keeps static fields from one test to the next; this clears the SDK's per-process
 * state so that each test starts as a new process would.
 */
public final class CoreTestSupport {

    /**
     * Each field name must match a declared field exactly, or getDeclaredField throws
     * NoSuchFieldException and the test fails in setUp.
     */
    public static void freshProcess() throws Exception {
        // Emptying the DAO cache makes DaoFactory.getDao build new DAOs for this test.
        Field cache = DaoFactory.class.getDeclaredField("daoCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Singletons and cached references are set to null so nothing from a previous test's
        // objects is reached through them.
        setStatic(ForegroundConnection.class, "instance", null);
        setStatic(ForegroundBinder.class, "instance", null);
        setStatic(SdkManager.class, "instance", null);
        setStatic(WifiHelper.class, "instance", null);
        setStatic(RaltaRaManager.class, "instance", null);
        setStatic(WifiAvailabilityChecker.class, "listener", null);
        setStatic(ReportManager.class, "instance", null);
        setStatic(ReportDatabase.class, "instance", null);
        setStatic(WifiPortalDetector.class, "instance", null);
        setStatic(WifiNotifier.class, "notifiedWifis", null);
        setStatic(WifiNotifier.class, "singleWifi", null);
        setStatic(WifiNotifier.class, "notificationManager", null);
        setStatic(WifiConnector.class, "instance", null);
        setStatic(WifiCacheManager.class, "instance", null);
        setStatic(SdkCore.class, "callback", null);
        // The private static defaults() is called with a null receiver, and its result replaces
        // the config. This drops overrides such as the server address set by an earlier test's
        // ConfigHook.
        Method defaults = ConfigStore.class.getDeclaredMethod("defaults");
        defaults.setAccessible(true);
        setStatic(ConfigStore.class, "config", defaults.invoke(null));
        ForegroundBridge.clearListeners();
        // These five lists are cleared in place rather than replaced, so the list objects stay the
        // same while their contents go; a field that was not a List would throw
        // ClassCastException.
        for (String list : new String[] {"badWifiNames", "wifiList", "availableWifis", "securedWifis",
                "unavailableWifis"}) {
            Field field = WifiListHolder.class.getDeclaredField(list);
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        }
        // The bridge, the view registry and the delegates are reset through their own methods
        // rather than by reflection.
        ForegroundBridge.endConnecting();
        ViewProvider.clearAll();
        DelegateFactory.clearDelegates();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of idle, check and 20 ms sleep, so about ten seconds plus the time the
        // checks take. A condition that is already true returns after the first idle, without
        // sleeping; an exception thrown by the condition ends the wait at once.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /**
     * Sets a static field even when it is private; a static final field would still make Field.set
     * throw IllegalAccessException.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
