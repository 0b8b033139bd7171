package com.bridera.wifi;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The SIM's operator as the number MCC+MNC (for example 310260), or 0 when unknown.
 */
public class CarrierUtil {

    public static int getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getSimOperator();
        try {
            return Integer.parseInt(operator);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
