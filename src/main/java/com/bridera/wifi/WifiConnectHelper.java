package com.bridera.wifi;

import pelmelix.bg.module.wificonnect.NearbyWifi;

/**
 * Starts the connect for a tapped row: a free Wi-Fi at once, one that needs a password after the
 * password dialog. The listener gets type 0 on cancel, 1 with the typed password in params[0], or
 * 2 for a connect without password.
 */
public class WifiConnectHelper implements DialogCallback {
    private WifiItem entry;
    private ConnectListener listener;

    public interface ConnectListener {
        void onConnectState(WifiItem entry, int type, Object[] params);
    }

    public WifiConnectHelper(WifiItem entry) {
        this.entry = entry;
    }

    public WifiConnectHelper setListener(ConnectListener listener) {
        this.listener = listener;
        return this;
    }

    public void startConnect() {
        if (needsPassword(entry)) {
            WifiDialogFactory.showDialog(0, this, entry.ssid);
        } else {
            notifyState(2, null);
        }
    }

    /**
     * Encrypted and not saved on the device, as WifiListHolder counts secured Wi-Fi, and without a
     * cloud password.
     */
    static boolean needsPassword(WifiItem entry) {
        NearbyWifi info = entry.getWifiInfo();
        return info != null && info.encryptType != 0 && info.encryptType != -1 && !info.configured && info.cloudScore < 0;
    }

    @Override
    public void onConfirm(Object[] params) {
        notifyState(1, params);
    }

    @Override
    public void onCancel(Object[] params) {
        notifyState(0, params);
    }

    private void notifyState(int type, Object[] params) {
        if (listener != null) {
            listener.onConnectState(entry, type, params);
        }
    }
}
