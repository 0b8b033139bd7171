package com.bridera.wifi;

public final class ByteArrayMessage extends BaseMessage {

	public byte[] payload = null;

	static byte[] EMPTY_BYTES = new byte[1];
	static {
		EMPTY_BYTES[0] = 0;
	}

	@Override
	public BaseMessage newInstance() {
		return new ByteArrayMessage();
	}

	@Override
	public void writeTo(JceOutputStream _os) {
		// A null payload is not written, which is why readFrom passes false for field 0.
		if (payload != null)
			_os.write(payload, 0);
	}

	@Override
	public void readFrom(JceInputStream _is) {
		this.payload = (byte[]) _is.read(ByteArrayMessage.EMPTY_BYTES, 0, false);
	}

}
