/*
 * Writes the product fields in tag order 0 to 4. When reading, only productId is required and
 * every other field is optional.
 */
package com.bridera.wifi;

/**
 * The product a ReportRequest speaks for, sent when it is not the current one (command 3651).
 */
public final class ReportHeader extends BaseMessage {
    public int productId = 0;
    public String locCode = "";
    public int appVersion = 0;
    public String channelId = "";
    public String extra = "";

    @Override
    public void writeTo(JceOutputStream output) {
        output.write(productId, 0);
        output.write(locCode, 1);
        output.write(appVersion, 2);
        output.write(channelId, 3);
        output.write(extra, 4);
    }

    @Override
    public void readFrom(JceInputStream input) {
        productId = input.read(productId, 0, true);
        locCode = input.readString(1, false);
        // The current value of appVersion is passed as the default, so an absent tag leaves it
        // unchanged.
        appVersion = input.read(appVersion, 2, false);
        channelId = input.readString(3, false);
        extra = input.readString(4, false);
    }

    @Override
    public BaseMessage newInstance() {
        return new ReportHeader();
    }
}
