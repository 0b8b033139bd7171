/*
 * Serializes the cloud's answer as one required Jce list at tag 0, which is read element by
 * element into ServerWifiItem objects.
 */
package com.bridera.wifi;

import java.util.ArrayList;

/**
 * The cloud's answer to a SharkRequest (command 1202): one item for each Wi-Fi it knows.
 */
public final class SharkResponse extends BaseMessage {
    public ArrayList<ServerWifiItem> wifis = new ArrayList<ServerWifiItem>();

    /**
     * This is the template for the tag 0 read. Its one ServerWifiItem tells the stream the element
     * type.
     */
    static ArrayList<ServerWifiItem> DEFAULT_WIFIS = new ArrayList<ServerWifiItem>();
    static {
        DEFAULT_WIFIS.add(new ServerWifiItem());
    }

    @Override
    public void writeTo(JceOutputStream output) {
        output.write(wifis, 0);
    }

    @Override
    public void readFrom(JceInputStream input) {
        wifis = (ArrayList<ServerWifiItem>) input.read((Object) DEFAULT_WIFIS, 0, true);
    }

    @Override
    public BaseMessage newInstance() {
        return new SharkResponse();
    }
}
