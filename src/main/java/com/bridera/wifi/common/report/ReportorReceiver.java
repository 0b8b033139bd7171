/*
 * Turns the system and alarm broadcasts registered by ReportManager into reporting work. A Wi-Fi
 * connection, screen off and the report timer each start a scheduled pass, which still waits for
 * the 4-hour interval. The state-check timer posts a message to a main-thread handler.
 */
package com.bridera.wifi.common.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ReportorReceiver extends BroadcastReceiver {

    /**
     * Bound to the main looper, so onStateCheck runs on the main thread whichever thread delivered
     * the broadcast. It runs only when ReportCallbacks returns a callback, and the message code
     * 100 is not checked.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ReportCallbacks.ReportCallback callback = ReportCallbacks.getCallback();
            if (callback != null) {
                callback.onStateCheck();
            }
        }
    };

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null)
            return;

        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            final NetworkInfo info = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.State state = info.getState();
            // Other network states, such as disconnecting, start nothing.
            if (state == NetworkInfo.State.CONNECTED) {
                ReportManager.triggerReport(false);
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            ReportManager.triggerReport(false);
        } else if ("com.bridera.reportor.ACTION_REPORT_TIMER".equals(intent.getAction())) {
            ReportManager.triggerReport(false);
        } else if ("com.bridera.reportor.ACTION_STATE_CHECK_TIMER".equals(intent.getAction())) {
            handler.sendEmptyMessage(100);
        }
    }
}
