/*
 * Records connection analytics events for one connect attempt at a time, using static state shared
 * by every caller. onConnectStart remembers the item and marks reports pending. For TYPE_AROUND
 * sessions it also sends a breakdown by password source and encryption and starts a timer.
 * onConnectResult accepts only a result whose bssid and ssid match the remembered item; it reports
 * success or failure and elapsed time, clears the item and timer, then notifies the registered
 * Callback. pending stays true until flushReport runs, so hasPending tells callers whether an
 * upload is due.
 */
package pelmelix.bg.module.wificonnect;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bridera.wifi.WifiLog;

public class ConnectReporter {
	private final static String TAG = ConnectReporter.class.getSimpleName();
	/**
	 * Item of the attempt in progress; while it is null, onConnectResult ignores every result.
	 */
	private static WifiCacheItem currentItem;
	/**
	 * Millis when a TYPE_AROUND attempt started; -1 means no timing, so no cost event is sent.
	 */
	private static long connectStartTime = -1;
	/**
	 * Only one callback is held; registering again replaces the previous one.
	 */
	private static Callback callback;
	/** Set when a connect starts, cleared when its reports are flushed. */
	private static boolean pending = false;

	/**
	 * Told when a connect's result has been reported, so that the reports can be flushed.
	 */
	public interface Callback {
		void onReport();
	}

	public static void registerCallback(Callback cb) {
		callback = cb;
	}

	/** The SDK's connection report switch. */
	public static boolean isReportEnabled(Context context) {
		// The context argument is not used; the answer comes from SdkCore alone.
		return pelmelix.common.SdkCore.isReportEnabled();
	}

	public static boolean hasPending(Context context) {
		return pending;
	}

	/** Uploads the stored reports now. */
	public static void flushReport(Context context) {
		pending = false;
		com.bridera.wifi.common.report.ReportManager.triggerReport(true);
	}

