/*
 * Runs in the background process and turns each numbered request from the foreground into a call
 * on the Wi-Fi SDK singletons, the portal detector, the preference stores or
 * ForegroundConnection's approval flag. ForegroundConnection's IBackgroundService stub forwards
 * sendRequest to dispatchCommand and registerCallback to dispatchCallback, so both run on the
 * thread that delivers the binder call. Request values travel in the data Bundle under fixed
 * string keys, and the one read request writes its answer into resultOut. List-push and report
 * work is posted to the main looper instead of running inline.
 */
package com.raltara.ipc.bg;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bridera.wifi.ICallback;
import com.bridera.wifi.WifiConnectionListener;
import com.bridera.wifi.WifiItem;
import com.bridera.wifi.WifiListHolder;
import com.bridera.wifi.WifiPortalDetector;
import com.bridera.wifi.RaltaRaManager;
import com.bridera.wifi.WifiUpdateListener;
import com.bridera.wifi.common.report.ReportCallbacks;
import com.bridera.wifi.WifiLog;
import com.raltara.dao.SPWiFiBgDao;
import com.raltara.ui.SdkManager;

import com.raltara.dao.SPWiFiCommonDao;

/**
 * Runs commands and listener registrations sent from the foreground process. Opcode numbers must
 * match the ones ForegroundBridge sends: 5 update, 7 connect, 8 cancel connect, 13 approve, 14 auto
 * connect, 15 background scan, 16 list push.
 */
