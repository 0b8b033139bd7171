package com.bridera.wifi;

import android.util.Log;

import pelmelix.common.SdkCore;

/**
 * Log front end over android.util.Log. Warnings and errors are always written; the other levels
 * only while the SDK's debug switch (SdkCore.setDebugEnabled(boolean)) is on.
 */
public class WifiLog {

    public static boolean isEnabled() {
        return SdkCore.isDebugEnabled();
    }

    public static void verbose(String tag, String msg) {
        if (isEnabled()) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (isEnabled()) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (isEnabled()) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /** Listener and state events. */
    public static void event(String tag, String msg) {
        debug(tag, msg);
    }

    /** Steps of a long-running flow. */
    public static void trace(String tag, String msg) {
        verbose(tag, msg);
    }

    /** Full contents of requests and answers. */
    public static void detail(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }
}