	/**
	 * The last known location as {latitude, longitude}, or zeros when none is known.
	 */
	public static double[] getLocation(Context context) {
		// Zeros are returned when no enabled provider has a cached fix, or when the location
		// permission check throws.
		double[] location = new double[] { 0, 0 };
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Providers are tried in the order getProviders returns them, and the first with a
			// non-null last fix wins; no fresh location is requested.
			for (String provider : manager.getProviders(true)) {
				Location last = manager.getLastKnownLocation(provider);
				if (last != null) {
					location[0] = last.getLatitude();
					location[1] = last.getLongitude();
					break;
				}
			}
		} catch (SecurityException e) {
			WifiLog.warn(TAG, "no location permission");
		}
		return location;
	}

	public static void onConnectStart(WifiCacheItem item) {
		if (item == null) {
			return;
		}

		// A new start overwrites any earlier open attempt, so a late result for the earlier item
		// no longer matches and is dropped.
		currentItem = item;
		pending = true;

		// Every non-null item counts toward the overall connect event, whatever its session type.
		com.bridera.wifi.common.report.ReportCallbacks.report(399430, false);
		WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_All");

		boolean isAround = (item.getConnectSession().getConnectType() == ConnectSession.SessionType.TYPE_AROUND);

		if (isAround) {
			com.bridera.wifi.common.report.ReportCallbacks.report(399439, false);
			WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_All_Inner");

			// With extraInfo present, only encryptType values other than 0 and -1 are reported; an
			// open network with extraInfo sends nothing here.
			if (item.extraInfo != null) {// 有密码
				if (item.encryptType != 0
						&& item.encryptType != -1) {
					WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_Encrypted_Free_WiFi");
					com.bridera.wifi.common.report.ReportCallbacks.report(399422, false);

					if (!item.accurate) {
						com.bridera.wifi.common.report.ReportCallbacks.report(399443, false);
						WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_Free_Accurate_WiFi");
					}
				}
			} else {
				// Without extraInfo, 0 counts as open, -1 is skipped and any other value counts as
				// encrypted.
				if (item.encryptType == 0) {
					WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_Open_WiFi");
					com.bridera.wifi.common.report.ReportCallbacks.report(399407, false);
				} else if (item.encryptType != -1) {
					WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_Encrypted_WiFi");
					com.bridera.wifi.common.report.ReportCallbacks.report(399411, false);
				}
			}

			// Timing starts only for TYPE_AROUND sessions, so cost events are never sent for other
			// session types.
			connectStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Must follow onConnectStart for the same network. Results that arrive with no open attempt,
	 * or for a different bssid or ssid, return before anything is reported or reset.
	 */
	public static void onConnectResult(WifiCacheItem item, int retCode) {
		if (item == null) {
			return;
		}

		boolean isAround = (item.getConnectSession().getConnectType() == ConnectSession.SessionType.TYPE_AROUND);

		if (currentItem == null) {// 如果指向当前的item字段为空，
			return;
		}

		if (item == null || !item.bssid.equals(currentItem.bssid) || !currentItem.ssid.equals(item.ssid)) {// 与当前发起连接的item不一致，
			return;
		}

		if (retCode == WifiConnector.CONNECTED) { //连接成功
			com.bridera.wifi.common.report.ReportCallbacks.report(399431, false);
			WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_All_Success");

			if (isAround) {
				com.bridera.wifi.common.report.ReportCallbacks.report(399440, false);
				WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_All_Success_Inner");
				// Unlike onConnectStart, a success with extraInfo is reported whatever encryptType
				// is, and this branch takes precedence over the open check below.
				if (currentItem.extraInfo != null) { //有密码，则密码免费
					WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_Encrypted_Free_WiFi_Success");
					com.bridera.wifi.common.report.ReportCallbacks.report(399423, false);

					if (!item.accurate) {
						com.bridera.wifi.common.report.ReportCallbacks.report(399444, false);
						WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_Free_Accurate_WiFi_Success");
					}

					if (connectStartTime != -1) {
						// Example: a start at 1000 and a result at 3500 give a cost of 2500 ms,
						// sent as the string "2500".
						long interval = System.currentTimeMillis() - connectStartTime;
						WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_Encryped_Free_WiFi_Cost:" + interval);
						com.bridera.wifi.common.report.ReportCallbacks.report(399428, String.valueOf(interval), false);
					}

				} else if (currentItem.encryptType == 0) {
					WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_Open_WiFi_Success");
					com.bridera.wifi.common.report.ReportCallbacks.report(399409, false);

					if (connectStartTime != -1) {
						long interval = System.currentTimeMillis() - connectStartTime;
						WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_Open_WiFi_Cost:" + interval);
						com.bridera.wifi.common.report.ReportCallbacks.report(399427, String.valueOf(interval), false);
					}

				} else if (currentItem.encryptType != -1) {
					WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_Encrypted_WiFi_Success");
					com.bridera.wifi.common.report.ReportCallbacks.report(399412, false);
				}
			}

		} else {
			WifiLog.verbose(TAG, "retCode:" + retCode);
			if (isAround) {

				// type is 1 by default and 0 for encryptType 0; it becomes 2 whenever extraInfo is
				// present, overriding the open case. For example, an open network with extraInfo
				// and retCode 7 sends "2,7".
				int type = 1;
				if (currentItem.encryptType == 0) { //免密码
					type = 0;
				}
				if (currentItem.extraInfo != null) { //有密码，密码免费
					type = 2;
					if (retCode == WifiConnector.WRONG_PASSWORD) {
						WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_Encrypted_Free_WiFi_Pwd_Failed");
						com.bridera.wifi.common.report.ReportCallbacks.report(399433, false);
					}
					WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_Encrypted_Free_WiFi_All_Failed:" + String.valueOf(retCode));
					com.bridera.wifi.common.report.ReportCallbacks.report(399438, String.valueOf(retCode), false);
				}

				com.bridera.wifi.common.report.ReportCallbacks.report(399441, type + "," + String.valueOf(retCode), false);
				WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_All_Failed_Inner:" + type + "," + String.valueOf(retCode));
			}

			WifiLog.verbose(TAG, "EMID_KingWiFi_Connect_All_Failed:" + String.valueOf(retCode));
			com.bridera.wifi.common.report.ReportCallbacks.report(399437, String.valueOf(retCode), false);
		}

		// The reset happens for success and failure alike, so each start produces at most one
		// reported result.
		currentItem = null;
		connectStartTime = -1;

		// The callback fires after the events are queued; pending is not cleared here but in
		// flushReport.
		if (callback != null) {
			callback.onReport();
		}
	}
}
