package com.bridera.wifi;

public final class StringMessage extends BaseMessage {

	@Override
	public BaseMessage newInstance() {
		return new StringMessage();
	}

	public String text = "";

	@Override
	public void writeTo(bm _os) {
		// A null text is not written, which is why readFrom passes false for field 0.
		if (text != null)
			_os.a(text, 0);
	}

	@Override
	public void readFrom(bl _is) {
		this.text = _is.a(0, false);
	}
}
