/*
 * Turns forwarded broadcast intents into launches of WifiSDKUIActivity in a new task. One action
 * opens the activity with a fresh intent, and the other retargets the received intent so its
 * extras reach the activity. Other actions, or a null action, are ignored.
 */
package com.raltara.ipc.fg;

import android.content.Context;
import android.content.Intent;

import com.raltara.ui.WifiSDKUIActivity;

public class IntentDispatcher {
	private Context context;
	
	public IntentDispatcher(Context context) {
		this.context = context;
	}
	
	public void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}

		if (action.equals("com.raltara.ipc.fg.START_WIFI_UI")) {
			context.startActivity(new Intent(context, WifiSDKUIActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		else if ("com.raltara.ipc.fg.START_WIFI_UI_OUTER".equals(action)) {
			intent.setClass(context, WifiSDKUIActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
