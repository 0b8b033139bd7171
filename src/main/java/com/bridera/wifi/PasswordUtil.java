package com.bridera.wifi;

/**
 * Empty checks for passwords and other strings: null and "" count as empty.
 */
public class PasswordUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
