/*
 * Decides whether two instants fall on the same calendar day in the device's default time zone.
 */
package com.bridera.wifi;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar-day comparison in the device's time zone.
 */
public class DateUtils {

    public static boolean isSameDay(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        // Both the year and the day of year must match, so 31 December and 1 January of the next
        // year count as different days.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameDay(long millis1, long millis2) {
        return isSameDay(new Date(millis1), new Date(millis2));
    }
}
