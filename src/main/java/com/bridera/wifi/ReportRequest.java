package com.bridera.wifi;

import java.util.ArrayList;

/**
 * The reports sent to the cloud (command 3651). header is set only for a product other than the
 * current one.
 */
public final class ReportRequest extends BaseMessage {
    public ReportHeader header = null;
    public ArrayList<ReportItem> items = null;

    static ReportHeader DEFAULT_HEADER = new ReportHeader();
    static ArrayList<ReportItem> DEFAULT_ITEMS = new ArrayList<ReportItem>();
    static {
        DEFAULT_ITEMS.add(new ReportItem());
    }

    @Override
    public void writeTo(JceOutputStream output) {
        if (header != null) {
            output.write(header, 0);
        }
        output.write(items, 1);
    }

    @Override
    public void readFrom(JceInputStream input) {
        header = (ReportHeader) input.read(DEFAULT_HEADER, 0, false);
        items = (ArrayList<ReportItem>) input.read((Object) DEFAULT_ITEMS, 1, true);
    }

    @Override
    public BaseMessage newInstance() {
        return new ReportRequest();
    }
}
