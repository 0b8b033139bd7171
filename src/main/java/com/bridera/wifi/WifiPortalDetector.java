/*
 * Decides whether the connected network needs a sign-in page and answers waiting callbacks with
 * the result. Connection events drive it: a connection starts a check, while a failure, a
 * disconnection or an error resets the state and clears the stored portal-invoked flag. A check is
 * scheduled on the main-thread handler, runs on a new thread, and either calls PortalChecker or,
 * while the device is not on Wi-Fi, reschedules itself. requestWifiApprove, startCheckWifiApprove,
 * reset and the result callback update the shared fields under lock.
 */
package com.bridera.wifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.raltara.dao.SPWiFiBgDao;
import com.raltara.ipc.bg.ForegroundConnection;

import java.util.ArrayList;
import java.util.List;

public class WifiPortalDetector extends WifiConnectionListener.WifiConnectionListenerStub {

    /**
     * Last known answer; false after reset until a check reports otherwise.
     */
    private boolean needWifiApprove = false;
    private static final String LOG_TAG = "PortalDetector";
    private static WifiPortalDetector instance = null;
    private String portalUrl;
    /**
     * True from startCheckWifiApprove until a result arrives without error, the retries run out,
     * or reset runs; while it is true, requests are queued instead of answered.
     */
    private boolean checking = false;
    private List<ICallback> pendingCallbacks = new ArrayList<>();
    private Object lock = new Object();

    private WifiPortalDetector() {
    }

