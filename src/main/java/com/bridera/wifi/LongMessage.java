package com.bridera.wifi;

public final class LongMessage extends BaseMessage {
	public long value = 0L;

	@Override
	public void writeTo(JceOutputStream _os) {
		// Zero is never written, so readFrom reads field 0 with false to match.
		if (value != 0)
			_os.write(value, 0);
	}

	@Override
	public void readFrom(JceInputStream _is) {
		this.value = _is.read(value, 0, false);
	}

	@Override
	public BaseMessage newInstance() {
		return new LongMessage();
	}
}
