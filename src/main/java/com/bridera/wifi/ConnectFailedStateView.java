package com.bridera.wifi;

import com.betterlife.wifi.R;

/**
 * Header view of state 2: the connect failed, with the reason for its code (the retCode).
 */
public class ConnectFailedStateView extends HeaderStateView {

    @Override
    protected int getLayoutId() {
        return R.layout.header_state_failed;
    }

    @Override
    public void bind(int state, WifiItem wifi, int index, int total) {
        setText(context.getString(R.string.header_failed, nameOf(wifi)));
        setHint(reasonFor(retCode));
    }

    /**
     * -202 is Wi-Fi off and -203 no password to try, as WifiEntryConverter.mapErrorCode maps the
     * connect results; other codes are shown as they are.
     */
    private String reasonFor(int code) {
        switch (code) {
            case -202:
                return context.getString(R.string.header_failed_wifi_off);
            case -203:
                return context.getString(R.string.header_failed_no_password);
            default:
                return context.getString(R.string.header_failed_reason, code);
        }
    }
}