    /**
     * Creates the single instance lazily and takes the class lock only while it is still null.
     */
    public final static WifiPortalDetector getInstance() {
        if (instance == null) {
            synchronized (WifiPortalDetector.class) {
                if (instance == null) {
                    instance = new WifiPortalDetector();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on a worker thread started by handler. On Wi-Fi it starts PortalChecker.checkPortal and
     * returns whether portalUrl is non-empty. Otherwise it schedules itself again, at most five
     * times, and then ends the check.
     */
    private boolean checkNeedWifiApproveInternal() {
        WifiLog.info(LOG_TAG, "checkNeedWifiApproveInternal");
        // This local shadows the field: the method returns it, derived from portalUrl, while the
        // async callback writes the field.
        boolean needWifiApprove = false;
        if (NetworkStates.WIFI == NetworkUtil.getNetworkState()) {
            PortalChecker.PortalCheckCallback wifiApproveCheckCB = new PortalChecker.PortalCheckCallback() {
                @Override
                public void onCheckResult(boolean need, boolean receivedError) {
                    WifiLog.debug(LOG_TAG, "[detect_conn]needWifiApprove() callback,  need: " + need + " receivedError: " + receivedError);

                    synchronized (lock) {
                        WifiPortalDetector.this.needWifiApprove = need;
                        WifiLog.info(LOG_TAG, "mIWifiApproveCheckCbList:" + pendingCallbacks.size());

                        // The notification is posted on the main thread, and only if sign-in is
                        // not yet approved and the portal-invoked flag is unset; setting the flag
                        // stops repeats until a failure, a disconnection or an error clears it.
                        if (!ForegroundConnection.getInstance(pelmelix.common.SdkCore.getContext()).isApproved()
                                && WifiPortalDetector.this.needWifiApprove
                                && !SPWiFiBgDao.hasPortalInvoked()) {
                            SPWiFiBgDao.setPortalInvoked(true);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    WifiNotifier.showPortalNotification(pelmelix.common.SdkCore.getContext());
                                }
                            });
                        }

                        for (ICallback callback : pendingCallbacks) {
                            if (null != callback) {
                                notifyCallback(callback, WifiPortalDetector.this.needWifiApprove);
                            }
                        }
                        pendingCallbacks.clear();
                        // After a result with receivedError, checking stays true, so later
                        // non-forced requests are queued until a reset or a forced request.
                        if (!receivedError) {
                            checking = false;
                        }
                    }

                }
            };
            try {
                // If checkPortal throws, portalUrl keeps its earlier value.
                portalUrl = PortalChecker.checkPortal(wifiApproveCheckCB);
            } catch (PortalCheckException e) {
                WifiLog.info(LOG_TAG, "[detect_conn]needWifiApprove(), exception: " + e.toString());
            }
            needWifiApprove = !TextUtils.isEmpty(portalUrl);
            WifiLog.debug(LOG_TAG, "[detect_conn]needWifiApprove(),  need approve: " + needWifiApprove
                    + " approve url: " + portalUrl);
        } else {
            // The delays grow with retryCount: 0, 1, 2, 3 and 4 seconds, so the five retries span
            // about 10 seconds before the sixth pass off Wi-Fi ends the check.
            if (retryCount < 5) {
                handler.sendEmptyMessageDelayed(0, retryCount * 1000);
                retryCount++;
            } else {
                // Wi-Fi never came up: the check ends and those waiting get the cached result.
                synchronized (lock) {
                    checking = false;
                    for (ICallback callback : pendingCallbacks) {
                        notifyCallback(callback, this.needWifiApprove);
                    }
                    pendingCallbacks.clear();
                }
            }
        }
        return needWifiApprove;
    }

    /**
     * Set back to 0 by startCheckWifiApprove and reset.
     */
    private int retryCount;


    /**
     * Bound to the main looper; message 0 starts a check on a fresh thread, so the network check
     * never blocks the main thread.
     */
    private Handler handler = new Handler(pelmelix.common.SdkCore.getContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:

                    new Thread() {
                        @Override
                        public void run() {
                            WifiPortalDetector.this.checkNeedWifiApproveInternal();
                        }
                    }.start();
                    break;
            }
        }
    };

    /**
     * A forced call resets and schedules a fresh check first. While a check runs, the callback is
     * queued once, with null and duplicates skipped. Otherwise a non-null callback is answered at
     * once with the cached result.
     */
    public void requestWifiApprove(boolean isForceUpdate, ICallback callback) {

        WifiLog.info(LOG_TAG, "checkNeedWifiApprove:" + checking);
        synchronized (lock) {
            if (isForceUpdate) {
                startCheckWifiApprove(true);
            }

            if (checking) {
                if (null != callback && !pendingCallbacks.contains(callback)) {
                    pendingCallbacks.add(callback);
                }
            } else if (null != callback) {
                notifyCallback(callback, needWifiApprove);
            }
        }
    }

    /**
     * The result travels in a Bundle under need_wifi_approve. A RemoteException, for example from
     * a callback whose process died, is printed and not rethrown, so the remaining callbacks still
     * run.
     */
    private void notifyCallback(ICallback callback, boolean result) {
        try {
            Bundle bundle = new Bundle();
            bundle.putBoolean("need_wifi_approve", result);
            callback.onEvent(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * isReset clears the previous answer first. A new check is scheduled one second later only
     * when none is running, so repeated calls during a check do nothing.
     */
    public void startCheckWifiApprove(boolean isReset) {
        WifiLog.info(LOG_TAG, "startCheckWifiApprove:" + isReset);
        synchronized (lock) {
            if (isReset) {
                reset();
            }

            if (!checking) {
                checking = true;
                retryCount = 0;
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    @Override
    public void onWifiConnected(WifiItem wifiItem) {
        // Without a reset, a check that is already running is kept rather than restarted.
        startCheckWifiApprove(false);
    }

    @Override
    public void onConnectionFailed(int reason, WifiItem wifiItem) {
        WifiLog.info(LOG_TAG, "onConnectionFailed");
        reset();
        SPWiFiBgDao.setPortalInvoked(false);
    }

    @Override
    public void onDisconnected() {
        WifiLog.info(LOG_TAG, "onConnectionFailed");
        reset();
        SPWiFiBgDao.setPortalInvoked(false);

    }

    @Override
    public void onWifiError() {
        WifiLog.info(LOG_TAG, "onConnectionFailed");
        reset();
        SPWiFiBgDao.setPortalInvoked(false);

    }

    @Override
    public void onWifiStateReset() throws RemoteException {

    }

    @Override
    public void onConnecting(WifiItem wifiItem, int current, int total) {

    }

    @Override
    public void onConnectionChanged(int state, WifiItem wifiItem) {

    }

    /**
     * The notification is cancelled after the lock is released.
     */
    private void reset() {
        synchronized (lock) {
            needWifiApprove = false;
            checking = false;
            retryCount = 0;
        }
        WifiNotifier.cancelPortalNotification();
    }
}
