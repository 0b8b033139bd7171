package com.bridera.wifi;

public final class LongMessage extends BaseMessage {
	public long value = 0L;

	@Override
	public void writeTo(bm _os) {
		// Zero is never written, so readFrom reads field 0 with false to match.
		if (value != 0)
			_os.a(value, 0);
	}

	@Override
	public void readFrom(bl _is) {
		this.value = _is.a(value, 0, false);
	}

	@Override
	public BaseMessage newInstance() {
		return new LongMessage();
	}
}
