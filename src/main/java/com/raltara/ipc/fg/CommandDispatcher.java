/*
 * Applies commands received over the binder to the process-wide WifiListHolder. Command 1 unpacks
 * the list stored under "wifi_info_list" and stores it, command 2 clears the holder, and any other
 * number is ignored. The output bundle is never written, and the context is only kept.
 */
package com.raltara.ipc.fg;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.bridera.wifi.ICallback;
import com.bridera.wifi.WifiListHolder;

import java.util.ArrayList;

import pelmelix.bg.module.wificonnect.NearbyWifi;

public class CommandDispatcher {
	private static final String TAG = CommandDispatcher.class.getSimpleName();

	private Context context;

	public CommandDispatcher(Context context) {
		this.context = context;
	}

	public void dispatchCommand(int cmd, Bundle inputParams, Bundle outputParams, IBinder listenerObject) throws RemoteException {
		if (listenerObject != null) {
			ICallback.CallbackStub.asInterface(listenerObject);
		}

		switch (cmd) {
		case 1:
			// A null input bundle leaves the holder unchanged.
			if (inputParams != null) {
				// Without this loader the bundle cannot unmarshal the NearbyWifi parcelables it carries.
				inputParams.setClassLoader(CommandDispatcher.class.getClassLoader());
				ArrayList<NearbyWifi> wifiList = inputParams.getParcelableArrayList("wifi_info_list");
				// If the key is absent, getParcelableArrayList returns null, and that null is what
				// gets stored.
				WifiListHolder.setWifiList(wifiList);
			}
			break;

		case 2:
			WifiListHolder.clearAll();
			break;

		default:
			break;
		}
	}
}
