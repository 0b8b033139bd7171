/*
 * Scans for Wi-Fi networks when the screen turns on, at most once every 10 seconds and off the
 * main thread.
 */
package com.raltara.ipc.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridera.wifi.ThreadPoolManager;
import com.bridera.wifi.WifiHelper;
import com.bridera.wifi.WifiLog;
import com.bridera.wifi.RaltaRaManager;

public class WifiCommonReceiver extends BroadcastReceiver {
    private static final String TAG = WifiCommonReceiver.class.getSimpleName();
    private long lastScanTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            scanOnScreenOn();
        }
    }

    private void scanOnScreenOn() {
        // lastScanTime starts at 0, so the first event always scans. Events at 0 s, 4 s and 12 s
        // give scan, skip, scan. The time is stored before the Wi-Fi check, so an event with Wi-Fi
        // off still starts the 10-second window.
        if (System.currentTimeMillis() - lastScanTime < 10000) {
            WifiLog.debug(TAG, "ACTION_SCREEN_ON Scan too frequently, ignore!");
            return;
        }
        lastScanTime = System.currentTimeMillis();
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                if (WifiHelper.isWifiEnabled()) {
                    RaltaRaManager.getInstance().scanWifi();
                    WifiLog.debug(TAG, "[Screen On] Scan Wifi...");
                }
            }
        }, "ScreenOn-noti");
    }
}
