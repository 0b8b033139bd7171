/*
 * Module front end that creates a WifiConnectImpl in onCreate and forwards connection requests to
 * it, so onCreate must run before any other method. connectWifi and checkWifiList check that Wi-Fi
 * is on first and return -10112 when it is off. Missing or empty input returns -2 without touching
 * the manager.
 */
package pelmelix.bg.module.wificonnect;

import android.content.Context;

import com.bridera.wifi.BaseModule;
import com.bridera.wifi.WifiLog;

import java.util.List;

/**
 * Wifi连接服务.
 * 
 */
public class WifiConnectService extends BaseModule {

	public interface AutoConnectCallback {
		public void onResult(WifiData wifi, int retCode, int nextConnectIndex);
	}

	private WifiConnectImpl manager;

	@Override
	public void onCreate(Context context) {
		manager = new WifiConnectImpl();
		manager.onCreate(context);
		bindImpl(manager);
	}

	public int registerListener(ReportCallback callback) {
		WifiLog.error("WifiConnectManager", "init-listener:[" + callback + "]");
		if (callback != null) {
			// Returns the manager's own result; a null callback gives -2.
			return manager.setListener(callback);
		}
		return -2;
	}

	public int checkWifiList(List<WifiData> wifiDatas) {
		int code = -2;

		if (wifiDatas != null && wifiDatas.size() > 0) {
			if (manager.isWifiEnabled()) {
				code = manager.scheduleCheck(wifiDatas);
			} else {
				WifiLog.info("WifiConnectManager", "checkWifiInfoList,wifi is disabled,doing nothing");
				code = -10112;
			}
		}

		return code;
	}

	public int connectWifi(WifiData wifiData, String password) {
		int code = -2;
		if (wifiData != null) {
			if (!manager.isWifiEnabled()) {
				code = -10112;
				WifiLog.info("WifiConnectManager", "connectWifi,wifi is disabled,doing nothing");
			} else {
				WifiLog.info("WifiConnectManager", "connectWifi");
				code = manager.connectWifi(wifiData, password);
			}
		}

		return code;
	}
	
	/**
	 * No input or Wi-Fi check is done here; the manager receives the list, timeout and callback
	 * directly.
	 */
	public int startAutoConnect(List<WifiData> wifiDatas, long timeout, AutoConnectCallback callback) {
		return manager.autoConnectWifi(wifiDatas, timeout, callback);
	}

	public void cancelConnect() {
		// Cancelling is done by releasing the manager.
		manager.release();
	}
}
