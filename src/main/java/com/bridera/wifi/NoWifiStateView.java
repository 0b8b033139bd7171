/*
 * Inflates the no-Wi-Fi layout and always shows one fixed message, ignoring the state, Wi-Fi,
 * index and total passed in.
 */
package com.bridera.wifi;

import com.betterlife.wifi.R;

/**
 * Header view of state 8: no Wi-Fi around.
 */
public class NoWifiStateView extends HeaderStateView {

    @Override
    protected int getLayoutId() {
        return R.layout.header_state_no_wifi;
    }

    @Override
    public void bind(int state, WifiItem wifi, int index, int total) {
        setText(context.getString(R.string.header_no_wifi));
    }
}
