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
	public void writeTo(JceOutputStream _os) {
		// Both fields are always written, matching the true flags in readFrom.
		_os.write(item, 0);
		_os.write(name, 1);
	}

	@Override
	public void readFrom(JceInputStream _is) {
		this.item = (MessageItem) _is.read(DEFAULT_ITEM, 0, true);
		this.name = _is.readString(1, true);
	}
}
