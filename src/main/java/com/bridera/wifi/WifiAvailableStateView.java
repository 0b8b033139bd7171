package com.bridera.wifi;

import android.view.View;

import com.betterlife.wifi.R;
import com.raltara.ipc.bg.ForegroundBridge;

/**
 * Header view of state 3: how many free Wi-Fi are around, and a button that starts the
 * auto-connect.
 */
public class WifiAvailableStateView extends HeaderStateView {

    @Override
    protected int getLayoutId() {
        return R.layout.header_state_available;
    }

    @Override
    public void bind(int state, WifiItem wifi, int index, int total) {
        setText(context.getString(R.string.header_available, WifiListHolder.getAvailableWifis().size()));
        view.findViewById(R.id.state_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForegroundBridge.beginConnecting();
            }
        });
    }
}
