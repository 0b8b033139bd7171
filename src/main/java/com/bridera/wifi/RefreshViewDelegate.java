/*
 * Ties a WifiScanView to update passes. refresh shows running at once and asks the background side
 * to start a pass, and the update callbacks are posted to the main looper before they change the
 * view.
 */
package com.bridera.wifi;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.raltara.ipc.bg.ForegroundBridge;

/**
 * Drives the refresh control: a tap starts an update, and the control shows it running until the
 * update finishes.
 */
public class RefreshViewDelegate extends WifiUpdateListener.WifiUpdateListenerStub implements WifiViewDelegate {
    private WifiScanView view;
    private Handler handler = new Handler(Looper.getMainLooper());

    public RefreshViewDelegate(WifiScanView view) {
        this.view = view;
    }

    public void refresh() {
        // Shows running right away instead of waiting for onUpdateStart, so the tap gets immediate
        // feedback.
        view.setRunning(true);
        ForegroundBridge.notifyUiStart(false);
    }

    @Override
    public void onUpdateStart() throws RemoteException {
        showRunning(true);
    }

    @Override
    public void onUpdateProgress(int progress) throws RemoteException {
    }

    @Override
    public void onUpdateFinish() throws RemoteException {
        showRunning(false);
    }

    private void showRunning(final boolean running) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setRunning(running);
            }
        });
    }
}
