/*
 * Posts and cancels two system notifications: one announcing available networks (id 256) and one
 * about network verification (id 512). showAvailableWifiNotification snapshots the secured list,
 * so hasNewAvailableWifi can later tell whether a secured network is missing from that snapshot.
 * When exactly one network is available it also remembers that network, so onWifiListChanged can
 * withdraw the notification once its BSSID leaves the list. The NotificationManager is looked up
 * on the first post and reused, and all state is static.
 */
package com.bridera.wifi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.betterlife.wifi.R;
import com.bridera.wifi.common.report.ReportCallbacks;
import com.raltara.ipc.bg.BackgroundService;
import com.raltara.ui.ResourceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pelmelix.bg.module.wificonnect.NearbyWifi;

public class WifiNotifier {
    private static final String LOG_TAG = WifiNotifier.class.getSimpleName();

    private static List<NearbyWifi> notifiedWifis;
    private static NotificationManager notificationManager;
    private static NearbyWifi singleWifi;

    /**
     * True when no notification has been shown yet, or after onWifiListChanged dropped the
     * snapshot, or when some secured network equals no snapshotted one under NearbyWifi.equals. It
     * filters a copy, so the holder's list is left untouched.
     */
    public static boolean hasNewAvailableWifi() {
        boolean notify = true;
        if (notifiedWifis != null) {
            List<NearbyWifi> tmpList = new ArrayList<>(WifiListHolder.getSecuredWifis());
            Iterator<NearbyWifi> iter = tmpList.iterator();
            while (iter.hasNext()) {
                NearbyWifi wifi = iter.next();
                for (NearbyWifi notifiedWifi : notifiedWifis) {
                    if (wifi.equals(notifiedWifi)) {
                        iter.remove();
                        break;
                    }
                }
            }

            WifiLog.debug(LOG_TAG, "======== tmpList size::" + tmpList.size());
            notify = tmpList.size() > 0;
        }
        return notify;
    }

    public static void showAvailableWifiNotification(Context context) {
        singleWifi = null;
        // The snapshot is taken before the size check, so it is refreshed even when nothing is
        // posted.
        notifiedWifis = new ArrayList<>(WifiListHolder.getSecuredWifis());

        Intent serviceIntent = new Intent(context, BackgroundService.class);
        serviceIntent.setAction("com.raltara.ipc.bg.ACTION_START_FG_FROM_OUTER");

        String ticker = ResourceUtil.getString2(R.string.available_wifi_ticker);
        String content = ResourceUtil.getString2(R.string.available_wifi_content);
        String opText = ResourceUtil.getString2(R.string.available_wifi_action_connnect);
        String title;
        int size = WifiListHolder.getAvailableWifis().size();

        // With no available networks nothing is posted and singleWifi stays null.
        if (size == 0) {
            return;
        }

        // One network gets the single title, INTENT_FROM 101 and is remembered in singleWifi;
        // several get a title formatted with the count (for example 3), INTENT_FROM 102 and the
        // check button text.
        if (size == 1) {
            singleWifi = WifiListHolder.getAvailableWifis().get(0);
            title = ResourceUtil.getString2(R.string.available_wifi_title_single);
            serviceIntent.putExtra("INTENT_FROM", 101);
        } else {
            title = String.format(ResourceUtil.getString2(R.string.available_wifi_title_multi), size);
            serviceIntent.putExtra("INTENT_FROM", 102);

            if (WifiListHolder.getAvailableWifis().size() > 1) {
                opText = ResourceUtil.getString2(R.string.available_wifi_action_check);
            }
        }

        postNotification(context, serviceIntent, ticker, title, content, opText, 256);

        ReportCallbacks.report(399404, false);
    }

    public static void onWifiListChanged(List<NearbyWifi> newAvailableWifis) {
        // Cancels only when a single network was notified and no entry in the new list has its
        // BSSID (Objects.equals, so two null BSSIDs match); the null snapshot then makes
        // hasNewAvailableWifi return true again.
        if (newAvailableWifis != null && singleWifi != null) {
            boolean cancelNotif = true;
            for (NearbyWifi wifi : newAvailableWifis) {
                if (java.util.Objects.equals(wifi.bssid, singleWifi.bssid)) {
                    cancelNotif = false;
                }
            }
            if (cancelNotif) {
                cancelNotification(256);
                notifiedWifis = null;
            }
        }
    }

    public static void showPortalNotification(Context context) {
        Intent serviceIntent = new Intent(context, BackgroundService.class);
        serviceIntent.setAction("com.raltara.ipc.bg.ACTION_START_FG_FROM_OUTER");
        serviceIntent.putExtra("INTENT_FROM", 103);

        postNotification(context, serviceIntent,
                ResourceUtil.getString2(R.string.wifi_verification_ticker),
                ResourceUtil.getString2(R.string.wifi_verification_title),
                ResourceUtil.getString2(R.string.wifi_verification_content),
                ResourceUtil.getString2(R.string.wifi_verification_action),
                512);

        ReportCallbacks.report(399436, false);
        WifiLog.debug("PORTAL_REPORT", "EMID_KingWiFi_Connect_Open_Portal_Notif");
    }

    public static void cancelPortalNotification() {
        cancelNotification(512);
    }

    /**
     * Does nothing but log until postNotification has looked up the manager. The tag must equal
     * the one used when posting, because the system matches tag and id together.
     */
    public static void cancelNotification(int id) {
        if (notificationManager != null) {
            String tag = "{\"template\":1}";
            notificationManager.cancel(tag, id);
        } else {
            WifiLog.info(LOG_TAG, "cancelWifiNotification : sNotificationManager is null." + " id:"
                    + id);
        }
    }

    public static void postNotification(Context context, Intent serviceIntent, String ticker,
                                        String title, String content, String opText, int notifyId) {

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.wifi_notification_available);

        rv.setTextViewText(R.id.nt_title, title);
        rv.setTextViewText(R.id.nt_content, content);
        rv.setTextViewText(R.id.op_btn, opText);

        // The notification id doubles as the PendingIntent request code, so the two notifications
        // keep separate intents, and FLAG_UPDATE_CURRENT replaces the extras when the same id is
        // posted again.
        PendingIntent pi = PendingIntent.getService(context, notifyId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(true);
        builder.setTicker(ticker);
        builder.setSmallIcon(R.drawable.ic_logo);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pi);
        builder.setContent(rv);

        String tag = "{\"template\":1}";
        notificationManager.notify(tag, notifyId, builder.build());
    }

}
