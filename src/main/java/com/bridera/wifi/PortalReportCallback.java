/*
 * Reports, once per connection, that a connected Wi-Fi network needs a portal approval, and tells
 * the verification view about it. When a connect succeeds while the UI activity is resumed and no
 * portal has been invoked yet, it asks ForegroundBridge whether approval is needed. If it is, it
 * posts a message to a handler, and the reporting runs there. Flags stored in SPWiFiCommonDao stop
 * repeat reports. Disconnect, failure and error callbacks clear the reported and invoked flags, so
 * the next connection can report again.
 */
package com.bridera.wifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.bridera.wifi.common.report.ReportCallbacks;
import com.raltara.dao.SPWiFiCommonDao;
import com.raltara.ipc.bg.ForegroundBridge;
import com.raltara.ui.WifiSDKUIActivity;
import com.raltara.ui.view.wifiveirfication.WifiVerificationView;

public class PortalReportCallback extends WifiConnectionListener.WifiConnectionListenerStub implements WifiViewDelegate {

    private WifiVerificationView view;

    private static final int REPORT_PORTAL_OPEN = 100;

    /**
     * Built with no looper argument, so it binds to the looper of the thread that creates this
     * object, and report work runs there rather than on whichever thread calls
     * requestPortalReport.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REPORT_PORTAL_OPEN:
                    // The reported flag keeps both reports to one firing until a disconnect,
                    // failure or error resets it, while the view below is told on every message.
                    if (!SPWiFiCommonDao.hasPortalReported()) {
                        // The inside report is sent, and the inside flag stored as true, only when
                        // the request came from the approve check and a connect is in progress.
                        boolean insideApprove = (msg.arg1 == 1);
                        if (insideApprove && ForegroundBridge.isConnecting()) {
                            ReportCallbacks.report(399434, false);
                            WifiLog.log("PORTAL_REPORT", "EMID_KingWiFi_Connect_Open_Portal_WiFi_Inside");
                        }
                        SPWiFiCommonDao.setPortalInvokedFromInside(insideApprove && ForegroundBridge.isConnecting());
                        ReportCallbacks.report(399408, false);
                        WifiLog.log("PORTAL_REPORT", "EMID_KingWiFi_Connect_Open_Portal_WiFi");
                        SPWiFiCommonDao.setPortalReported(true);
                    }
                    view.onPortalDetected();
                    if (!SPWiFiCommonDao.hasPortalInvoked()) {
                        SPWiFiCommonDao.setPortalInvoked(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public PortalReportCallback(WifiVerificationView view) {
        this.view = view;
    }

    @Override
    public void onConnecting(WifiItem entry, int current, int total) throws RemoteException {
    }

    @Override
    public void onWifiConnected(WifiItem entry) throws RemoteException {
        // The check is skipped when a portal was already invoked for this connection or when the
        // activity is not in front.
        if (!SPWiFiCommonDao.hasPortalInvoked() && WifiSDKUIActivity.isActivityResumed()) {
            ForegroundBridge.checkApprove(false, new ICallback.CallbackStub() {
                @Override
                public void onEvent(Bundle extras) throws RemoteException {
                    if (extras.getBoolean("need_wifi_approve")) {
                        requestPortalReport(true);
                    }
                }
            });
        }
    }

    @Override
    public void onConnectionChanged(int state, WifiItem entry) throws RemoteException {
    }

    @Override
    public void onDisconnected() throws RemoteException {
        resetPortalInvoked();
        SPWiFiCommonDao.setPortalReported(false);
    }

    @Override
    public void onConnectionFailed(int error, WifiItem entry) throws RemoteException {
        resetPortalInvoked();
        SPWiFiCommonDao.setPortalReported(false);
    }

    @Override
    public void onWifiError() throws RemoteException {
        resetPortalInvoked();
        SPWiFiCommonDao.setPortalReported(false);
    }

    @Override
    public void onWifiStateReset() throws RemoteException {
    }

    /**
     * arg1 carries the insideApprove flag as 1 or 0, because Message has no boolean field.
     */
    public void requestPortalReport(boolean insideApprove) {
        Message msg = Message.obtain();
        msg.what = REPORT_PORTAL_OPEN;
        msg.arg1 = insideApprove ? 1 : 0;
        handler.sendMessage(msg);
    }

    private void resetPortalInvoked() {
        SPWiFiCommonDao.setPortalInvoked(false);
    }
}
