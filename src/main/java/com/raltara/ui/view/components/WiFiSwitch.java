package com.raltara.ui.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off switch of Wi-Fi in the title bar.
 */
public class WiFiSwitch extends Switch {
    public WiFiSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
