package com.bridera.wifi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodings of Wi-Fi names and addresses for the cloud, and IPv4 arithmetic on the
 * little-endian ints of DhcpInfo (the first octet in the lowest byte).
 */
public class SsidUtil {
    private static final int CHAR_MASK = 0x0F;

    /**
     * Encodes a BSSID for the cloud. The encoding is its own inverse, so the same call decodes a
     * BSSID the cloud sends back.
     */
    public static String encodeBssid(String bssid) {
        return flipChars(bssid);
    }

    /**
     * Encodes an SSID for the cloud, with the same self-inverse rule as encodeBssid.
     */
    public static String encodeSsid(String ssid) {
        return flipChars(ssid);
    }

    private static String flipChars(String s) {
        if (s == null) {
            return null;
        }
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ CHAR_MASK);
        }
        return new String(chars);
    }

    /**
     * MD5 of the UTF-8 bytes, as 32 lowercase hex digits.
     */
    public static String hashKey(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Usable host addresses of a subnet: 2^(32 - prefix length) - 2, and 0 for a /31 or /32.
     */
    public static int getHostCount(int netmask) {
        int prefix = Integer.bitCount(netmask);
        return (int) Math.max(0L, (1L << (32 - prefix)) - 2);
    }

    /**
     * The address after ip, both in DhcpInfo's byte order.
     */
    public static int nextIp(int ip) {
        return Integer.reverseBytes(Integer.reverseBytes(ip) + 1);
    }

    /**
     * Dotted form of an address in DhcpInfo's byte order.
     */
    public static String longToIp(long ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
