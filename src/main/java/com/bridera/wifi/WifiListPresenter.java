/*
 * Keeps the Wi-Fi list adapter in step with scan updates and connection events, and starts
 * connections the user picks. A WifiEntryStore rebuilds the grouped list. When a network is
 * connecting or connected, its entry is removed from a snapshot of that list, and the adapter gets
 * the snapshot instead. connectedEntry is shared by both callback objects and the connect path,
 * and records which SSID to drop after a scan rebuild.
 */
package com.bridera.wifi;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.Toast;

import com.betterlife.wifi.R;
import com.raltara.dao.SPWiFiCommonDao;
import com.raltara.ipc.bg.ForegroundBridge;
import com.raltara.ui.view.listview.WifiListAdapter;

import java.util.List;
import java.util.Set;

/**
 * Coordinates list display, ForegroundBridge callbacks, and
 * the connect flow for the wifi list screen.
 */
public class WifiListPresenter implements WifiViewDelegate, WifiConnectHelper.ConnectListener {

    private WifiListAdapter adapter;
    private WifiEntryStore entryStore;
    /**
     * Set on connect, connecting, connection change and successful connection; cleared on
     * disconnect, on failure code -209 and by clearConnectedEntry.
     */
    private WifiItem connectedEntry;

    private WifiUpdateListener wifiStateCallback = new WifiUpdateListener.WifiUpdateListenerStub() {
        @Override
        public void onUpdateStart() throws RemoteException {
        }

        @Override
        public void onUpdateProgress(int state) throws RemoteException {
            // Any state other than 1 first shows the full rebuilt list. If a network is
            // remembered, the adapter then gets the snapshot, and the network's entry is dropped
            // first only while Wi-Fi is still connected.
            if (state != 1) {
                reloadList();

                if (connectedEntry != null) {
                    if (NetworkUtil.isWifiConnected(pelmelix.common.SdkCore.getContext())) {
                        entryStore.removeEntry(connectedEntry.ssid);
                    }
                    adapter.updateItems(
                            entryStore.getSnapshotEntries(),
                            entryStore.getSnapshotHeaderPositions());
                }
            }
        }

        @Override
        public void onUpdateFinish() throws RemoteException {
        }
    };

    private WifiConnectionListener serviceCallback = new WifiConnectionListener.WifiConnectionListenerStub() {
        @Override
        public void onDisconnected() throws RemoteException {
            // The rebuild shows the full store, so the disconnected network appears in the list
            // again.
            reloadList();
            connectedEntry = null;
        }

        @Override
        public void onConnectionChanged(int state, WifiItem entry) throws RemoteException {
            // Only events with a named entry change the list or the remembered network.
            if (entry != null && entry.ssid != null) {
                entryStore.removeEntry(entry.ssid);
                adapter.updateItems(
                        entryStore.getSnapshotEntries(),
                        entryStore.getSnapshotHeaderPositions());
                connectedEntry = entry;
            }
        }

        @Override
        public void onConnecting(WifiItem entry, int current, int total) throws RemoteException {
            entryStore.removeEntry(entry.ssid);
            adapter.updateItems(
                    entryStore.getSnapshotEntries(),
                    entryStore.getSnapshotHeaderPositions());
            connectedEntry = entry;
        }

        @Override
        public void onWifiConnected(WifiItem entry) throws RemoteException {
            if (entry != null) {
                connectedEntry = entry;
                entryStore.removeEntry(entry.ssid);
                adapter.updateItems(
                        entryStore.getSnapshotEntries(),
                        entryStore.getSnapshotHeaderPositions());

                // The shortcut is made once, guarded by a stored flag. The work is posted to the
                // main looper because a Toast needs a looper thread and this callback may arrive
                // on another thread.
                if (!SPWiFiCommonDao.hasCreateMainShortcut()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ShortcutHelper.createMainShortcut(pelmelix.common.SdkCore.getContext());
                            SPWiFiCommonDao.setHasCreateMainShortcut(true);
                            Toast.makeText(
                                    pelmelix.common.SdkCore.getContext(),
                                    R.string.shortcut_created,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }

        @Override
        public void onConnectionFailed(int error, WifiItem entry) throws RemoteException {
            // Only failure code -209 resets the list; other failures leave the snapshot view and
            // connectedEntry as they are.
            if (error == -209) {
                reloadList();
                connectedEntry = null;
            }
        }

        @Override
        public void onWifiError() throws RemoteException {
        }

        @Override
        public void onWifiStateReset() throws RemoteException {
        }
    };

    /**
     * Create a presenter bound to the given adapter.
     */
    public WifiListPresenter(WifiListAdapter adapter) {
        this.adapter = adapter;
        this.entryStore = new WifiEntryStore();
    }

    /**
     * Initiate connection for the given entry. Group headers are ignored.
     */
    public void connect(WifiItemBase entry) {
        // Group header slots are not networks, so a tap on one does nothing; any other entry is
        // cast to WifiItem.
        if (entry instanceof WifiItemSlot) {
            return;
        }
        new WifiConnectHelper((WifiItem) entry).setListener(this).startConnect();
    }

    public List<WifiItemBase> getEntries() {
        return entryStore.getEntries();
    }

    public Set<Integer> getHeaderPositions() {
        return entryStore.getHeaderPositions();
    }

    /**
     * The rebuild must come before the getters, which return copies of the store's current lists.
     */
    public void reloadList() {
        entryStore.rebuild();
        adapter.updateItems(
                entryStore.getEntries(),
                entryStore.getHeaderPositions());
    }

    @Override
    public void onConnectState(WifiItem entry, int type, Object[] params) {
        // Type 0 does nothing; type 1 takes the password from params[0]; any other type connects
        // with a null password. connectedEntry is set before the bridge call, so list updates that
        // follow it can drop that entry.
        if (type != 0) {
            String password = null;
            if (type == 1) {
                password = (String) params[0];
            }
            connectedEntry = entry;
            ForegroundBridge.connectWifi(connectedEntry, password);
        }
    }

    public void clearConnectedEntry() {
        connectedEntry = null;
    }

    public WifiConnectionListener getServiceCallback() {
        return serviceCallback;
    }

    public WifiUpdateListener getWifiStateCallback() {
        return wifiStateCallback;
    }
}
