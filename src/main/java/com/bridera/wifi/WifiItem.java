/*
 * Carries one Wi-Fi row across processes as a Parcelable. The parcel constructor must read the
 * fields back in the exact order writeToParcel writes them, starting with the group index, so that
 * the NearbyWifi travels with the row.
 */
package com.bridera.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import pelmelix.bg.module.wificonnect.NearbyWifi;

/**
 * A Wi-Fi as the screen shows it: kind 1, index is the list group. The NearbyWifi it was made from
 * travels with it through the parcel.
 */
public class WifiItem extends WifiItemBase implements Parcelable {
    public String ssid;
    public String bssid;
    public int level;
    public boolean connected;
    public int security;
    private NearbyWifi wifiInfo;

    /**
     * Every WifiItem is kind 1, which the list adapter uses to tell Wi-Fi rows from group headers.
     * The group argument becomes index.
     */
    public WifiItem(int group) {
        super.setKind(1);
        super.setIndex(group);
    }

    /**
     * The first int is the group index written first by writeToParcel. Passing it to this(...)
     * restores both kind and index before the other fields are read.
     */
    protected WifiItem(Parcel in) {
        this(in.readInt());
        ssid = in.readString();
        bssid = in.readString();
        level = in.readInt();
        // The boolean travels as an int: 1 for true and 0 for false.
        connected = in.readInt() != 0;
        security = in.readInt();
        // NearbyWifi's class loader is needed so the nested Parcelable can be rebuilt in the
        // receiving process.
        wifiInfo = in.readParcelable(NearbyWifi.class.getClassLoader());
    }

    public void setWifiInfo(NearbyWifi info) {
        this.wifiInfo = info;
    }

    public NearbyWifi getWifiInfo() {
        return wifiInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(ssid);
        dest.writeString(bssid);
        dest.writeInt(level);
        dest.writeInt(connected ? 1 : 0);
        dest.writeInt(security);
        dest.writeParcelable(wifiInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WifiItem> CREATOR = new Creator<WifiItem>() {
        @Override
        public WifiItem createFromParcel(Parcel in) {
            return new WifiItem(in);
        }

        @Override
        public WifiItem[] newArray(int size) {
            return new WifiItem[size];
        }
    };
}
