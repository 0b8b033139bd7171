/*
 * Keeps the Wi-Fi SDK running in the background process and passes UI-start requests on to the
 * foreground process. Start intents drive it. The init action turns on auto scan, the update task,
 * a screen-on receiver and the binding to the foreground service, and the deinit action undoes the
 * SDK and receiver part. UI-start actions go through ForegroundConnection, which queues them until
 * the foreground is bound. A stored flag plus a sticky broadcast record whether the Wi-Fi UI has
 * ever been started.
 */
package com.raltara.ipc.bg;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.bridera.wifi.WifiLog;
import com.bridera.wifi.RaltaRaManager;
import com.raltara.dao.SPWiFiCommonDao;
import com.raltara.ui.SdkManager;

public class BackgroundService extends Service implements ServiceConnection {
    /**
     * Guards init and deinit so repeated start intents neither register the screen-on receiver
     * twice nor release the SDK twice.
     */
    private boolean bgInitialized = false;
    private SdkManager sdkManager;
    private WifiCommonReceiver screenOnReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means this service can only be started, not bound; the cross-process
        // channel is the binding that ForegroundConnection makes to the foreground.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化WiFi SDK功能
        this.sdkManager = SdkManager.getInstance();
        SdkManager.getInstance();
        SdkManager.initSdk(this.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        ForegroundConnection.getInstance(this).unbind();
        unregisterCallbacks();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // Redelivered UI-start intents return early below, so a restart does not hand the same
            // UI request to the foreground again.
            boolean hasRedelivered = (flags & START_FLAG_REDELIVERY) != 0;
            String action = intent.getAction();
            WifiLog.info("BackgroundService", "intent:" + intent.getAction());
            if (action.equals("com.raltara.ipc.bg.INIT_BG_SERVICE")) {
                if (!bgInitialized) {
                    initBackground();
                    bgInitialized = true;
                }
            } else if (action.equals("com.raltara.ipc.bg.DEINIT_BG_SERVICE")) {
                if (bgInitialized) {
                    unregisterCallbacks();
                    bgInitialized = false;
                }
            } else if (action.equals("com.raltara.ipc.fg.START_WIFI_UI")) {
                if (hasRedelivered) {
                    return super.onStartCommand(intent, flags, startId);
                }
                try {
                    // If the foreground is not bound yet, the intent is queued and a bind is
                    // started; a RemoteException skips the once-only step after it.
                    ForegroundConnection.getInstance(this).sendIntent(intent);
                    startWifiUiOnce();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("com.raltara.ipc.bg.ACTION_START_FG_FROM_OUTER")) {
                if (hasRedelivered) {
                    return super.onStartCommand(intent, flags, startId);
                }
                // Copies the outside caller's extras into a new intent with the foreground's
                // outer-start action; the original action is not passed on.
                Intent newIntent = new Intent("com.raltara.ipc.fg.START_WIFI_UI_OUTER");
                newIntent.putExtras(intent);
                try {
                    ForegroundConnection.getInstance(this).sendIntent(newIntent);
                    startWifiUiOnce();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if ("com.raltara.ipc.bg.REQUEST_BACKGROUND_REBIND".equals(action)) {
                ForegroundConnection.getInstance(this).bindForeground();
            }
            return super.onStartCommand(intent, flags, startId);
        } else {
            WifiLog.warn("BackgroundService", "BackgroundService intent null: ");
            return super.onStartCommand(intent, flags, startId);
        }
    }

    private void startWifiUiOnce() {
        // The flag is stored, so the broadcast with true goes out only on the first UI start, not
        // once per process start.
        if (!SPWiFiCommonDao.hasWifiUiInvoked()) {
            SPWiFiCommonDao.setWifiUiInvoked(true);
            sendUiInvokedBroadcast(true);
        }
    }

    private void initBackground() {
        sdkManager.setAutoScan(true);
        sdkManager.startUpdate();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenOnReceiver = new WifiCommonReceiver();
        // Registered on the application context, so unregisterCallbacks must unregister it from
        // that same context.
        getApplicationContext().registerReceiver(screenOnReceiver, intentFilter);

        ForegroundConnection.getInstance(this).bindForeground();
        // Announces the stored flag again at every init, so the sticky value matches the stored
        // one.
        sendUiInvokedBroadcast(SPWiFiCommonDao.hasWifiUiInvoked());
    }

    private void sendUiInvokedBroadcast(boolean isInvoked) {
        Intent intent = new Intent("com.raltara.ipc.fg.WIFI_UI_INVOKED");
        intent.putExtra("wifi_ui_invoked", isInvoked);
        // Sticky, so a receiver registered later still gets the latest value.
        sendStickyBroadcast(intent);
    }

    private void unregisterCallbacks() {
        // The null check lets this run from both deinit and onDestroy without unregistering the
        // receiver twice.
        RaltaRaManager.getInstance().release();
        if (screenOnReceiver != null) {
            getApplicationContext().unregisterReceiver(screenOnReceiver);
            screenOnReceiver = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }
}