public class CommandHandler {
    private Context context;
    /**
     * Main-looper handler used by the list-push and report cases, so that work leaves the binder
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public CommandHandler(Context context) {
        this.context = context;
    }

    public void dispatchCommand(int opcode, Bundle data, Bundle resultOut, IBinder callback) {
        // Only the approval request reads this wrapped callback; for every other opcode it is
        // ignored.
        ICallback callbackInterface = null;
        if (callback != null) {
            callbackInterface = ICallback.CallbackStub.asInterface(callback);
        }
        switch (opcode) {
            case 5:
                if(data!=null){
                    boolean isTempUpdate = data.getBoolean("ui_start");
                    // A missing bundle skips the update entirely rather than starting it with a
                    // default.
                    RaltaRaManager.getInstance().startUpdateTask(isTempUpdate);
                }
                break;

            case 6:
                RaltaRaManager.getInstance().scanWifi();
                break;

            case 7:
                if(data !=null) {
                    // Custom Parcelables in a Bundle from another process need a class loader that
                    // knows WifiItem, or reading them can fail with a class-not-found error.
                    data.setClassLoader(CommandHandler.class.getClassLoader());
                    WifiItem connWifi = data.getParcelable("target_wifi");
                    String password = data.getString("password");
                    RaltaRaManager.getInstance().requestConnect(connWifi, password);
                }
                break;

            case 14:
                RaltaRaManager.getInstance().requestAutoConnect();
                break;

            case 8:
                if(data !=null){
                    data.setClassLoader(CommandHandler.class.getClassLoader());
                    WifiItem targetWifi = data.getParcelable("target_wifi");
                    RaltaRaManager.getInstance().requestCancelConnect(targetWifi);
                }
                break;

            // Because there is no break, marking a failed network also sets approved to true; with
            // a null bundle only the approval is set.
            case 10:
                // 标记连接失败的wifi，然后继续执行下一个case
                if(data !=null) {
                    String ssid = data.getString("failed_wifi");
                    WifiListHolder.markBadWifi(ssid);
                }

            case 11:
                ForegroundConnection.getInstance(context).setApproved(true);
                break;

            case 12:
                ForegroundConnection.getInstance(context).setApproved(false);
                break;

            case 13:
                // With no bundle the check runs unforced; the callback is null if the sender
                // passed no binder.
                boolean force = data != null && data.getBoolean("real_check_approve");
                WifiPortalDetector.getInstance().requestWifiApprove(force, callbackInterface);
                break;

            case 15:
                if (data != null) {
                    // A bundle without this key turns scanning on, since the default is true.
                    boolean enabled = data.getBoolean("bg_wifi_scan", true);
                    SdkManager.getInstance().setAutoScan(enabled);
                }
                break;

            case 16:
                // Posted to the main thread; the state call runs only when the holder has at least
                // one network.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WifiListHolder.pushToForeground();
                        if(WifiListHolder.hasWifis()){
                            RaltaRaManager.getInstance().handleWifiState(2);
                        }
                    }
                });
                break;

            // Writes one preference. The type picks int 1, String 2, long 3 or boolean 4, and any
            // other type writes nothing. Unlike most cases, data must be non-null here. Example:
            // key "x", type 3 and value 42L store the long 42.
            case 17: {
                String key = data.getString("PROPERTY_KEY");
                int type = data.getInt("PROPERTY_VALUE_TYPE");
                if (type == 1) {
                    int value = data.getInt("PROPERTY_VALUE");
                    SPWiFiBgDao.getInstance().putInt(key, value);
                } else if (type == 2) {
                    String value = data.getString("PROPERTY_VALUE");
                    SPWiFiBgDao.getInstance().putString(key, value);
                } else if (type == 3) {
                    long value = data.getLong("PROPERTY_VALUE");
                    SPWiFiBgDao.getInstance().putLong(key, value);
                } else if (type == 4) {
                    boolean value = data.getBoolean("PROPERTY_VALUE", false);
                    SPWiFiBgDao.getInstance().putBoolean(key, value);
                }
            }
            break;

            // Reads one preference into resultOut, which must be non-null, using the same type
            // codes as case 17. Missing keys give 0, null or 0 for types 1 to 3, while type 4
            // falls back to the caller's PROPERTY_DEFAULT_VALUE, itself false if absent.
            case 18: {
                    String key = data.getString("PROPERTY_KEY");
                    int type = data.getInt("PROPERTY_VALUE_TYPE");
                    if (type == 1) {
                        int value = SPWiFiBgDao.getInstance().getInt(key, 0);
                        resultOut.putInt("PROPERTY_VALUE", value);
                    } else if (type == 2) {
                        String value = SPWiFiBgDao.getInstance().getString(key, null);
                        resultOut.putString("PROPERTY_VALUE", value);
                    } else if (type == 3) {
                        long value = SPWiFiBgDao.getInstance().getLong(key, 0);
                        resultOut.putLong("PROPERTY_VALUE", value);
                    } else if (type == 4) {
                        boolean defaultValue = data.getBoolean("PROPERTY_DEFAULT_VALUE");
                        boolean value = SPWiFiBgDao.getInstance().getBoolean(key, defaultValue);
                        resultOut.putBoolean("PROPERTY_VALUE", value);
                    }
                }
                break;

            case 19:
                // Checks the old-user flag on the main thread and sends the report with false, and
                // logs it, only when the flag is set.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (SPWiFiCommonDao.isOldUser()) {
                            ReportCallbacks.report(399449, false);
                            WifiLog.debug("old-report", "EMID_KingWiFi_Core_Index_Old_User_Enter_Mainpage");
                        }
                    }
                });
                break;
        }
    }

    /**
     * Commands 1 and 3 add and 2 and 4 remove: 1 and 2 for update listeners, 3 and 4 for
     * connection listeners. A null binder or any other number does nothing.
     */
    public void dispatchCallback(int cmd, IBinder callback) {
        if (callback != null) {
            switch (cmd) {
                case 1:
                    WifiUpdateListener stateListener = WifiUpdateListener.WifiUpdateListenerStub.asInterface(callback);
                    RaltaRaManager.getInstance().addUpdateListener(stateListener);
                    break;

                case 2:
                    WifiUpdateListener stateListener2 = WifiUpdateListener.WifiUpdateListenerStub.asInterface(callback);
                    RaltaRaManager.getInstance().removeUpdateListener(stateListener2);
                    break;

                case 3:
                    WifiConnectionListener connectListener = WifiConnectionListener.WifiConnectionListenerStub.asInterface(callback);
                    RaltaRaManager.getInstance().addConnectListener(connectListener);
                    break;

                case 4:
                    WifiConnectionListener connectListener2 = WifiConnectionListener.WifiConnectionListenerStub.asInterface(callback);
                    RaltaRaManager.getInstance().removeConnectListener(connectListener2);
                    break;
            }
        }
    }
}
