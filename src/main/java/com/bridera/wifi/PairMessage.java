package com.bridera.wifi;

public final class PairMessage extends BaseMessage {

	public MessageItem item = null;

	public java.lang.String name = "";

	/**
	 * Shared by all instances as the read default, so do not mutate it.
	 */
	static MessageItem DEFAULT_ITEM = new MessageItem();

	@Override
	public BaseMessage newInstance() {
		return new PairMessage();
	}

	@Override
	public void writeTo(bm _os) {
		// Both fields are always written, matching the true flags in readFrom.
		_os.a(item, 0);
		_os.a(name, 1);
	}

	@Override
	public void readFrom(bl _is) {
		this.item = (MessageItem) _is.a(DEFAULT_ITEM, 0, true);
		this.name = _is.a(1, true);
	}
}
