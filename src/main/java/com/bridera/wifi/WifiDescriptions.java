/*
 * Maps a state code to a description string: 0 and 1 each have a string resource, and any other
 * code gives an empty string.
 */
package com.bridera.wifi;

import com.betterlife.wifi.R;
import com.raltara.ui.ResourceUtil;

public class WifiDescriptions {
    public static String getDescription(int state) {
        int resId = -1;
        switch (state) {
            case 0:
                resId = R.string.wifi_des_free;
                break;
            case 1:
                resId = R.string.wifi_des_password;
                break;
        }
        return (resId == -1) ? "" : ResourceUtil.getString2(resId);
    }
}
