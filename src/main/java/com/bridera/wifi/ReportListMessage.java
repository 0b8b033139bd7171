/*
 * Serializes a list of ReportMessage records together with code, status, priority and a
 * FilterConfig at indices 0 to 4. writeTo omits each field left at its initial value, and readFrom
 * reads all five as optional at the same indices, so the two methods must change together.
 */
package com.bridera.wifi;

import java.util.ArrayList;

public final class ReportListMessage extends BaseMessage {
	public int code = 0;
	public int status = 0;
	public int priority = 5;
	public FilterConfig filter = null;
	public ArrayList<ReportMessage> reports = null;

	static FilterConfig DEFAULT_FILTER = new FilterConfig();
	static ArrayList<ReportMessage> DEFAULT_REPORTS = new ArrayList<ReportMessage>();

	static {
		DEFAULT_REPORTS.add(new ReportMessage());
	}

	@Override
	public BaseMessage newInstance() {
		return new ReportListMessage();
	}

	@Override
	public void writeTo(JceOutputStream output) {
		if (code != 0)
			output.write(code, 0);
		if (status != 0)
			output.write(status, 1);
		// Priority starts at 5, not 0, so 5 is the value that is left out and a priority of 0 is
		// written.
		if (priority != 5)
			output.write(priority, 2);
		if (filter != null)
			output.write(filter, 3);
		if (reports != null)
			output.write(reports, 4);
	}

	@Override
	public void readFrom(JceInputStream input) {
		code = input.read(code, 0, false);
		status = input.read(status, 1, false);
		priority = input.read(priority, 2, false);
		filter = (FilterConfig) input.read(DEFAULT_FILTER, 3, false);
		reports = (ArrayList<ReportMessage>) input.read((Object) DEFAULT_REPORTS,
				4, false);
	}
}
