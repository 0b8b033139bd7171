package com.bridera.wifi;

/**
 * One scanned Wi-Fi sent to the cloud (command 1202): bssid and ssid as encoded by SsidUtil, and
 * the server's encryption type.
 */
public final class SharkWifiInfo extends BaseMessage {
    public String bssid = "";
    public String ssid = "";
    public int encryptType = 0;

    @Override
    public void writeTo(JceOutputStream output) {
        output.write(bssid, 0);
        output.write(ssid, 1);
        output.write(encryptType, 2);
    }

    @Override
    public void readFrom(JceInputStream input) {
        bssid = input.readString(0, true);
        ssid = input.readString(1, true);
        encryptType = input.read(encryptType, 2, true);
    }

    @Override
    public BaseMessage newInstance() {
        return new SharkWifiInfo();
    }
}
