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

	/**
	 * Only reportId (field 0) is always written and read with true. Fields 1 to 8 are left out
	 * when zero or null, so those values never go on the wire.
	 */
	@Override
	public void writeTo(JceOutputStream _os) {
		_os.write(reportId, 0);
		if (productId != 0)
			_os.write(productId, 1);
		if (channelId != 0)
			_os.write(channelId, 2);
		if (data != null)
			_os.write(data, 3);
		if (timeMillis != 0)
			_os.write(timeMillis, 4);
		if (reportType != 0)
			_os.write(reportType, 5);
		if (sendType != 0)
			_os.write(sendType, 6);
		if (extra != null)
			_os.write(extra, 7);
		if (useTime != 0)
			_os.write(useTime, 8);
	}

	/**
	 * The field numbers here must stay identical to those in writeTo.
	 */
	@Override
	public void readFrom(JceInputStream _is) {
		reportId = _is.read(reportId, 0, true);
		productId = _is.read(productId, 1, false);
		channelId = _is.read(channelId, 2, false);
		data = (byte[]) _is.read(DEFAULT_BYTES, 3, false);
		timeMillis = _is.read(timeMillis, 4, false);
		reportType = _is.read(reportType, 5, false);
		sendType = _is.read(sendType, 6, false);
		extra = (LongMessage) _is.read(DEFAULT_EXTRA, 7, false);
		useTime = _is.read(useTime, 8, false);
	}

}
