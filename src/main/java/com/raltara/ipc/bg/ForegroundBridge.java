/*
 * Runs on the foreground side and fronts every request to the background Wi-Fi engine. Each
 * request method packs its arguments into a Bundle under the keys CommandHandler reads and sends
 * them through ForegroundBinder with the matching opcode; any RemoteException is logged and
 * dropped. For events coming back it holds one update stub and one connection stub.
 * registerCallbacks hands their binders to the background, and each stub then passes every event
 * to the local listener lists that callers fill through addStateListener and addConnectListener.
 * All state is static, so there is one set of listeners and one connecting flag per process.
 */
package com.raltara.ipc.bg;

import android.os.Bundle;
import android.os.RemoteException;

import com.bridera.wifi.ICallback;
import com.bridera.wifi.WifiConnectionListener;
import com.bridera.wifi.WifiItem;
import com.bridera.wifi.WifiUpdateListener;
import com.raltara.ipc.fg.ForegroundBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 用来创建ConnectionListener和StateListener，以及注册给BackgroundProcess
 */
public class ForegroundBridge {
    /**
     * Local flag only. connectWifi and beginConnecting set it, and only endConnecting clears it;
     * no callback changes it, so callers must clear it themselves.
     */
    private static boolean connecting = false;

    /* 应用关心的WiFi连接相关Listeners */
    private static List<WifiUpdateListener> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let listeners be added or cleared while a callback loop is iterating;
     * each loop works over the snapshot taken when it started.
     */
    private static List<WifiConnectionListener> connectListeners = new CopyOnWriteArrayList<>();

    /* 用来接受BackgroundService发来的回调 */
    private static WifiUpdateListener stateCallback = new WifiUpdateListener.WifiUpdateListenerStub() {

        // Each event goes to every registered listener in order. A RemoteException from one
        // listener is logged and the loop goes on, so one dead listener does not stop delivery to
        // the rest.
        @Override
        public void onUpdateStart() throws RemoteException {
            for (WifiUpdateListener listener: stateListeners) {
                if (listener != null) {
                    try {
                        listener.onUpdateStart();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onUpdateProgress(int i) throws RemoteException {
            for (WifiUpdateListener listener: stateListeners) {
                if (listener != null) {
                    try {
                        listener.onUpdateProgress(i);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onUpdateFinish() throws RemoteException {
            for (WifiUpdateListener listener: stateListeners) {
                if (listener != null) {
                    try {
                        listener.onUpdateFinish();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Uses the same pattern as the update stub, over connectListeners, for the seven connection
     * events; index, total, state and reason are passed through unchanged.
     */
    private static WifiConnectionListener connectCallback = new WifiConnectionListener.WifiConnectionListenerStub() {
        @Override
        public void onConnecting(WifiItem wifiItem, int index, int total) throws RemoteException {
            for (WifiConnectionListener listener:connectListeners){
                if(listener != null) {
                    try {
                        listener.onConnecting(wifiItem, index, total);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onConnectionChanged(int state, WifiItem wifiItem) throws RemoteException {
            for (WifiConnectionListener listener:connectListeners){
                if(listener!=null) {
                    try {
                        listener.onConnectionChanged(state, wifiItem);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onWifiConnected(WifiItem wifiItem) throws RemoteException {
            for(WifiConnectionListener listener : connectListeners){
                if(listener!=null) {
                    try {
                        listener.onWifiConnected(wifiItem);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onConnectionFailed(int reason, WifiItem wifiItem) throws RemoteException {
            for(WifiConnectionListener listener : connectListeners){
                if(listener!=null) {
                    try {
                        listener.onConnectionFailed(reason, wifiItem);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onDisconnected() throws RemoteException {
            for(WifiConnectionListener listener : connectListeners){
                if(listener!=null) {
                    try {
                        listener.onDisconnected();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onWifiError() throws RemoteException {
            for(WifiConnectionListener listener : connectListeners){
                if(listener!=null) {
                    try {
                        listener.onWifiError();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onWifiStateReset() throws RemoteException {
            for(WifiConnectionListener listener : connectListeners){
                if(listener!=null) {
                    try {
                        listener.onWifiStateReset();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Registers the two stubs under commands 1 and 3, the add codes in
     * CommandHandler.dispatchCallback. If the first call throws, neither stub is registered; if
     * the second throws, only the update stub is.
     */
    public static void registerCallbacks() {
        try {
            // 注册监听器给BackgroundService
            ForegroundBinder.getInstance().registerCallback(1, stateCallback.asBinder());
            ForegroundBinder.getInstance().registerCallback(3, connectCallback.asBinder());

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null and already-present listeners are ignored, so adding the same object twice still
     * delivers each event once.
     */
    public static void addStateListener(WifiUpdateListener listener) {
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static void addConnectListener(WifiConnectionListener listener) {
        if (listener != null && !connectListeners.contains(listener)) {
            connectListeners.add(listener);
        }
    }

    /**
     * The background side passes this flag to startUpdateTask; it is the only value this request
     * carries.
     */
    public static void notifyUiStart(boolean isTempUpdate) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("ui_start", isTempUpdate);
        try {
            ForegroundBinder.getInstance().sendRequest(5, bundle, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets connecting before sending, so isConnecting reports true even when the send fails with a
     * RemoteException.
     */
    public static void connectWifi(WifiItem wifi, String passWord) {
        connecting = true;
        Bundle extra = new Bundle();
        extra.putParcelable("target_wifi", wifi);
        extra.putString("password", passWord);
        try {
            ForegroundBinder.getInstance().sendRequest(7, extra, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests an automatic connection with no bundle, since CommandHandler reads none for this
     * opcode.
     */
    public static void beginConnecting() {
        connecting = true;
        try {
            ForegroundBinder.getInstance().sendRequest(14, null, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void endConnecting() {
        connecting = false;
    }

    public static boolean isConnecting() {
        return connecting;
    }

    /**
     * Leaves the connecting flag as it is, so callers still need endConnecting.
     */
    public static void cancelConnect(WifiItem wifi) {
        Bundle extra = new Bundle();
        extra.putParcelable("target_wifi", wifi);
        try {
            ForegroundBinder.getInstance().sendRequest(8, extra, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 询问是否需要进行入网认证 异步返回
     */
    public static void checkApprove(boolean force, ICallback callback) {
        // The callback must be non-null because its binder is taken directly; the answer arrives
        // later through that callback, not as a return value.
        Bundle data = new Bundle();
        data.putBoolean("real_check_approve", force);

        try {
            ForegroundBinder.getInstance().sendRequest(13, data, null, callback.asBinder());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * CommandHandler treats a missing key as true, but this method always sends an explicit value.
     */
    public static void setBgWifiScan(boolean enabled) {
        Bundle data = new Bundle();
        data.putBoolean("bg_wifi_scan", enabled);
        try {
            ForegroundBinder.getInstance().sendRequest(15, data, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is returned here; the background pushes the list from its main thread in answer to
     * this request.
     */
    public static void requestWifiList() {
        try {
            ForegroundBinder.getInstance().sendRequest(16, null, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清理监听器
     */
    public static void clearListeners(){
        // Only clears the local lists; the stubs stay registered with the background and just have
        // no listeners to pass events to.
        connectListeners.clear();
        stateListeners.clear();
    }
}
