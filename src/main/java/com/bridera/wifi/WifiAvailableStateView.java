package com.bridera.wifi;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import com.betterlife.wifi.R;
import com.raltara.ipc.bg.ForegroundBridge;

/**
 * Header view of state 3: how many free Wi-Fi are around, and a button that starts the
 * auto-connect. The header stays in state 3 while later update steps change the list, so the view
 * follows them itself to keep the count current.
 */
public class WifiAvailableStateView extends HeaderStateView {
    private Handler handler = new Handler(Looper.getMainLooper());

    private WifiUpdateListener countListener = new WifiUpdateListener.WifiUpdateListenerStub() {
        @Override
        public void onUpdateStart() throws RemoteException {
        }

        @Override
        public void onUpdateProgress(int progress) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showCount();
                }
            });
        }

        @Override
        public void onUpdateFinish() throws RemoteException {
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.header_state_available;
    }

    @Override
    public void bind(int state, WifiItem wifi, int index, int total) {
        showCount();
        ForegroundBridge.addStateListener(countListener);
        view.findViewById(R.id.state_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForegroundBridge.beginConnecting();
            }
        });
    }

    private void showCount() {
        setText(context.getString(R.string.header_available, WifiListHolder.getAvailableWifis().size()));
    }
}
