/*
 * Holds what is known about one access point: scan fields copied from a WifiData, server-supplied
 * extraInfo, connection details and the ConnectSession of the current attempt. WifiCacheManager
 * keys these items by bssid and expires them by timeStamp, so updateTimeStamp should be called
 * whenever an item is refreshed. clone copies fields shallowly except extraInfo, which gets its
 * own copy, so a cloned item still shares detailInfo and the session object.
 */
package pelmelix.bg.module.wificonnect;

import com.bridera.wifi.WifiDetailInfo;
import com.bridera.wifi.ServerWifiItem;
import com.bridera.wifi.WifiLog;

/**
 * Wifi记录
 * 
 */
public class WifiCacheItem implements Cloneable {
	public String ssid = "";
	public String bssid = "";
	public long timeStamp = -1;

	public int level = 1;
	public int allowProduct = -1;

	private long lastUpdate = 0;
	private long intervalMillis = -1;

	public ServerWifiItem extraInfo = null;
	WifiDetailInfo detailInfo = null;

	public String password = "";
	public int retryCount = 0;
	/**
	 * EMPTY_SESSION stands for no attempt; the create and reset methods also use it as the lock
	 * when swapping sessions.
	 */
	private ConnectSession connectSession = ConnectSession.EMPTY_SESSION;

	public int encryptType = -1;
	public int channel = -1;
	public boolean hidden = false;

	public boolean accurate = false;

	public String portalUrl = "";
	/** The last NetworkStatusMessage status (1 portal, 3 no network, 4 available), 0 before. */
	public int networkStatus = 0;

	/**
	 * password, extraInfo and accurate are not taken from the scan and keep their defaults.
	 */
	public WifiCacheItem(WifiData wifi) {
		ssid = wifi.ssid;
		bssid = wifi.bssid;
		encryptType = wifi.encryptType;
		level = wifi.level;
		channel = wifi.channel;
		allowProduct = wifi.allowProduct;
	}

	@Override
	public Object clone() {
		WifiCacheItem o = null;
		try {
			// super.clone copies every field by reference, so strings and the session are shared
			// with the original.
			o = (WifiCacheItem) super.clone();

			if (extraInfo != null) {
				o.extraInfo = (ServerWifiItem) extraInfo.clone();
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return o;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null) {
			// Any non-null argument is cast, so an object of another type throws
			// ClassCastException. Equality needs matching bssid, ssid and encryptType; all other
			// fields are ignored.
			WifiCacheItem item = (WifiCacheItem) o;
			if (bssid.equals(item.bssid) && ssid.equals(item.ssid) && encryptType == item.encryptType)
				return true;
		}
		return false;
	}

	public void createConnectSession(int sessionType) {
		synchronized (ConnectSession.EMPTY_SESSION) {
			WifiLog.debug("WifiCacheItem", "createConnectSession.....");
			// The new session receives this item, so the session and the item refer to each other.
			connectSession = new ConnectSession(sessionType, this);
		}
	}

	public ConnectSession getConnectSession() {
		return connectSession;
	}

	public void resetConnectSession() {

		synchronized (ConnectSession.EMPTY_SESSION) {
			WifiLog.debug("WifiCacheItem", "resetConnectSession.....");
			connectSession = ConnectSession.EMPTY_SESSION;
		}
	}

	/**
	 * Sets timeStamp. Non-positive times are ignored. The interval is set from the second call on;
	 * calls at 1000 and 4000 give 3000.
	 */
	public void updateTimeStamp(long timeInMillis) {
		if (timeInMillis <= 0) {
			return;
		}

		if (lastUpdate > 0) {
			intervalMillis = timeInMillis - lastUpdate;
		}

		lastUpdate = timeInMillis;
		timeStamp = timeInMillis;
	}

	public long getIntervalMillis() {
		return intervalMillis;
	}

	@Override
	public String toString() {
		return "timeStamp:[" + timeStamp + "]" +
				"ssid:[" + ssid + "]" +
				"bssid:[" + bssid + "]" +
				"level:[" + level + "]" +
				"allowProduct:[" + allowProduct + "]";
	}
}
