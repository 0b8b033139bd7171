/*
 * Holds one report entry: ids, raw data, a timestamp, type fields, an optional LongMessage and a
 * use time. writeTo and readFrom handle them at indices 0 to 8 in the same order.
 */
package com.bridera.wifi;

public final class ReportMessage extends BaseMessage {

	public int reportId = 0;

	public int productId = 0;

	public int channelId = 0;

	public byte[] data = null;

	public long timeMillis = 0L;

	public int reportType = 0;

	public int sendType = 0;

	public LongMessage extra = null;

	public int useTime = 0;

	static byte[] DEFAULT_BYTES = new byte[1];
	static {
		DEFAULT_BYTES[0] = 0;
	}

	static LongMessage DEFAULT_EXTRA = new LongMessage();

	@Override
	public BaseMessage newInstance() {
		return new ReportMessage();
	}

	@Override
	public void writeTo(JceOutputStream output) {
		// reportId is always written, even when it is 0, because readFrom reads index 0 as
		// required; every other field is omitted at its initial value and read as optional.
		output.write(reportId, 0);
		if (productId != 0)
			output.write(productId, 1);
		if (channelId != 0)
			output.write(channelId, 2);
		if (data != null)
			output.write(data, 3);
		if (timeMillis != 0)
			output.write(timeMillis, 4);
		if (reportType != 0)
			output.write(reportType, 5);
		if (sendType != 0)
			output.write(sendType, 6);
		if (extra != null)
			output.write(extra, 7);
		if (useTime != 0)
			output.write(useTime, 8);
	}

	@Override
	public void readFrom(JceInputStream input) {
		reportId = input.read(reportId, 0, true);
		productId = input.read(productId, 1, false);
		channelId = input.read(channelId, 2, false);
		data = input.read(DEFAULT_BYTES, 3, false);
		timeMillis = input.read(timeMillis, 4, false);
		reportType = input.read(reportType, 5, false);
		sendType = input.read(sendType, 6, false);
		extra = (LongMessage) input.read(DEFAULT_EXTRA, 7, false);
		useTime = input.read(useTime, 8, false);
	}

}
