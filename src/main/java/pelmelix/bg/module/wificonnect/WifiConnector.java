package pelmelix.bg.module.wificonnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.bridera.wifi.PasswordUtil;
import com.bridera.wifi.WifiLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects the device to one Wi-Fi: adds (or finds the saved) WifiConfiguration, enables it and
 * waits for the device's broadcasts. An item's keys are tried in turn: a saved network as saved,
 * an open one without a key, the typed password, else at most retryCount of the cloud's
 * passwords. One connect at a time, run on the main looper; a new connect or cancel ends the one
 * under way with -10113.
 */
public class WifiConnector {

	public interface ConnectCallback {
		void onResult(int resultCode, WifiInfo info);
	}

	static final int CONNECTED = -10105;
	static final int NO_PASSWORD = -10106;
	static final int NOT_ADDED = -10107;
	static final int NOT_ENABLED = -10108;
	static final int WRONG_PASSWORD = -10109;
	static final int TIMEOUT = -10110;
	static final int CANCELLED = -10113;
	static final int CONNECTED_ELSEWHERE = -10116;

	static final long ATTEMPT_TIMEOUT_MS = 20000;

	private static WifiConnector instance;

	private final Context context;
	private final WifiManager wifiManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final NetworkStatTracker tracker = new NetworkStatTracker();

	/** The connect under way, or null; used on the main looper only. */
	private Attempt current;

	private class Attempt {
		final WifiCacheItem item;
		final ConnectCallback callback;
		final List<String> keys = new ArrayList<String>();
		int next = 0;
		int netId = -1;
		boolean added = false;

		Attempt(WifiCacheItem item, ConnectCallback callback) {
			this.item = item;
			this.callback = callback;
		}
	}

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			finish(TIMEOUT);
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (current == null || isInitialStickyBroadcast()) {
				return;
			}
			if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
					WifiLog.info("WifiConnector", "wrong key for " + current.item.ssid);
					removeAdded(current);
					if (current.next < current.keys.size()) {
						tryNext();
					} else {
						finish(WRONG_PASSWORD);
					}
				}
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfo != null && networkInfo.isConnected()) {
					WifiInfo info = wifiManager.getConnectionInfo();
					boolean ours = info != null && (info.getNetworkId() == current.netId
							|| ("\"" + current.item.ssid + "\"").equals(info.getSSID()));
					finish(ours ? CONNECTED : CONNECTED_ELSEWHERE);
				}
			}
		}
	};

	private WifiConnector(Context context) {
		this.context = context.getApplicationContext();
		wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
	}

	public static synchronized WifiConnector getInstance(Context context) {
		if (instance == null) {
			instance = new WifiConnector(context);
		}
		return instance;
	}

	/**
	 * The saved network with this ssid and type (0 open, 1 WEP, 2 PSK, 3 EAP), or null.
	 */
	public WifiConfiguration findConfiguration(String ssid, int encryptType) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs == null) {
			return null;
		}
		String quoted = "\"" + ssid + "\"";
		for (WifiConfiguration config : configs) {
			if (quoted.equals(config.SSID) && typeOf(config) == encryptType) {
				return config;
			}
		}
		return null;
	}

	public void connect(final WifiCacheItem item, final ConnectCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (current != null) {
					finish(CANCELLED);
				}
				Attempt attempt = new Attempt(item, callback);
				if (item.hidden) {
					attempt.keys.add(null);
				} else if (item.encryptType == 0) {
					attempt.keys.add("");
				} else if (PasswordUtil.isNotEmpty(item.password)) {
					attempt.keys.add(item.password);
				} else if (item.extraInfo != null && item.extraInfo.passwords != null) {
					for (int i = 0; i < item.extraInfo.passwords.size() && i < item.retryCount; i++) {
						attempt.keys.add(item.extraInfo.passwords.get(i).password);
					}
				}
				current = attempt;
				item.createConnectSession(ConnectSession.SessionType.TYPE_AROUND);
				ConnectReporter.onConnectStart(item);
				if (attempt.keys.isEmpty()) {
					finish(NO_PASSWORD);
					return;
				}
				IntentFilter filter = new IntentFilter();
				filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
				filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				context.registerReceiver(receiver, filter, null, handler);
				tryNext();
			}
		});
	}

	/**
	 * Ends the connect under way with -10113.
	 */
	public void cancel() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				finish(CANCELLED);
			}
		});
	}

	/** Adds (or finds) the configuration for the next key and enables it. */
	private void tryNext() {
		Attempt attempt = current;
		handler.removeCallbacks(timeout);
		String key = attempt.keys.get(attempt.next++);
		WifiLog.info("WifiConnector", "try " + attempt.item.ssid + " key " + attempt.next + "/" + attempt.keys.size());
		if (key == null) {
			WifiConfiguration saved = findConfiguration(attempt.item.ssid, attempt.item.encryptType);
			attempt.netId = saved == null ? -1 : saved.networkId;
			attempt.added = false;
		} else {
			attempt.netId = wifiManager.addNetwork(build(attempt.item.ssid, attempt.item.encryptType, key));
			attempt.added = attempt.netId != -1;
		}
		if (attempt.netId == -1) {
			finish(NOT_ADDED);
		} else if (!wifiManager.enableNetwork(attempt.netId, true)) {
			removeAdded(attempt);
			finish(NOT_ENABLED);
		} else {
			handler.postDelayed(timeout, ATTEMPT_TIMEOUT_MS);
		}
	}

	private void removeAdded(Attempt attempt) {
		if (attempt.added) {
			wifiManager.removeNetwork(attempt.netId);
			attempt.added = false;
		}
	}

	/** Reports the result of the connect under way, if any, and hands it to its callback. */
	private void finish(int code) {
		Attempt attempt = current;
		if (attempt == null) {
			return;
		}
		current = null;
		handler.removeCallbacks(timeout);
		if (!attempt.keys.isEmpty()) {
			context.unregisterReceiver(receiver);
		}
		if (code != CONNECTED) {
			removeAdded(attempt);
		}
		WifiLog.info("WifiConnector", "connect " + attempt.item.ssid + " result " + code);
		ConnectReporter.onConnectResult(attempt.item, code);
		if (code == CONNECTED) {
			tracker.startTask(attempt.item);
		}
		attempt.item.resetConnectSession();
		attempt.callback.onResult(code, wifiManager.getConnectionInfo());
	}

	private static WifiConfiguration build(String ssid, int encryptType, String key) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (encryptType == 0) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (encryptType == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.wepKeys[0] = "\"" + key + "\"";
			config.wepTxKeyIndex = 0;
		} else if (encryptType == 3) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			config.enterpriseConfig.setPassword(key);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + key + "\"";
		}
		return config;
	}

	private static int typeOf(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return 2;
		}
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return 3;
		}
		if (config.wepKeys[0] != null) {
			return 1;
		}
		return 0;
	}
}
