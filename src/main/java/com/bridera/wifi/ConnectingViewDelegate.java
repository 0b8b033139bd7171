/*
 * Turns update-listener callbacks into status text: a start shows the scanning message, and each
 * progress or finish callback shows the current count from WifiListHolder. Every text change is
 * posted to the main looper, so WifiStatusView is updated on the UI thread whichever thread calls
 * back.
 */
package com.bridera.wifi;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.betterlife.wifi.R;
import com.raltara.ui.ResourceUtil;

/**
 * Drives the status line: it says an update is running, then how many Wi-Fi it found.
 */
public class ConnectingViewDelegate extends WifiUpdateListener.WifiUpdateListenerStub implements WifiViewDelegate {
    private WifiStatusView view;
    private Handler handler = new Handler(Looper.getMainLooper());

    public ConnectingViewDelegate(WifiStatusView view) {
        this.view = view;
    }

    @Override
    public void onUpdateStart() throws RemoteException {
        show(ResourceUtil.getString2(R.string.status_scanning));
    }

    @Override
    public void onUpdateProgress(int progress) throws RemoteException {
        // The progress value is not used; the count is read again from WifiListHolder each time.
        showCount();
    }

    @Override
    public void onUpdateFinish() throws RemoteException {
        showCount();
    }

    private void showCount() {
        int count = WifiListHolder.getWifiCount();
        // A count of 0 gets its own message; otherwise, for example, 7 is formatted into the
        // found-count string.
        if (count == 0) {
            show(ResourceUtil.getString2(R.string.status_none));
        } else {
            show(pelmelix.common.SdkCore.getContext().getString(R.string.status_found, count));
        }
    }

    private void show(final String text) {
        // setStatus is called only from the posted Runnable, never on the calling thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setStatus(text);
            }
        });
    }
}
