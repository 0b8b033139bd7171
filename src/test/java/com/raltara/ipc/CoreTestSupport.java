package com.raltara.ipc;

import com.bridera.wifi.RaltaRaManager;
import com.bridera.wifi.WifiAvailabilityChecker;
import com.bridera.wifi.WifiHelper;
import com.bridera.wifi.common.report.ReportManager;
import com.bridera.wifi.common.storage.DaoFactory;
import com.bridera.wifi.common.storage.ReportDatabase;
import com.raltara.ipc.bg.ForegroundBridge;
import com.raltara.ipc.bg.ForegroundConnection;
import com.raltara.ipc.fg.ForegroundBinder;
import com.raltara.ui.SdkManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import pelmelix.common.ConfigStore;
import pelmelix.common.d;

/**
 * Robolectric keeps static fields from one test to the next; this clears the SDK's per-process
 * state so that each test starts as a new process would.
 */
public final class CoreTestSupport {

    public static void freshProcess() throws Exception {
        Field cache = DaoFactory.class.getDeclaredField("daoCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        setStatic(ForegroundConnection.class, "instance", null);
        setStatic(ForegroundBinder.class, "instance", null);
        setStatic(SdkManager.class, "instance", null);
        setStatic(WifiHelper.class, "instance", null);
        setStatic(RaltaRaManager.class, "instance", null);
        setStatic(WifiAvailabilityChecker.class, "listener", null);
        setStatic(ReportManager.class, "instance", null);
        setStatic(ReportDatabase.class, "instance", null);
        setStatic(d.class, "callback", null);
        Method defaults = ConfigStore.class.getDeclaredMethod("defaults");
        defaults.setAccessible(true);
        setStatic(ConfigStore.class, "config", defaults.invoke(null));
        ForegroundBridge.clearListeners();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
