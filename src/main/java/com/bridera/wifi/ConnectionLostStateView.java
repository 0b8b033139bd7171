package com.bridera.wifi;

import com.betterlife.wifi.R;

/**
 * Header view of state 10: the connected Wi-Fi was lost.
 */
public class ConnectionLostStateView extends HeaderStateView {

    @Override
    protected int getLayoutId() {
        return R.layout.header_state_lost;
    }

    @Override
    public void bind(int state, WifiItem wifi, int index, int total) {
        setText(context.getString(R.string.header_lost, nameOf(wifi)));
    }
}
