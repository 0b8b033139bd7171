/*
 * Wraps the activity's refresh button. A tap is passed to the presenter, and setRunning switches
 * the button between its idle and busy states.
 */
package com.bridera.wifi;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.betterlife.wifi.R;
import com.raltara.ui.view.ContextAttachable;

/**
 * The refresh control of the screen (the activity's refresh_button).
 */
public class WifiScanView implements ContextAttachable {
    private TextView button;
    private RefreshViewDelegate presenter;

    public WifiScanView(Context context) {
        attachContext(context);
    }

    @Override
    public void attachContext(Context context) {
        // The context must be the Activity whose layout holds refresh_button, or the cast or the
        // lookup fails.
        button = ((Activity) context).findViewById(R.id.refresh_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before setPresenter are ignored.
                if (presenter != null) {
                    presenter.refresh();
                }
            }
        });
    }

    public void setPresenter(RefreshViewDelegate presenter) {
        this.presenter = presenter;
    }

    /**
     * The button is disabled while running, so another refresh cannot start until the owner calls
     * setRunning(false).
     */
    public void setRunning(boolean running) {
        button.setEnabled(!running);
        button.setText(running ? R.string.refreshing : R.string.refresh);
    }
}
