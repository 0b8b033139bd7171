package pelmelix.common;

import android.content.Context;

import com.bridera.wifi.NetworkSender;
import com.bridera.wifi.common.report.ReportCallbacks;
import com.bridera.wifi.common.storage.DaoFactory;
import com.bridera.wifi.common.storage.SPCloudDao;

/**
 * SDK entry point: switches, application context, configuration, the app's callback and the one
 * network sender.
 */
public class SdkCore {
    private static Context context;
    private static boolean debugEnabled = false;
    private static boolean reportEnabled = false;
    private static AppCallback callback;
    private static NetworkSender sender;

    /** Debug logging switch. */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /** Connection report switch. */
    public static void setReportEnabled(boolean enabled) {
        reportEnabled = enabled;
    }

    public static boolean isReportEnabled() {
        return reportEnabled;
    }

    /**
     * Keeps the application context and records the first start time once.
     */
    public static void attach(Context ctx) {
        context = ctx.getApplicationContext();
        SPCloudDao dao = DaoFactory.getDao(context, SPCloudDao.class);
        if (dao.getLong(SPCloudDao.FIRST_START_TIME, 0L) == 0L) {
            dao.putLong(SPCloudDao.FIRST_START_TIME, System.currentTimeMillis());
        }
    }

    /**
     * Starts the SDK: the settings are what the app's hook returns for the defaults, and reporting
     * starts with the app's callback.
     */
    public static void start(Context ctx, ConfigHook config, AppCallback cb) {
        context = ctx.getApplicationContext();
        ConfigStore.set(config.configure(ConfigStore.defaults()));
        callback = cb;
        ReportCallbacks.init(context, true);
    }

    public static Context getContext() {
        return context;
    }

    /** The app's callback given to start, or null before that. */
    public static AppCallback getCallback() {
        return callback;
    }

    public static synchronized NetworkSender getNetworkSender() {
        if (sender == null) {
            sender = new NetworkSender();
        }
        return sender;
    }

    /**
     * The app's callback. onStateCheck does nothing unless overridden.
     */
    public static abstract class AppCallback implements ReportCallbacks.ReportCallback {
        @Override
        public void onStateCheck() {
        }
    }
}
