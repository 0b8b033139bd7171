/*
 * Drives the header area of a Wi-Fi screen as a small integer state machine fed by scan-update and
 * connection callback stubs. The callbacks call changeState or requestState, which filter some
 * transitions, record the new state and post it to a main-looper handler. applyState then leaves
 * the old view, fetches a view for the state from a cache and swaps it into the content frame. The
 * current Wi-Fi item, connection index and total are shared fields, read when each message is
 * built or applied. A second handler replays delayed state changes, and views report events back
 * through a state listener.
 */
package com.raltara.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.betterlife.wifi.R;
import com.bridera.wifi.WifiConnectionListener;
import com.bridera.wifi.WifiUpdateListener;
import com.bridera.wifi.WifiListHolder;
import com.bridera.wifi.WifiItem;
import com.bridera.wifi.HeaderStateView;
import com.bridera.wifi.WifiAvailableStateView;
import com.bridera.wifi.ConnectedStateView;
import com.bridera.wifi.ConnectionLostStateView;
import com.bridera.wifi.ConnectFailedStateView;
import com.bridera.wifi.NoWifiStateView;
import com.bridera.wifi.ProgressStateView;
import com.bridera.wifi.DateUtils;
import com.bridera.wifi.WifiLog;
import com.bridera.wifi.NetworkUtil;
import com.raltara.dao.SPWiFiCommonDao;
import com.raltara.ui.ResourceUtil;
import com.raltara.ui.view.components.MessageDialog;

import java.lang.reflect.Field;

