/*
 * A single lazily created instance scans for Wi-Fi, builds the nearby list, has the connect module
 * score the list and connect, and passes each event to the registered update and connection
 * listeners. Public requests and the auto-connect callback are posted to the main-looper handler,
 * and the receiver is registered without a handler, so those paths share connectingItem,
 * connectedBssid, updating and started on the main thread. An update pass sends onUpdateStart,
 * then progress 0 with the scanned list, 1 while the cloud check runs, and finally 2 and
 * onUpdateFinish. Most requests call ensureStarted first, and release undoes it.
 */
package com.bridera.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import pelmelix.bg.module.wificonnect.ReportCallback;
import pelmelix.bg.module.wificonnect.WifiConnectService;
import pelmelix.bg.module.wificonnect.WifiData;
import pelmelix.bg.module.wificonnect.NearbyWifi;

/**
 * The background process's Wi-Fi engine: scans and builds the list (WifiListHolder), has the
 * connect module ask the cloud and connect, and reports to the update and connection listeners.
 * Everything runs on the main looper.
 */
public class RaltaRaManager implements ReportCallback {
    private static final String TAG = "RaltaRaManager";
    /**
     * 5 × 60 × 1000 = 300,000 ms, so five minutes pass between periodic scans.
     */
    private static final long AUTO_SCAN_INTERVAL_MS = 5 * 60 * 1000L;
    private static RaltaRaManager instance;

