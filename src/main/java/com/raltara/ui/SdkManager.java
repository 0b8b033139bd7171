/*
 * Delivers update progress and connection outcomes reported by RaltaRaManager to the registered
 * StateListener objects. Update states are remapped, and connection events become error codes.
 * Connection events are also passed to WifiPortalDetector. A connection or a Wi-Fi error also
 * cancels notification 256. initSdk is a separate static entry point that starts SdkCore with a
 * configuration hook and then registers the availability checker.
 */
package com.raltara.ui;

import android.content.Context;
import android.os.RemoteException;

import com.bridera.wifi.ConfigUtil;
import com.bridera.wifi.WifiAvailabilityChecker;
import com.bridera.wifi.WifiConnectionListener;
import com.bridera.wifi.WifiItem;
import com.bridera.wifi.WifiNotifier;
import com.bridera.wifi.WifiPortalDetector;
import com.bridera.wifi.RaltaRaManager;
import com.bridera.wifi.WifiUpdateListener;
import com.bridera.wifi.DebugTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pelmelix.common.ConfigHook;
import pelmelix.common.SdkCore;

/**
 * Singleton that translates RaltaRaManager update and connection events into StateListener calls.
 */
public class SdkManager {
    /**
     * Listeners are never removed. A listener added twice is called twice, and null entries are
     * skipped when notifying.
     */
    private List<StateListener> listeners = new ArrayList();
    private static SdkManager instance = null;
    private WifiUpdateListener wifiStateListener = new WifiUpdateListener.WifiUpdateListenerStub() {
        @Override
        public void onUpdateFinish() throws RemoteException {
        }

        @Override
        public void onUpdateProgress(int progress) {
            // The progress value is treated as a state and goes through the remapping in
            // notifyStateChanged.
            notifyStateChanged(progress);
        }

        @Override
        public void onUpdateStart() {
        }
    };
    private WifiConnectionListener callbackListener = new WifiConnectionListener.WifiConnectionListenerStub() {

        @Override
        public void onDisconnected() {
            // Listeners learn of a disconnect only as error code -211. No state change is sent.
            notifyError(-211);
            WifiPortalDetector.getInstance().onDisconnected();
        }

        @Override
        public void onConnectionChanged(int state, WifiItem wifiItem) {
            WifiPortalDetector.getInstance().onConnectionChanged(state, wifiItem);
        }

        @Override
        public void onConnecting(WifiItem wifiItem, int index, int total) {
            WifiPortalDetector.getInstance().onConnecting(wifiItem, index, total);
        }

        @Override
        public void onWifiConnected(WifiItem wifiItem) {
            // Even a successful connection reaches listeners through onError, with code -210.
            notifyError(-210);
            WifiPortalDetector.getInstance().onWifiConnected(wifiItem);
            WifiNotifier.cancelNotification(256);
        }

        @Override
        public void onConnectionFailed(int error_code, WifiItem wifiItem) {
            // The manager's own failure code is passed to listeners unchanged.
            notifyError(error_code);
            WifiPortalDetector.getInstance().onConnectionFailed(error_code, wifiItem);
        }

        @Override
        public void onWifiError() {
            notifyError(-202);
            WifiPortalDetector.getInstance().onWifiError();
            WifiNotifier.cancelNotification(256);
        }

        @Override
        public void onWifiStateReset() throws RemoteException {

        }
    };
    private RaltaRaManager wifiManager = RaltaRaManager.getInstance();

    /**
     * The listeners are registered with RaltaRaManager here, so repeated construction would
     * register them again.
     */
    private SdkManager() {
        // Registration happens only here, so it runs once for each SdkManager that is constructed.
        wifiManager.addConnectListener(callbackListener);
        wifiManager.addUpdateListener(wifiStateListener);
    }

    /**
     * Not synchronized. The first call creates the instance and, through the constructor,
     * registers its listeners.
     */
    public static SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    public void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public void setAutoScan(final boolean enabled) {
        wifiManager.setAutoScan(enabled);
    }

    public void startUpdate() {
        wifiManager.startUpdateTask(false);
    }

    private void notifyStateChanged(int iState) {
        // Translate the update task state into the state passed to listeners
        switch (iState) {
            // The first three values rotate: 0 becomes 1, 1 becomes 2, and 2 becomes 0. Any other
            // value, such as 5, reaches listeners unchanged.
            case 0:
                iState = 1;
                break;
            case 1:
                iState = 2;
                break;
            case 2:
                iState = 0;
                break;
            default:
                break;
        }

        // If a listener adds another listener from inside onStateChanged, the list changes during
        // this loop and a ConcurrentModificationException is thrown.
        for (StateListener listener : listeners) {
            if (listener != null) {
                listener.onStateChanged(iState);
            }
        }
    }

    private void notifyError(int errorCode) {
        for (StateListener listener : listeners) {
            if (listener != null) {
                listener.onError(errorCode);
            }
        }
    }

    public static void initSdk(final Context context) {
        SdkCore.setDebugEnabled(false);
        // The timer starts after debugging is switched off. The logged time covers the report
        // switch, SdkCore.start and the availability listener.
        long startTime = System.currentTimeMillis();
        SdkCore.setReportEnabled(true);
        SdkCore.start(context, new ConfigHook() {
            @Override
            public HashMap<String, String> configure(Map<String, String> params) {
                // Copying the parameters leaves the caller's map untouched while overrides are
                // added.
                HashMap<String, String> map = new HashMap<String, String>(params);
                String mode = ConfigUtil.getConfigValue(context, "ENVIRONMENT");
                // Only the value "0" switches the server address and the portal probe to the test
                // host. A missing key keeps the defaults.
                if (mode != null && mode.equals("0")) {
                    map.put("tcp_server_address", "sdk-test.example");
                    map.put("portal_url", "http://sdk-test.example:20204/generate_204");
                }

                // These three keys are always put into the returned map, whatever getConfigValue
                // returns for them.
                map.put("lc", ConfigUtil.getConfigValue(context, "REPORT_LC"));
                map.put("softversion", ConfigUtil.getSoftVersion(context));
                map.put("channel", ConfigUtil.getConfigValue(context, "REPORT_CHANNEL"));
                return map;
            }
        }, new SdkCore.AppCallback() {
        });

        WifiAvailabilityChecker.registerUpdateListener(context);
        long spend = System.currentTimeMillis() - startTime;
        DebugTrace.log("PELMELIX init spend =" + spend);
    }

    /**
     * onError carries both failure codes and the -210 code sent on a successful connection.
     */
    public interface StateListener {
        void onStateChanged(int state);

        void onError(int errorCode);
    }
}
