/*
 * Serializes the password query as twelve Jce fields, tags 0 to 11, in the order the fields are
 * declared. Only the Wi-Fi list at tag 7 is required when reading. Every other field is read as
 * optional and passes its current value as the default.
 */
package com.bridera.wifi;

import java.util.ArrayList;

/**
 * The cloud query for shared Wi-Fi passwords (command 1202). signature is set only when the user
 * has a token.
 */
public final class SharkRequest extends BaseMessage {
    public boolean encrypted = false;
    public String deviceId = "";
    public String signature = null;
    public int version = 0;
    public long flags = 0L;
    public String channelName = "";
    public int mode = 0;
    /**
     * This stays null until the caller fills it. writeTo writes tag 7 without a check, so the list
     * must be set before sending.
     */
    public ArrayList<SharkWifiInfo> wifis = null;
    public float latitude = 0f;
    public float longitude = 0f;
    public int networkType = 0;
    public int carrier = 0;

    /**
     * This is the template for tag 7. Its one SharkWifiInfo names the element type for input.read.
     */
    static ArrayList<SharkWifiInfo> DEFAULT_WIFIS = new ArrayList<SharkWifiInfo>();
    static {
        DEFAULT_WIFIS.add(new SharkWifiInfo());
    }

    @Override
    public void writeTo(JceOutputStream output) {
        output.write(encrypted, 0);
        output.write(deviceId, 1);
        // Unlike the other fields, signature may still be null here when the user has no token.
        output.write(signature, 2);
        output.write(version, 3);
        output.write(flags, 4);
        output.write(channelName, 5);
        output.write(mode, 6);
        output.write(wifis, 7);
        output.write(latitude, 8);
        output.write(longitude, 9);
        output.write(networkType, 10);
        output.write(carrier, 11);
    }

    @Override
    public void readFrom(JceInputStream input) {
        // Every read except tag 7 is optional. A stream holding only the Wi-Fi list therefore
        // still fills a request, and the other fields keep their defaults.
        encrypted = input.read(encrypted, 0, false);
        deviceId = input.readString(1, false);
        signature = input.readString(2, false);
        version = input.read(version, 3, false);
        flags = input.read(flags, 4, false);
        channelName = input.readString(5, false);
        mode = input.read(mode, 6, false);
        wifis = (ArrayList<SharkWifiInfo>) input.read((Object) DEFAULT_WIFIS, 7, true);
        latitude = input.read(latitude, 8, false);
        longitude = input.read(longitude, 9, false);
        networkType = input.read(networkType, 10, false);
        carrier = input.read(carrier, 11, false);
    }

    @Override
    public BaseMessage newInstance() {
        return new SharkRequest();
    }
}
