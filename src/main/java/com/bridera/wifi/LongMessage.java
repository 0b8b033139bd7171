/*
 * Serializes one long at index 0 and omits it when it is zero; readFrom passes the current value
 * to read and marks the field optional.
 */
package com.bridera.wifi;

public final class LongMessage extends BaseMessage {
	public long value = 0L;

	@Override
	public void writeTo(JceOutputStream output) {
		if (value != 0)
			output.write(value, 0);
	}

	@Override
	public void readFrom(JceInputStream input) {
		this.value = input.read(value, 0, false);
	}

	@Override
	public BaseMessage newInstance() {
		return new LongMessage();
	}
}
