package com.bridera.wifi;

import java.util.ArrayList;

public final class ReportListMessage extends BaseMessage {
	public int code = 0;
	public int status = 0;
	public int priority = 5;
	public FilterConfig filter = null;
	public ArrayList<ReportMessage> reports = null;

	/**
	 * DEFAULT_REPORTS holds one blank ReportMessage. Both defaults are static and shared by every
	 * readFrom call.
	 */
	static FilterConfig DEFAULT_FILTER = new FilterConfig();
	static ArrayList<ReportMessage> DEFAULT_REPORTS = new ArrayList<ReportMessage>();

	static {
		ReportMessage reportMessage = new ReportMessage();
		DEFAULT_REPORTS.add(reportMessage);
	}

	@Override
	public BaseMessage newInstance() {
		return new ReportListMessage();
	}

	/**
	 * Every field is optional: each is written only when it differs from its skip value, and read
	 * with false.
	 */
	@Override
	public void writeTo(JceOutputStream _os) {
		if (code != 0)
			_os.write(code, 0);
		if (status != 0)
			_os.write(status, 1);
		if (priority != 5)
			_os.write(priority, 2);
		if (filter != null)
			_os.write(filter, 3);
		if (reports != null)
			_os.write(reports, 4);
	}

	@Override
	public void readFrom(JceInputStream _is) {
		code = _is.read(code, 0, false);
		status = _is.read(status, 1, false);
		priority = _is.read(priority, 2, false);
		filter = (FilterConfig) _is.read(DEFAULT_FILTER, 3, false);
		reports = (ArrayList<ReportMessage>) _is.read((Object) DEFAULT_REPORTS,
				4, false);
	}
}
