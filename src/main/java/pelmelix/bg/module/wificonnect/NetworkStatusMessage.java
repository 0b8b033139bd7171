package pelmelix.bg.module.wificonnect;

import com.bridera.wifi.WifiLog;

/**
 * What the check after a connect found of a Wi-Fi: status 1 behind a portal (with its URL),
 * 3 no network, 4 available. send() records it in the module's cache entry of that Wi-Fi.
 */
public class NetworkStatusMessage {
	private final WifiCacheItem item;
	private final int status;
	private final String portalUrl;

	public NetworkStatusMessage(WifiCacheItem item, int status, String portalUrl) {
		this.item = item;
		this.status = status;
		this.portalUrl = portalUrl;
	}

	public void send() {
		WifiLog.debug("NetworkStatusMessage", "status " + status + " for " + item.ssid);
		WifiCacheItem cached = WifiCacheManager.getInstance().peek(item.bssid);
		if (cached != null) {
			cached.networkStatus = status;
			if (status == 1) {
				cached.portalUrl = portalUrl;
			}
		}
	}
}
