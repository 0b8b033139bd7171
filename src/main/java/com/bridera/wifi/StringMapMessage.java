/*
 * Serializes a version number and a map from integer keys to string lists at indices 0 and 1; both
 * are always written and both are read as required.
 */
package com.bridera.wifi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class StringMapMessage extends BaseMessage {

	public int version = 0;

	public Map<Integer, ArrayList<String>> entries = null;

	/**
	 * One-entry map, with 0 mapped to a list holding an empty string, passed to read for index 1;
	 * the cast of read's result is unchecked.
	 */
	static Map<Integer, ArrayList<String>> defaultEntries = new HashMap<Integer, ArrayList<String>>();
	static {
		ArrayList<String> tempValue = new ArrayList<String>();
		tempValue.add("");
		defaultEntries.put(0, tempValue);
	}

	@Override
	public BaseMessage newInstance() {
		return new StringMapMessage();
	}

	@Override
	public void writeTo(JceOutputStream output) {
		output.write(version, 0);
		output.write(entries, 1);
	}

	@Override
	public void readFrom(JceInputStream input) {
		this.version = input.read(version, 0, true);
		this.entries = (Map<Integer, ArrayList<String>>) input.read((Object) defaultEntries, 1, true);
	}
}
