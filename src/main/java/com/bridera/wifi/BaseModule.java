package com.bridera.wifi;

import android.content.Context;

/**
 * A module of the background engine: created by onCreate, which binds the module's working part.
 */
public abstract class BaseModule {
	private AbsWifiModule impl;

	public abstract void onCreate(Context context);

	protected void bindImpl(AbsWifiModule impl) {
		this.impl = impl;
	}
}
