/*
 * Serializes one string at index 0; a null text is skipped on write, and the field is read as
 * optional.
 */
package com.bridera.wifi;

public final class StringMessage extends BaseMessage {

	@Override
	public BaseMessage newInstance() {
		return new StringMessage();
	}

	public String text = "";

	@Override
	public void writeTo(JceOutputStream output) {
		if (text != null)
			output.write(text, 0);
	}

	@Override
	public void readFrom(JceInputStream input) {
		this.text = input.readString(0, false);
	}
}
