/*
 * Serializes a single byte-array payload at index 0. A null payload writes nothing, and the
 * payload is read back as optional.
 */
package com.bridera.wifi;

public final class ByteArrayMessage extends BaseMessage {

	public byte[] payload = null;

	/**
	 * Shared by every instance and handed to read as its first argument, so it must not be
	 * modified.
	 */
	static byte[] DEFAULT_PAYLOAD = new byte[1];
	static {
		DEFAULT_PAYLOAD[0] = 0;
	}

	@Override
	public BaseMessage newInstance() {
		return new ByteArrayMessage();
	}

	@Override
	public void writeTo(JceOutputStream output) {
		if (payload != null)
			output.write(payload, 0);
	}

	@Override
	public void readFrom(JceInputStream input) {
		this.payload = input.read(ByteArrayMessage.DEFAULT_PAYLOAD, 0, false);
	}

}
