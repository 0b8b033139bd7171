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
	public void writeTo(JceOutputStream output) {
		// readFrom requires both fields; a null one is skipped here, so reading it back fails.
		output.write(item, 0);
		output.write(name, 1);
	}

	@Override
	public void readFrom(JceInputStream input) {
		this.item = (MessageItem) input.read(DEFAULT_ITEM, 0, true);
		this.name = input.readString(1, true);
	}
}
