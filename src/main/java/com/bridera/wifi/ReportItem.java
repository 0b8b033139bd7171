/*
 * Serializes one report record as tagged Jce fields. writeTo and readFrom must agree on tags 0 to
 * 3, and newInstance gives the stream a fresh object for each element it reads.
 */
package com.bridera.wifi;

import java.util.ArrayList;

/**
 * One report record sent to the cloud: its id, time in seconds, count and optional parameters.
 */
public final class ReportItem extends BaseMessage {
    public int reportId = 0;
    public int time = 0;
    public int count = 0;
    public ArrayList<String> params = null;

    /**
     * This list is the template handed to input.read for tag 3. Its single empty string marks the
     * element type as String.
     */
    static ArrayList<String> DEFAULT_PARAMS = new ArrayList<String>();
    static {
        DEFAULT_PARAMS.add("");
    }

    @Override
    public void writeTo(JceOutputStream output) {
        output.write(reportId, 0);
        output.write(time, 1);
        output.write(count, 2);
        // Tag 3 is left out while params is null. readFrom reads it with required false, so a
        // record without it still parses.
        if (params != null) {
            output.write(params, 3);
        }
    }

    @Override
    public void readFrom(JceInputStream input) {
        reportId = input.read(reportId, 0, true);
        time = input.read(time, 1, true);
        count = input.read(count, 2, true);
        params = (ArrayList<String>) input.read((Object) DEFAULT_PARAMS, 3, false);
    }

    @Override
    public BaseMessage newInstance() {
        return new ReportItem();
    }
}
