package com.bridera.wifi;

public final class StringMessage extends BaseMessage {

	@Override
	public BaseMessage newInstance() {
		return new StringMessage();
	}

	public String text = "";

	@Override
	public void writeTo(JceOutputStream _os) {
		// A null text is not written, which is why readFrom passes false for field 0.
		if (text != null)
			_os.write(text, 0);
	}

	@Override
	public void readFrom(JceInputStream _is) {
		this.text = _is.readString(0, false);
	}
}
