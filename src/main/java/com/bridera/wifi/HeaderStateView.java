package com.bridera.wifi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.betterlife.wifi.R;
import com.raltara.ui.view.WiFiHeaderLayout;

/**
 * One view of WiFiHeaderLayout, shown for one or more connection states. The header inflates it
 * once, binds it on each state it stands for and tells it when it leaves.
 */
public abstract class HeaderStateView {
    protected Context context;
    protected WiFiHeaderLayout header;
    protected View view;
    protected int retCode;
    private WiFiHeaderLayout.StateChangeListener stateListener;

    /** The layout this view inflates. */
    protected abstract int getLayoutId();

    public abstract void bind(int state, WifiItem wifi, int index, int total);

    public void init(Context context, WiFiHeaderLayout header) {
        this.context = context;
        this.header = header;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(getLayoutId(), header, false);
        }
    }

    public View getView() {
        return view;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public void setStateListener(WiFiHeaderLayout.StateChangeListener listener) {
        this.stateListener = listener;
    }

    /**
     * Called with the incoming state before the header shows the next view.
     */
    public void onLeave(int nextState) {
    }

    public void release() {
    }

    protected void sendEvent(int event, int arg) {
        if (stateListener != null) {
            stateListener.onStateEvent(event, arg);
        }
    }

    protected void setText(String text) {
        ((TextView) view.findViewById(R.id.state_text)).setText(text);
    }

    protected void setHint(String text) {
        ((TextView) view.findViewById(R.id.state_hint)).setText(text);
    }

    protected static String nameOf(WifiItem wifi) {
        return wifi != null && wifi.ssid != null ? wifi.ssid : "";
    }
}
