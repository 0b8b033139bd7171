/*
 * Carries the cloud's answer for one Wi-Fi as ten Jce fields, tags 0 to 9, in the order the fields
 * are declared. writeTo writes all of them. readFrom requires only ssid, bssid, customerType and
 * passwords and leaves the other fields to optional reads.
 */
package com.bridera.wifi;

import java.util.ArrayList;

/**
 * The cloud's answer for one Wi-Fi (command 1202), kept as a WifiCacheItem's extraInfo. bssid is
 * encoded as it was sent; customerType 1 and 3 mark a Wi-Fi the cloud judged.
 */
public final class ServerWifiItem extends BaseMessage {
    public String ssid = "";
    public String bssid = "";
    public int customerType = 0;
    public int safeType = 0;
    public int score = 0;
    public String contextForAbort = "";
    public boolean isSsidOnlyKey = false;
    /**
     * This starts as an empty list rather than null, because writeTo writes tag 7 without a null
     * check.
     */
    public ArrayList<PasswordEntry> passwords = new ArrayList<PasswordEntry>();
    public int retryCount = 0;
    public int allowProduct = 0;

    /**
     * This is the template passed to input.read for tag 7. Its single PasswordEntry tells the
     * stream which type to build for each element.
     */
    static ArrayList<PasswordEntry> DEFAULT_PASSWORDS = new ArrayList<PasswordEntry>();
    static {
        DEFAULT_PASSWORDS.add(new PasswordEntry());
    }

    @Override
    public void writeTo(JceOutputStream output) {
        output.write(ssid, 0);
        output.write(bssid, 1);
        output.write(customerType, 2);
        output.write(safeType, 3);
        output.write(score, 4);
        output.write(contextForAbort, 5);
        output.write(isSsidOnlyKey, 6);
        output.write(passwords, 7);
        output.write(retryCount, 8);
        output.write(allowProduct, 9);
    }

    /**
     * Tags 0, 1, 2 and 7 are read with required true. Changing one of them to optional, or the
     * reverse, changes which answers parse.
     */
    @Override
    public void readFrom(JceInputStream input) {
        ssid = input.readString(0, true);
        bssid = input.readString(1, true);
        customerType = input.read(customerType, 2, true);
        safeType = input.read(safeType, 3, false);
        score = input.read(score, 4, false);
        contextForAbort = input.readString(5, false);
        isSsidOnlyKey = input.read(isSsidOnlyKey, 6, false);
        passwords = (ArrayList<PasswordEntry>) input.read((Object) DEFAULT_PASSWORDS, 7, true);
        retryCount = input.read(retryCount, 8, false);
        allowProduct = input.read(allowProduct, 9, false);
    }

    @Override
    public BaseMessage newInstance() {
        return new ServerWifiItem();
    }
}
