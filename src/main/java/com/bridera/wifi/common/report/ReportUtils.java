/*
 * Builds and escapes the pipe-separated parameter fields that ReportManager sends, and checks
 * ContentValues for report data. buildReportFields gives the fixed 23-slot layout, fillFields
 * writes caller data into its tail, and escapeField encodes separator characters in each value.
 */
package com.bridera.wifi.common.report;

import android.content.ContentValues;
import android.os.Build;
import android.text.TextUtils;

public class ReportUtils {
    /**
     * Always returns 23 entries, with indices 13 to 22 left empty for fillFields. A null or blank
     * appVersionName becomes "0", and a null extraString becomes "0".
     */
    public static String[] buildReportFields(String channelId,
                                             String appVersionName, String extraString) {
        String[] fields = new String[23];
        fields[0] = "0";
        // Slots 0 to 12 hold fixed header values: constants, device build fields, the current time
        // in milliseconds, channelId and the version and extra strings. channelId is not escaped
        // here; ReportManager escapes every field when joining them.
        fields[1] = "1";
        fields[2] = escapeField(Build.FINGERPRINT);// fingerprint
        fields[3] = "";
        fields[4] = escapeField(Build.BRAND); // brand
        fields[5] = escapeField(Build.MODEL); // model
        fields[6] = escapeField(Build.VERSION.SDK); // SDK
        fields[7] = "" + System.currentTimeMillis();
        fields[8] = "-1";
        fields[9] = channelId;
        if (appVersionName == null || appVersionName.trim().length() == 0) {
            fields[10] = "0";
        } else {
            fields[10] = appVersionName;
        }
        if (extraString == null) {
            fields[11] = "0";
        } else {
            fields[11] = extraString;
        }

        fields[12] = "";
        fields[13] = "";
        fields[14] = "";
        fields[15] = "";
        fields[16] = "";
        fields[17] = "";
        fields[18] = "";

        fields[19] = "";
        fields[20] = "";
        fields[21] = "";
        fields[22] = "";

        return fields;
    }

    private static String replaceIfNotBlank(String target,
                                            String replacement, String str) {
        // A blank string, including one made only of whitespace, is returned unchanged, so
        // escapeField("\n") stays "\n" while "a\nb" becomes "a%0Ab".
        if (!isBlank(str)) {
            return str.replace(target, replacement);
        } else {
            return str;
        }
    }

    private static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static String escapeField(String str) {
        // ; -> %3B, | -> %7C, new line -> %0A
        if (str == null) {
            return "";
        }
        String escapedStr = replaceIfNotBlank(";", "%3B", str);
        escapedStr = replaceIfNotBlank("|", "%7C", escapedStr);
        escapedStr = replaceIfNotBlank("\n", "%0A", escapedStr);

        return escapedStr;
    }

    /**
     * Writes strsToFill into referredStrs in place from index 13 and returns the same array. An
     * array of any length other than 23, or a null fill, comes back untouched. Ten values fill
     * indices 13 to 22, an eleventh throws ArrayIndexOutOfBoundsException, and fewer leave the
     * remaining slots as "".
     */
    public static String[] fillFields(String[] referredStrs,
                                      String[] strsToFill) {
        if (referredStrs == null || referredStrs.length != 23
                || strsToFill == null) {
            return referredStrs;
        }

        int index = 13;
        for (String fill : strsToFill) {
            referredStrs[index++] = fill;
        }
        return referredStrs;
    }

    /**
     * True when extra is non-empty, or when extra is empty and any of data1 to data10 is
     * non-empty; ContentValues with none of these keys give false.
     */
    public static boolean hasReportData(ContentValues values) {
        boolean hasData = true;

        if (TextUtils.isEmpty(values.getAsString("extra"))) {
            hasData = false;
            for (int i = 0; i < 10; i++) {
                String col = ReportUtils.columnName(i);
                if (!TextUtils.isEmpty(values.getAsString(col))) {
                    return true;
                }
            }
        }

        return hasData;
    }

    /**
     * Maps 0 to 9 onto "data1" to "data10"; any other index returns null.
     */
    public static String columnName(int index) {
        String ret = null;
        switch (index) {
            case 0:
                ret = "data1";
                break;
            case 1:
                ret = "data2";
                break;
            case 2:
                ret = "data3";
                break;
            case 3:
                ret = "data4";
                break;
            case 4:
                ret = "data5";
                break;
            case 5:
                ret = "data6";
                break;
            case 6:
                ret = "data7";
                break;
            case 7:
                ret = "data8";
                break;
            case 8:
                ret = "data9";
                break;
            case 9:
                ret = "data10";
                break;
            default:
                break;
        }

        return ret;
    }
}
