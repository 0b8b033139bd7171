/*
 * Keeps a process-wide cache of WifiCacheItem objects keyed by bssid, plus the latest scan list.
 * put rejects items without a bssid and, once the cache grows past 150 entries, evicts the entry
 * with the smallest timeStamp. getByBssid drops entries older than one hour on lookup, while peek
 * and getBySsid return entries regardless of age. setScanResults replaces the scan list under its
 * own lock, and createItemFromScanResult builds new items from that list.
 */
package pelmelix.bg.module.wificonnect;

import com.bridera.wifi.PasswordUtil;
import com.bridera.wifi.WifiLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wifi信息缓存管理器
 * 
 */
public class WifiCacheManager {

	private final int maxSize = 150; //最大记录
	private final long expireMillis = 1000 * 60 * 60; //最大过期时间1小时
	private static WifiCacheManager instance = null;

	private Map<String, WifiCacheItem> cache;
	private List<WifiData> scanResults;

	private WifiCacheManager() {
		cache = new ConcurrentHashMap<String, WifiCacheItem>();
		scanResults = new ArrayList<WifiData>();
	}

	/**
	 * The whole check runs under the class lock, so only one instance is ever created.
	 */
	public static WifiCacheManager getInstance() {
		synchronized (WifiCacheManager.class) {
			if (instance == null) {
				synchronized (WifiCacheManager.class) {
					instance = new WifiCacheManager();
				}
			}

			return instance;
		}
	}

	public WifiCacheItem put(WifiCacheItem item) {
		if (PasswordUtil.isEmpty(item.bssid)) {
			return null;
		}

		// Eviction runs only when more than 150 entries exist and removes one entry per put, so
		// the cache can hold 151 items.
		if(cache.size() > maxSize) {
			evictOldest();
		}

		// Returns the item previously stored for that bssid, or null; a put for an existing bssid
		// replaces that item.
		return cache.put(item.bssid, item);
	}

	private void evictOldest() {
		long timestamp = System.currentTimeMillis();
		WifiCacheItem oldestItem = null;

		for (Map.Entry<String, WifiCacheItem> entry : cache.entrySet()) {
			WifiCacheItem item = entry.getValue();
			// Only timestamps earlier than now qualify. An item never stamped keeps -1 and is
			// picked first; if every stamp lies in the future, nothing is evicted.
			if (item.timeStamp < timestamp) {
				timestamp = item.timeStamp;
				oldestItem = item;	
			}
		}

		if (oldestItem != null) {
			WifiLog.info("WifiConnectManager-WifiCacheMgr", "item remove because number constraint:" + cache.size() + "  " + oldestItem.bssid);
			cache.remove(oldestItem.bssid);
		}
	}

	public int size() {
		return cache.size();
	}

	public WifiCacheItem getByBssid(String bssid) {
		WifiCacheItem item = cache.get(bssid);
		if (item != null) {
			// Example: an item stamped at 0 and read at 3,600,000 ms is exactly one hour old and
			// is removed.
			if (!isValid(item)) {
				WifiLog.info("WifiConnectManager-WifiCacheMgr", "item remove because time constraint:" + item.timeStamp + "  " + item.bssid);
				cache.remove(bssid);
				item = null;
			}
		}
		return item;
	}

	public WifiCacheItem getBySsid(String ssid) {
		Iterator<WifiCacheItem> iterator = cache.values().iterator();
		while (iterator.hasNext()) {
			WifiCacheItem item = iterator.next();
			// Returns the first match in map order, which is unspecified, and ignores expiry.
			if (item.ssid != null && item.ssid.equals(ssid)) {
				return item;
			}
		}

		return null;
	}

	public WifiCacheItem peek(String bssid) {
		return cache.get(bssid);
	}

	public WifiCacheItem remove(String bssid) {
		
		return cache.remove(bssid);
	}

	private boolean isValid(WifiCacheItem item) {
		return (item != null && (System.currentTimeMillis() - item.timeStamp) < expireMillis);
	}

	public void setScanResults(List<WifiData> scanDatas) {
		synchronized (scanResults) {
			scanResults.clear();
			// The entries are copied into the held list, so later changes to the caller's list do
			// not affect it.
			scanResults.addAll(scanDatas);
		}
	}

	public WifiCacheItem createItemFromScanResult(String ssid) {
		if (ssid != null) {
			synchronized (scanResults) {
				Iterator<WifiData> iterator = scanResults.iterator();
				while (iterator.hasNext()) {
					WifiData wifiData = iterator.next();
					if (ssid.equals(wifiData.ssid)) {
						// A fresh item is built on each call and is not added to the cache.
						return new WifiCacheItem(wifiData);
					}
				}
			}
		}

		return null;
	}
}
