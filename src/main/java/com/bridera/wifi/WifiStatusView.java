/*
 * Wraps the activity's status TextView and sets its text on request.
 */
package com.bridera.wifi;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.betterlife.wifi.R;
import com.raltara.ui.view.ContextAttachable;

/**
 * The status line of the screen (the activity's status_text).
 */
public class WifiStatusView implements ContextAttachable {
    private TextView text;
    private ConnectingViewDelegate presenter;

    public WifiStatusView(Context context) {
        attachContext(context);
    }

    @Override
    public void attachContext(Context context) {
        // The context must be an Activity with status_text in its layout. Calling attachContext
        // again binds the view to the new activity.
        text = ((Activity) context).findViewById(R.id.status_text);
    }

    public void setPresenter(ConnectingViewDelegate presenter) {
        this.presenter = presenter;
    }

    public void setStatus(String status) {
        text.setText(status);
    }
}