    /**
     * Both listener lists are guarded by synchronizing on the list itself, and notifiers iterate
     * over a copy, so adding or removing a listener during a notification does not disturb the
     * loop.
     */
    private final List<WifiUpdateListener> updateListeners = new ArrayList<>();
    private final List<WifiConnectionListener> connectListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private WifiManager wifiManager;
    private WifiConnectService connectService;
    /**
     * Set by ensureStarted and cleared by release, so the receiver is registered at most once per
     * start.
     */
    private boolean started = false;
    /**
     * True from onUpdateStart until finishUpdate. When a scan arrives outside a requested pass,
     * for example from the periodic scan, this flag lets onScanResults send onUpdateStart itself.
     */
    private boolean updating = false;
    /** The item being connected, null when no connect is under way. */
    private WifiItem connectingItem;
    /** Bssid of the connection last reported to onWifiConnected, null while disconnected. */
    private String connectedBssid;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                onScanResults();
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                onWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                onNetworkStateChanged(intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                // Supplicant changes are forwarded only while a connect is under way, passed as
                // the SupplicantState ordinal together with the item being connected.
                if (connectingItem != null && state != null) {
                    notifyConnectionChanged(state.ordinal(), connectingItem);
                }
            }
        }
    };

    /**
     * Scans and then reposts itself, so once scheduled it repeats every interval until setAutoScan
     * or release removes it.
     */
    private final Runnable autoScanTask = new Runnable() {
        @Override
        public void run() {
            scanWifi();
            handler.postDelayed(this, AUTO_SCAN_INTERVAL_MS);
        }
    };

    private final WifiConnectService.AutoConnectCallback autoConnectCallback = new WifiConnectService.AutoConnectCallback() {
        @Override
        public void onResult(final WifiData wifi, final int index, final int size) {
            // Called on the connect module's thread for each candidate it tries.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Before each candidate's onConnecting, the earlier connection is reported as
                    // left, in the same order requestConnect uses.
                    leaveConnected();
                    // Pointing connectingItem at the current candidate ties later supplicant
                    // changes and onResult to it.
                    connectingItem = toItem(wifi);
                    notifyConnecting(connectingItem, index, size);
                }
            });
        }
    };

    /**
     * Only takes the context and WifiManager; nothing is registered until ensureStarted.
     */
    private RaltaRaManager() {
        context = pelmelix.common.SdkCore.getContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Synchronized so that two first calls racing each other still create a single instance.
     */
    public static synchronized RaltaRaManager getInstance() {
        if (instance == null) {
            instance = new RaltaRaManager();
        }
        return instance;
    }

    /**
     * Registers for the framework's Wi-Fi broadcasts and creates the connect module, once until
     * release.
     */
    private void ensureStarted() {
        if (started) {
            return;
        }
        started = true;
        // release does not clear connectService, so a later start reuses the module instead of
        // creating and registering a second one.
        if (connectService == null) {
            connectService = new WifiConnectService();
            connectService.onCreate(context);
            connectService.registerListener(this);
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        // Seeds connectedBssid with the current access point, so the first connected broadcast for
        // it is not reported again as a new connection.
        connectedBssid = NetworkUtil.isWifiConnected(context) && info != null ? info.getBSSID() : null;

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Registered without a scheduler Handler, so onReceive runs on the main thread, the same
        // thread as the posted tasks.
        context.registerReceiver(receiver, filter);
    }

    public void addUpdateListener(WifiUpdateListener listener) {
        synchronized (updateListeners) {
            // Null and an already registered listener, compared by binder, are both ignored, so
            // each listener is called once per event.
            if (listener != null && indexOf(updateListeners, listener) < 0) {
                updateListeners.add(listener);
            }
        }
    }

    public void removeUpdateListener(WifiUpdateListener listener) {
        synchronized (updateListeners) {
            int i = indexOf(updateListeners, listener);
            if (i >= 0) {
                updateListeners.remove(i);
            }
        }
    }

    public void addConnectListener(WifiConnectionListener listener) {
        synchronized (connectListeners) {
            if (listener != null && indexOf(connectListeners, listener) < 0) {
                connectListeners.add(listener);
            }
        }
    }

    public void removeConnectListener(WifiConnectionListener listener) {
        synchronized (connectListeners) {
            int i = indexOf(connectListeners, listener);
            if (i >= 0) {
                connectListeners.remove(i);
            }
        }
    }

    /** Listeners from another process arrive as new proxies each time: they match by binder. */
    private static int indexOf(List<? extends android.os.IInterface> list, android.os.IInterface listener) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).asBinder() == listener.asBinder()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts an update pass: onUpdateStart now, the rest when the scan results arrive.
     */
    public void startUpdateTask(boolean uiStart) {
        WifiLog.debug(TAG, "startUpdateTask ui:" + uiStart);
        handler.post(new Runnable() {
            @Override
            public void run() {
                ensureStarted();
                updating = true;
                notifyUpdateStart();
                // If Wi-Fi is off or the framework refuses the scan, no results broadcast will
                // come. The pass then goes on at once with what buildList returns, which is empty
                // when Wi-Fi is off. Otherwise the broadcast calls onScanResults.
                if (!wifiManager.isWifiEnabled() || !wifiManager.startScan()) {
                    onScanResults();
                }
            }
        });
    }

    public void scanWifi() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ensureStarted();
                // Results arrive by broadcast and go through onScanResults, which opens a pass if
                // none is open.
                wifiManager.startScan();
            }
        });
    }

    public void setAutoScan(final boolean enabled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ensureStarted();
                // Removing first leaves at most one pending auto-scan however often this is
                // called; with enabled false it only removes it.
                handler.removeCallbacks(autoScanTask);
                if (enabled) {
                    handler.postDelayed(autoScanTask, AUTO_SCAN_INTERVAL_MS);
                }
            }
        });
    }

    public void handleWifiState(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Forwards a progress value given from outside, without starting the engine or
                // changing the updating flag.
                notifyUpdateProgress(progress);
            }
        });
    }

    /**
     * Progress 0 with the scanned list, then 1 while the cloud is asked; without a cloud check the
     * pass ends here.
     */
    private void onScanResults() {
        if (!updating) {
            updating = true;
            notifyUpdateStart();
        }
        List<NearbyWifi> list = buildList();
        WifiListHolder.setWifiList(list);
        notifyUpdateProgress(0);

        List<WifiData> datas = new ArrayList<>();
        for (NearbyWifi w : list) {
            datas.add(toData(w));
        }
        // A return of 0 keeps the pass open at progress 1, and onResultList later calls
        // finishUpdate; any other code ends the pass now with the list from the scan alone.
        if (connectService.checkWifiList(datas) == 0) {
            notifyUpdateProgress(1);
        } else {
            finishUpdate();
        }
    }

    /** Each NearbyWifi from a scan result, the saved networks and the connection info. */
    private List<NearbyWifi> buildList() {
        List<NearbyWifi> list = new ArrayList<>();
        // Returns an empty list when Wi-Fi is off or there are no scan results; configs and info
        // may be null and are checked before use.
        if (!wifiManager.isWifiEnabled()) {
            return list;
        }
        List<ScanResult> results = wifiManager.getScanResults();
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        WifiInfo info = wifiManager.getConnectionInfo();
        boolean connected = NetworkUtil.isWifiConnected(context);
        if (results == null) {
            return list;
        }
        for (ScanResult r : results) {
            NearbyWifi w = new NearbyWifi();
            w.ssid = r.SSID;
            w.bssid = r.BSSID;
            w.encryptType = encryptType(r.capabilities);
            w.rssi = r.level;
            if (configs != null) {
                for (WifiConfiguration cfg : configs) {
                    // Saved networks match by SSID only, after stripping the quotes from the
                    // config's SSID, so every access point of a saved SSID is marked configured
                    // with state 3.
                    if (r.SSID != null && r.SSID.equals(WifiHelper.stripQuotes(cfg.SSID))) {
                        w.configured = true;
                        w.state = 3;
                    }
                }
            }
            // The connected entry matches by BSSID, ignoring case. This check runs after the
            // config loop, so for the access point in use state 2 replaces 3.
            if (connected && info != null && r.BSSID != null && r.BSSID.equalsIgnoreCase(info.getBSSID())) {
                w.connected = true;
                w.state = 2;
            }
            list.add(w);
        }
        return list;
    }

    /**
     * The order of the checks decides the type: null gives -1, WEP 1, PSK or SAE 2, EAP 3,
     * anything else 0. For example "[WPA2-PSK-CCMP][ESS]" gives 2, and a string holding both PSK
     * and EAP also gives 2 because PSK is tested first.
     */
    static int encryptType(String capabilities) {
        if (capabilities == null) {
            return -1;
        }
        if (capabilities.contains("WEP")) {
            return 1;
        }
        if (capabilities.contains("PSK") || capabilities.contains("SAE")) {
            return 2;
        }
        if (capabilities.contains("EAP")) {
            return 3;
        }
        return 0;
    }

    private void finishUpdate() {
        // Progress 2 is sent before updating is cleared and before onUpdateFinish, so listeners
        // see it as the last progress of the pass.
        notifyUpdateProgress(2);
        updating = false;
        notifyUpdateFinish();
    }

    /**
     * The cloud's answer: each score goes into NearbyWifi.cloudScore, the list is set again,
     * progress 2 and finish.
     */
    @Override
    public void onResultList(int retCode, List<WifiData> wifiList) {
        WifiLog.debug(TAG, "onResultList:" + retCode + " size:" + (wifiList == null ? 0 : wifiList.size()));
        // A null or empty answer leaves the list published at progress 0 in place and only closes
        // the pass.
        if (wifiList != null && wifiList.size() > 0) {
            // The list is rebuilt from the latest scan, not reused, before scores are copied by
            // BSSID; an entry with no matching BSSID keeps the score buildList gave it.
            List<NearbyWifi> list = buildList();
            for (NearbyWifi w : list) {
                for (WifiData data : wifiList) {
                    if (data.bssid != null && data.bssid.equals(w.bssid)) {
                        w.cloudScore = data.score;
                    }
                }
            }
            WifiListHolder.setWifiList(list);
        }
        finishUpdate();
    }

    /**
     * A connect result: success is reported by the connection broadcast, anything else as a
     * failure with the mapped code.
     */
    @Override
    public void onResult(int retCode, WifiData wifi) {
        WifiLog.debug(TAG, "onResult:" + retCode + " " + wifi);
        WifiItem item = connectingItem;
        // Cleared before the early return, so once a result has come back, supplicant changes are
        // no longer forwarded.
        connectingItem = null;
        // This code returns without a failure callback; success is reported through the connection
        // broadcast.
        if (retCode == -10105) {
            return;
        }
        // When no connect was on record, the item is built from the module's data instead.
        if (item == null && wifi != null) {
            item = toItem(wifi);
        }
        notifyConnectionFailed(WifiEntryConverter.mapErrorCode(retCode), item);
    }

    public void requestConnect(final WifiItem item, final String password) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ensureStarted();
                // Uses the item's own NearbyWifi if it has one, otherwise looks the item up in the
                // shared list.
                NearbyWifi info = item.getWifiInfo() != null ? item.getWifiInfo() : WifiListHolder.findWifiByInfo(item);
                // First the old connection is reported as left, then connectingItem is set so
                // supplicant changes are forwarded, then onConnecting is sent as 1 of 1 because
                // there is a single target.
                leaveConnected();
                connectingItem = item;
                notifyConnecting(item, 1, 1);
                int code = connectService.connectWifi(toData(info), password);
                // A nonzero code means the module did not start the connect, so the failure is
                // reported here and not through onResult.
                if (code != 0) {
                    connectingItem = null;
                    notifyConnectionFailed(WifiEntryConverter.mapErrorCode(code), item);
                }
            }
        });
    }

    /**
     * Tries the free Wi-Fi of the list (open, or with a cloud password) that is not connected.
     */
    public void requestAutoConnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ensureStarted();
                List<WifiData> candidates = new ArrayList<>();
                for (NearbyWifi w : WifiListHolder.getAvailableWifis()) {
                    // WifiListHolder state 0 is taken as the free case; connected entries are
                    // skipped so the current network is not tried again.
                    if (WifiListHolder.getWifiState(w) == 0 && !w.connected) {
                        candidates.add(toData(w));
                    }
                }
                // Each candidate tried arrives through autoConnectCallback. A nonzero return is
                // reported as the mapped -10114 failure, with no item.
                if (connectService.startAutoConnect(candidates, 0, autoConnectCallback) != 0) {
                    notifyConnectionFailed(WifiEntryConverter.mapErrorCode(-10114), null);
                }
            }
        });
    }

    public void requestCancelConnect(final WifiItem item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ensureStarted();
                // The cancel is reported as failure -209 for the given item. connectingItem is
                // cleared, so a later onResult from the module finds no item on record.
                connectService.cancelConnect();
                connectingItem = null;
                notifyConnectionFailed(-209, item);
            }
        });
    }

    /** Undoes what the start did: the receiver, the periodic scan and any connect. */
    public void release() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs as a posted task, so requests posted before release still run first.
                // Clearing started lets the next request register again through ensureStarted.
                handler.removeCallbacks(autoScanTask);
                connectingItem = null;
                updating = false;
                // Unregistering only when started avoids the exception unregisterReceiver throws
                // for a receiver that is not registered.
                if (started) {
                    started = false;
                    context.unregisterReceiver(receiver);
                    connectService.cancelConnect();
                }
            }
        });
    }

    private void onWifiStateChanged(int state) {
        // Turning Wi-Fi off clears the connection record, the connect record and the shared list,
        // then sends onWifiError without onDisconnected.
        if (state == WifiManager.WIFI_STATE_DISABLED) {
            connectedBssid = null;
            connectingItem = null;
            WifiListHolder.clearAll();
            notifyWifiError();
        } else if (state == WifiManager.WIFI_STATE_ENABLED) {
            // Turning Wi-Fi on resets the listeners and starts a scan; its results broadcast
            // rebuilds the list.
            notifyWifiStateReset();
            wifiManager.startScan();
        }
    }

    private void onNetworkStateChanged(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return;
        }
        if (networkInfo.isConnected()) {
            WifiInfo info = wifiManager.getConnectionInfo();
            // Only a BSSID different from the one on record fires onWifiConnected, because
            // connected broadcasts repeat for the same access point. Roaming to another BSSID of
            // the same network does count as a new connection.
            if (info != null && info.getBSSID() != null && !info.getBSSID().equals(connectedBssid)) {
                connectedBssid = info.getBSSID();
                notifyWifiConnected(WifiEntryConverter.fromConnectionInfo(info));
                wifiManager.startScan();
            }
        } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED && connectedBssid != null) {
            leaveConnected();
            wifiManager.startScan();
        }
    }

    /**
     * Tells the listeners, once, that the connection on record is left: on the framework's
     * disconnect, and when a connect starts, before onConnecting.
     */
    private void leaveConnected() {
        if (connectedBssid != null) {
            connectedBssid = null;
            notifyDisconnected();
        }
    }

    private static WifiData toData(NearbyWifi w) {
        // The cloud score is carried into the data, so a new check or a connect sends the score
        // from earlier.
        WifiData data = new WifiData(w.ssid, w.bssid, w.encryptType, w.rssi);
        data.configured = w.configured;
        data.score = w.cloudScore;
        return data;
    }

    private static WifiItem toItem(WifiData wifi) {
        // Prefers the list's own entry so the item has its current state. Otherwise it builds one
        // from the module's data, leaving configured and connected unset.
        NearbyWifi w = WifiListHolder.findWifiByNameAndBssid(wifi.ssid, wifi.bssid);
        if (w == null) {
            w = new NearbyWifi();
            w.ssid = wifi.ssid;
            w.bssid = wifi.bssid;
            w.encryptType = wifi.encryptType;
            w.rssi = wifi.level;
            w.cloudScore = wifi.score;
        }
        return WifiEntryConverter.toWifiEntry(w, WifiListHolder.getWifiState(w));
    }

    private List<WifiUpdateListener> updateListeners() {
        synchronized (updateListeners) {
            // The copy is taken under the lock so that listener calls, which may cross processes,
            // run without holding it.
            return new ArrayList<>(updateListeners);
        }
    }

    private List<WifiConnectionListener> connectListeners() {
        synchronized (connectListeners) {
            return new ArrayList<>(connectListeners);
        }
    }

    private void notifyUpdateStart() {
        for (WifiUpdateListener l : updateListeners()) {
            try {
                // Each notifier calls every listener in turn. A RemoteException from one, for
                // example a dead remote process, is printed and the rest are still called.
                l.onUpdateStart();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyUpdateProgress(int progress) {
        for (WifiUpdateListener l : updateListeners()) {
            try {
                l.onUpdateProgress(progress);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyUpdateFinish() {
        for (WifiUpdateListener l : updateListeners()) {
            try {
                l.onUpdateFinish();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyConnecting(WifiItem item, int index, int total) {
        for (WifiConnectionListener l : connectListeners()) {
            try {
                l.onConnecting(item, index, total);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyConnectionChanged(int state, WifiItem item) {
        for (WifiConnectionListener l : connectListeners()) {
            try {
                l.onConnectionChanged(state, item);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyWifiConnected(WifiItem item) {
        for (WifiConnectionListener l : connectListeners()) {
            try {
                l.onWifiConnected(item);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyConnectionFailed(int code, WifiItem item) {
        for (WifiConnectionListener l : connectListeners()) {
            try {
                l.onConnectionFailed(code, item);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyDisconnected() {
        for (WifiConnectionListener l : connectListeners()) {
            try {
                l.onDisconnected();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyWifiError() {
        for (WifiConnectionListener l : connectListeners()) {
            try {
                l.onWifiError();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyWifiStateReset() {
        for (WifiConnectionListener l : connectListeners()) {
            try {
                l.onWifiStateReset();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
