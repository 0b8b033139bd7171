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
     * The codes are those WifiEntryConverter.mapErrorCode gives the connect module's results
     * (-201 timeout, -202 Wi-Fi off, -203 no password, -204/-205 network not added or enabled,
     * -206 wrong password, -207 cancelled); others are shown as they are.
     */
    private String reasonFor(int code) {
        switch (code) {
            case -201:
                return context.getString(R.string.header_failed_timeout);
            case -202:
                return context.getString(R.string.header_failed_wifi_off);
            case -203:
                return context.getString(R.string.header_failed_no_password);
            case -204:
            case -205:
                return context.getString(R.string.header_failed_not_taken);
            case -206:
                return context.getString(R.string.header_failed_wrong_password);
            case -207:
                return context.getString(R.string.header_failed_cancelled);
            default:
                return context.getString(R.string.header_failed_reason, code);
        }
    }
}
