/*
 * Forwards commands to the foreground side through ForegroundConnection, using the same numbers
 * that CommandDispatcher handles. Command 1 carries a nearby Wi-Fi list under "wifi_info_list",
 * and command 2 carries no data. A RemoteException is printed and not rethrown, so callers never
 * learn that delivery failed.
 */
package com.raltara.ipc.fg;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import pelmelix.bg.module.wificonnect.NearbyWifi;
import pelmelix.common.SdkCore;

import com.raltara.ipc.bg.ForegroundConnection;

public class BackgroundCommands {
	public static void sendWifiInfoList(List<NearbyWifi> wifiList) {
		Bundle params = new Bundle();
		// Callers must pass an ArrayList, because this cast fails at run time for any other List
		// implementation.
		params.putParcelableArrayList("wifi_info_list", (ArrayList<? extends Parcelable>) wifiList);

		try {
			ForegroundConnection.getInstance(SdkCore.getContext()).forwardCommand(
					1, params, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void sendClearRequest() {
		try {
			ForegroundConnection.getInstance(SdkCore.getContext()).forwardCommand(
					2, null, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
