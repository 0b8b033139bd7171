package com.bridera.wifi;

import android.content.Context;

import com.raltara.ipc.bg.ForegroundConnection;

/**
 * After each update pass, passes the new list to WifiNotifier and, while the screen is not showing
 * and Wi-Fi is not connected, posts the notification for new free Wi-Fi.
 */
public class WifiAvailabilityChecker {
    private static WifiUpdateListener listener;

    public static synchronized void registerUpdateListener(final Context context) {
        if (listener != null) {
            return;
        }
        listener = new WifiUpdateListener.WifiUpdateListenerStub() {
            @Override
            public void onUpdateStart() {
            }

            @Override
            public void onUpdateProgress(int progress) {
            }

            @Override
            public void onUpdateFinish() {
                WifiNotifier.onWifiListChanged(WifiListHolder.getAvailableWifis());
                if (!ForegroundConnection.getInstance(context).isApproved()
                        && !NetworkUtil.isWifiConnected(context)
                        && WifiNotifier.hasNewAvailableWifi()) {
                    WifiNotifier.showAvailableWifiNotification(context);
                }
            }
        };
        RaltaRaManager.getInstance().addUpdateListener(listener);
    }
}
