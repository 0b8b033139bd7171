package com.bridera.wifi.common.report;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;

import pelmelix.common.ConfigStore;
import pelmelix.common.SdkCore;

/**
 * Entry point for usage reports: each report becomes a counting row (reportType 1) stored through
 * ReportProvider, which starts or schedules the upload.
 */
public class ReportCallbacks {

    private static final int PRODUCT_ID = 1;

    private static Context context;

    /**
     * Keeps the context. With startManager (the background process, from SdkCore.start) it
     * also sets the current product config from ConfigStore and starts ReportManager.
     */
    public static void init(Context ctx, boolean startManager) {
        context = ctx.getApplicationContext();
        if (startManager) {
            int appVersion = 0;
            try {
                appVersion = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
            ContextConfig.init(context, PRODUCT_ID, ConfigStore.get("channel"),
                    ConfigStore.get("lc"), null, appVersion);
            ReportManager.init(context);
        }
    }

    public static void report(int id, boolean realtime) {
        report(id, null, realtime);
    }

    /**
     * Stores one counting report; value goes to data1. realtime reports are uploaded at once.
     */
    public static void report(int id, String value, boolean realtime) {
        Context ctx = context != null ? context : SdkCore.getContext();
        ContentValues values = new ContentValues();
        values.put("report_id", id);
        values.put("reportType", 1);
        values.put("sendType", realtime ? 1 : 0);
        values.put("product", PRODUCT_ID);
        values.put("time", System.currentTimeMillis());
        values.put("count", 1);
        values.put("data1", value);
        ctx.getContentResolver().insert(ReportProvider.CONTENT_URI, values);
    }

    /**
     * The app's callback handed to SdkCore.start, or null before that.
     */
    public static SdkCore.AppCallback getCallback() {
        return SdkCore.getCallback();
    }

    public interface ReportCallback {
        void onStateCheck();
    }
}