public class WiFiHeaderLayout extends FrameLayout {
    private static final String TAG = WiFiHeaderLayout.class.getSimpleName();
    /**
     * Logical state, written in requestState before the view switch runs on the main thread. It
     * starts at 1, which matches the message the constructor posts.
     */
    private int state = 1;
    private FrameLayout contentLayout;
    private WiFiHeaderLayout.WifiEnabledListener wifiEnabledListener;
    /**
     * Position and count of the connection attempt from onConnecting, passed to every view that is
     * bound.
     */
    private int connectionIndex;
    private int connectionTotal;
    private HeaderStateView currentView;
    /**
     * Views keyed by state, or by 101 for the states that share the progress view.
     */
    private SparseArray<HeaderStateView> viewCache = new SparseArray();
    private WiFiHeaderLayout.StateChangeListener stateListener = new WiFiHeaderLayout.StateChangeListener() {
        @Override
        public void onStateEvent(int event, int arg) {
            // Event 5 from a state view cancels any pending delayed switch to 6 and moves to 6 at
            // once.
            if (event == 5) {
                WiFiHeaderLayout.this.delayedStateHandler.removeMessages(6);
                WiFiHeaderLayout.this.changeState(6);
            }
        }
    };
    /**
     * Performs every accepted transition on the main thread, even when requestState is called from
     * another thread.
     */
    private Handler stateChangeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WiFiHeaderLayout.this.applyState(msg.what, (WifiItem)msg.obj, msg.arg1);
        }
    };
    /**
     * Carries only a state code in what. Here it is used for the switch to 6 scheduled five
     * seconds after a repeated success in state 5.
     */
    private Handler delayedStateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WiFiHeaderLayout.this.changeState(msg.what);
        }
    };
    private WifiUpdateListener.WifiUpdateListenerStub wifiUpdateListener = new WifiUpdateListener.WifiUpdateListenerStub() {
        @Override
        public void onUpdateStart() throws RemoteException {
            WifiLog.debug(WiFiHeaderLayout.TAG, "#UpdateListener - onUpdateStart:");
            WiFiHeaderLayout.this.changeState(1);
        }

        @Override
        public void onUpdateProgress(int percentage) throws RemoteException {
            WifiLog.debug(WiFiHeaderLayout.TAG, "#UpdateListener - onUpdateFinish:");
            // Each progress report picks 8 when the holder lists no Wi-Fi and 3 otherwise.
            // requestState accepts 3 only from 1 or 8, so later reports leave other states alone.
            if(WifiListHolder.getWifiCount() == 0) {
                WiFiHeaderLayout.this.changeState(8);
            } else {
                WiFiHeaderLayout.this.changeState(3);
            }
            try {
                // The alert check runs only when no Wi-Fi is available and mobile data is neither
                // enabled nor connected. Any exception it throws is printed and ignored.
                if(WifiListHolder.getAvailableWifis().size()==0&&!NetworkUtil.isMobileDataEnabled()&&!NetworkUtil.isMobileConnected(WiFiHeaderLayout.this.getContext())) {
                    // show the no-data alert at most once per period
                    if(!DateUtils.isSameDay(System.currentTimeMillis(), SPWiFiCommonDao.getLastShowNoDataNetwork())) {
                        // The time is saved before the dialog is posted, so a dialog that fails to
                        // show still counts as shown for that day.
                        SPWiFiCommonDao.setLastShowNoDataNetwork(System.currentTimeMillis());
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MessageDialog dialog = new MessageDialog(WiFiHeaderLayout.this.getContext());
                                    dialog.setMessage(ResourceUtil.getString2(R.string.alert_no_data_network));
                                    dialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onUpdateFinish() throws RemoteException {
            // Finishing shows the no-Wi-Fi view only if no progress report has moved the state
            // away from 1.
            if(WiFiHeaderLayout.this.state == 1) {
                WiFiHeaderLayout.this.changeState(8);
            }

        }
    };
    private WifiConnectionListener.WifiConnectionListenerStub wifiConnectionListener = new WifiConnectionListener.WifiConnectionListenerStub() {
        @Override
        public void onConnecting(WifiItem wifiItem, int index, int total) throws RemoteException {
            WifiLog.debug(WiFiHeaderLayout.TAG, "#ConnectionListener - onConnectionStart:" + (wifiItem != null ? wifiItem.ssid : "null") + ", index:" + index + ", total:" + total);
            // Stored before changeState so that the message built in requestState carries this
            // item.
            WiFiHeaderLayout.this.currentWifi = wifiItem;
            WiFiHeaderLayout.this.connectionIndex = index;
            WiFiHeaderLayout.this.connectionTotal = total;
            WiFiHeaderLayout.this.changeState(4);
        }

        @Override
        public void onConnectionChanged(int wifiSupplicantStatus, WifiItem wifiItem) throws RemoteException {
            WifiLog.debug(WiFiHeaderLayout.TAG, "#ConnectionListener - onConnectionStateChange:current:" + (WiFiHeaderLayout.this.currentWifi == null?"":WiFiHeaderLayout.this.currentWifi.ssid) + ", received:" + (wifiItem == null?"":wifiItem.ssid));
            switch(wifiSupplicantStatus) {
                default:
                    // A status for a different network than the current one, differing by SSID or
                    // BSSID, is ignored. If either item is null, the status is applied.
                    if (WiFiHeaderLayout.this.currentWifi !=null&&wifiItem!=null&&(!WiFiHeaderLayout.this.currentWifi.ssid.equals(wifiItem.ssid) || !WiFiHeaderLayout.this.currentWifi.bssid.equals(wifiItem.bssid))) {
                        break;
                    }

                    WiFiHeaderLayout.this.currentWifi = wifiItem;
                    WiFiHeaderLayout.this.changeState(9);
            }

        }

        @Override
        public void onWifiConnected(WifiItem wifiItem) throws RemoteException {
            WifiLog.debug(WiFiHeaderLayout.TAG, "#ConnectionListener - onConnectionSuccess:" + WiFiHeaderLayout.this.stateName(WiFiHeaderLayout.this.state) + ", wifi:" + (wifiItem == null?"":wifiItem.ssid));
            WiFiHeaderLayout.this.currentWifi = wifiItem;
            // From 9 a success moves to 5. A second success while in 5 schedules 6 five seconds
            // later, unless a view reports event 5 first. Any other state goes straight to 6.
            if(WiFiHeaderLayout.this.state == 9) {
                WiFiHeaderLayout.this.changeState(5);
            } else if(WiFiHeaderLayout.this.state == 5) {
                WiFiHeaderLayout.this.delayedStateHandler.sendEmptyMessageDelayed(6, 5000L);
            } else {
                WiFiHeaderLayout.this.changeState(6);
            }

        }

        @Override
        public void onConnectionFailed(int error, WifiItem wifi) throws RemoteException {
            WifiLog.debug(WiFiHeaderLayout.TAG, "#ConnectionListener - onConnectionFailed:" + error + ",mState:" + WiFiHeaderLayout.this.stateName(WiFiHeaderLayout.this.state));
            // In state 6, a failure switches to 10 and clears the current item.
            if(WiFiHeaderLayout.this.state == 6) {
                WiFiHeaderLayout.this.changeState(10);
                WiFiHeaderLayout.this.currentWifi = null;
            } else if(WiFiHeaderLayout.this.state == 9 || WiFiHeaderLayout.this.state == 4 && error != -209) {
                // A failure reported for a BSSID other than the current item's is dropped.
                if(wifi != null && WiFiHeaderLayout.this.currentWifi != null && !wifi.bssid.equals(WiFiHeaderLayout.this.currentWifi.bssid) || error == -209 && WiFiHeaderLayout.this.state == 2) {
                    return;
                }

                // The error code reaches the failed view through the message's arg1 and
                // setRetCode.
                WiFiHeaderLayout.this.requestState(2, error);
            }

            // Reached on every path except the early return.
            WiFiHeaderLayout.this.resetCurrentView();
        }

        @Override
        public void onDisconnected() throws RemoteException {
            WifiLog.debug(WiFiHeaderLayout.TAG, "#ConnectionListener - onConnectionCancel:");
            WiFiHeaderLayout.this.currentWifi = null;
            // Setting 11 directly makes requestState accept 1. From 1 it then accepts 3, so both
            // messages are posted and the header ends on the available view.
            WiFiHeaderLayout.this.state = 11;
            WiFiHeaderLayout.this.changeState(1);
            WiFiHeaderLayout.this.changeState(3);
            WiFiHeaderLayout.this.resetCurrentView();
        }

        @Override
        public void onWifiError() throws RemoteException {
            WifiLog.debug(WiFiHeaderLayout.TAG, "#ConnectionListener - onWifiDisabled:");
            // The listener hears false before state 7 is requested. No view class is mapped to 7,
            // so applyState leaves the previous content in the frame and sets currentView to null.
            if(WiFiHeaderLayout.this.wifiEnabledListener != null) {
                WiFiHeaderLayout.this.wifiEnabledListener.onEnabledChanged(false);
            }

            WiFiHeaderLayout.this.currentWifi = null;
            WiFiHeaderLayout.this.changeState(7);
            WiFiHeaderLayout.this.resetCurrentView();
        }

        @Override
        public void onWifiStateReset() throws RemoteException {
            // Only reports that Wi-Fi is enabled; the state does not change.
            if(WiFiHeaderLayout.this.wifiEnabledListener != null) {
                WiFiHeaderLayout.this.wifiEnabledListener.onEnabledChanged(true);
            }

        }
    };
    /**
     * Network being connected or connected, shared by the callbacks and copied into each state
     * message. It is cleared on disconnect, on Wi-Fi error and when a connection in state 6 fails.
     */
    private WifiItem currentWifi;

    // Looks up the name of a declared STATE field with the given value, for logging only. This
    // class declares none, so the logs show null.
    private String stateName (int state) {
        String stateName = null;
        if (WifiLog.isEnabled()) {
            try {
                Field[] fields = this.getClass().getDeclaredFields();
                if (fields != null) {
                    for (Field field : fields) {
                        // The prefix test is case-sensitive, so the instance field named state
                        // does not match.
                        if (field.getName().startsWith("STATE") && field.getInt(null) == state) {
                            stateName = field.getName();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return stateName;
    }

    /**
     * Inflates the header layout into this frame and posts state 1 directly to the handler without
     * going through requestState, so the progress view appears while this.state already holds 1.
     */
    public WiFiHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.wifi_header_layout, this);
        this.contentLayout = this.findViewById(R.id.content_layout);
        this.stateChangeHandler.sendEmptyMessage(1);
    }

    public void setWiFiEnabledListener(WiFiHeaderLayout.WifiEnabledListener listener) {
        this.wifiEnabledListener = listener;
    }

    public WifiConnectionListener getWifiConnectionListener() {
        return this.wifiConnectionListener;
    }

    public WifiUpdateListener getWifiUpdateListener() {
        return this.wifiUpdateListener;
    }

    /**
     * Runs on the main thread. The old view gets onLeave with the new state before the replacement
     * is chosen. If the new state has no view, the frame keeps its old children.
     */
    private void applyState(int state, WifiItem wifiItem, int retCode) {
        WifiLog.debug(TAG, "processStateChanged:" + this.stateName(state) + ", retCode:" + retCode);
        if(this.currentView != null) {
            this.currentView.onLeave(state);
        }

        this.currentView = this.obtainStateView(state);
        if(this.currentView != null) {
            this.currentView.setRetCode(retCode);
            // Index and total are read here, not when the message was sent, so they reflect the
            // latest onConnecting.
            this.currentView.bind(state, wifiItem, this.connectionIndex, this.connectionTotal);
            this.contentLayout.removeAllViews();
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            this.contentLayout.addView(this.currentView.getView(), params);
        }

    }

    public void changeState(int state) {
        // A plain transition carries a return code of 0.
        this.requestState(state, 0);
    }

    /**
     * Synchronized so that the state check and the update happen together when callbacks arrive on
     * different threads.
     */
    public synchronized void requestState(int state, int retCode) {
        // State 1 is accepted only from 1 or 11, and state 3 only from 1 or 8; every other state
        // is always accepted. For example, in state 6 a request for 3 is dropped, while a request
        // for 2 is posted.
        if((state != 1 || this.state == 1 || this.state == 11) && (state != 3 || this.state == 1 || this.state == 8)) {
            this.state = state;
            Message msg = Message.obtain();
            msg.what = state;
            // The item is captured at send time, so later changes to currentWifi do not affect
            // this message.
            msg.obj = this.currentWifi;
            msg.arg1 = retCode;
            this.stateChangeHandler.sendMessage(msg);
        }

    }

    private HeaderStateView obtainStateView(int state) {
        // these states share a single view
        switch (state) {
            case 1:
            case 4:
            case 5:
            case 9:
                // 101 is the cache key of the shared progress view.
                state = 101;
                break;
            default:
                break;
        }
        // States without a view class yield null and go through the creation switch again on each
        // request.
        HeaderStateView view = this.viewCache.get(state);
        if(view == null) {
            switch(state) {
                case 2:
                    view = new ConnectFailedStateView();
                    break;
                case 3:
                    view = new WifiAvailableStateView();
                    break;
                case 6:
                    view = new ConnectedStateView();
                    break;
                case 8:
                    view = new NoWifiStateView();
                    break;
                case 10:
                    view = new ConnectionLostStateView();
                    break;
                case 101:
                    view = new ProgressStateView();
                    break;
                default:
                    break;
            }

            if(view != null) {
                view.setStateListener(this.stateListener);
            }

            this.viewCache.put(state, view);
        }

        if(view != null) {
            // init runs on every fetch, cached views included, and hands the view the current
            // context and this layout.
            view.init(this.getContext(), this);
        }

        return view;
    }

    /**
     * Reads the cache with the raw state, so states 1, 4, 5 and 9 return null, because their
     * shared view is stored under 101.
     */
    public HeaderStateView getViewForState(int state) {
        return this.viewCache.get(state);
    }

    private void resetCurrentView() {
        // Only a connected view is affected; it is marked inactive.
        if(this.currentView instanceof ConnectedStateView) {
            ((ConnectedStateView)this.currentView).setActive(false);
        }

    }

    /**
     * Only the current view is released. The other cached views are dropped without release, and
     * obtainStateView builds new ones on next use.
     */
    public void clearViews() {
        if(this.currentView != null) {
            this.currentView.release();
        }

        this.viewCache.clear();
    }

    public interface WifiEnabledListener {
        void onEnabledChanged(boolean enabled);
    }

    /**
     * State views use this to report events back; the layout acts only on event 5.
     */
    public interface StateChangeListener {
        void onStateEvent(int event, int arg);
    }
}
