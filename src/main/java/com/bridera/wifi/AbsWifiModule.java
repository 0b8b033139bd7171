package com.bridera.wifi;

import android.content.Context;

/**
 * The working part of a module, bound to its BaseModule.
 */
public abstract class AbsWifiModule {

	public abstract void onCreate(Context context);

	public abstract int getModuleId();
}
