/*
 * Shows the connected state and lets a tap disconnect; the active flag decides whether taps still
 * do anything. Confirming the disconnect dialog forgets the current network, and the animation
 * stops when the header moves to another state or releases this view.
 */
package com.bridera.wifi;

import android.view.View;

import com.betterlife.wifi.R;
import com.raltara.ui.view.wifianimview.WifiConnectedAnimView;

/**
 * Header view of state 6: connected, with WifiConnectedAnimView. A tap offers to disconnect
 * (dialog type 3); when forgetting the network fails, dialog type 4 says so. The header clears
 * the active flag when the connection ends.
 */
public class ConnectedStateView extends HeaderStateView {
    /**
     * Set by each bind and cleared through setActive, so taps after the connection ends open no
     * dialog.
     */
    private boolean active;

    @Override
    protected int getLayoutId() {
        return R.layout.header_state_connected;
    }

    private WifiConnectedAnimView animView() {
        return view.findViewById(R.id.connected_anim);
    }

    @Override
    public void bind(int state, WifiItem wifi, int index, int total) {
        active = true;
        setText(context.getString(R.string.header_connected, nameOf(wifi)));
        setHint(context.getString(R.string.header_connected_hint));
        animView().show();
        // Each bind installs a fresh listener on the same view, replacing the previous one rather
        // than adding a second.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (active) {
                    WifiDialogFactory.showDialog(3, disconnectCallback, null);
                }
            }
        });
    }

    private DialogCallback disconnectCallback = new DialogCallback() {
        @Override
        public void onConfirm(Object[] params) {
            // A false result from forgetCurrentNetwork means the network stayed, so the failure
            // dialog is shown; on success nothing more happens here.
            if (!WifiHelper.getInstance().forgetCurrentNetwork()) {
                WifiDialogFactory.showDialog(4, null, null);
            }
        }

        @Override
        public void onCancel(Object[] params) {
        }
    };

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onLeave(int nextState) {
        // The animation is stopped both on leaving the state and on release, so it doesn't keep
        // running while another state's view is shown.
        animView().stop();
    }

    @Override
    public void release() {
        animView().stop();
    }
}
