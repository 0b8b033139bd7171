package com.bridera.wifi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Field numbers 0-5 are the serialized tags; changing them breaks reading by existing peers.
 */
public final class WifiSsidListData extends BaseMessage {
    static ArrayList<String> DEFAULT_SSID_LIST = new ArrayList<String>();
    static Map<String, String> DEFAULT_EXTRAS;
    public int version = 0;
    public ArrayList<String> ssidList = null;
    public int total = 0;
    public boolean isFinal = false;
    public int errorCode = 0;
    public Map<String, String> extras = null;

    @Override
    public BaseMessage newInstance() {
        return new WifiSsidListData();
    }

    @Override
    public void writeTo(JceOutputStream output) {
        output.write(this.version, 0);
        output.write(this.ssidList, 1);
        output.write(this.total, 2);
        // isFinal and extras are written only when set. readFrom marks tags 3-5 as optional; tags 3
        // and 4 default to the current field value, tag 5 to DEFAULT_EXTRAS.
        if (this.isFinal) {
            output.write(this.isFinal, 3);
        }
        output.write(this.errorCode, 4);
        if (this.extras != null) {
            output.write(this.extras, 5);
        }
    }

    @Override
    public void readFrom(JceInputStream input) {
        this.version = input.read(this.version, 0, true);
        // The one-element default collections, filled in the static block, give the reader the
        // element types.
        this.ssidList = (ArrayList) input.read((Object) DEFAULT_SSID_LIST, 1, true);
        this.total = input.read(this.total, 2, true);
        this.isFinal = input.read(this.isFinal, 3, false);
        this.errorCode = input.read(this.errorCode, 4, false);
        this.extras = (Map) input.read((Object) DEFAULT_EXTRAS, 5, false);
    }

    public WifiSsidListData() {}

    static {
        DEFAULT_SSID_LIST.add("");
        DEFAULT_EXTRAS = new HashMap();
        DEFAULT_EXTRAS.put("", "");
    }
}
