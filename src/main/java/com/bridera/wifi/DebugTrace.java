package com.bridera.wifi;

import android.util.Log;

/**
 * Debug output under a fixed tag, or under the caller's tag.
 */
public class DebugTrace {
    private static final String TAG = "DebugTrace";

    public static void log(String msg) {
        logWithTag(TAG, msg);
    }

    public static void logWithTag(String tag, String msg) {
        if (WifiLog.isEnabled()) {
            Log.d(tag, msg);
        }
    }
}
