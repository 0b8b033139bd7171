package com.bridera.wifi;

/**
 * The filter of a ReportListMessage. It has no fields of its own.
 */
public final class FilterConfig extends BaseMessage {

    @Override
    public void writeTo(JceOutputStream output) {
    }

    @Override
    public void readFrom(JceInputStream input) {
    }

    @Override
    public BaseMessage newInstance() {
        return new FilterConfig();
    }
}
