package pelmelix.bg.module.wificonnect;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.bridera.wifi.common.report.ReportCallbacks;

import java.util.List;

/**
 * The Wi-Fi around the device, uploaded as one report: the source type and how many networks were
 * seen. A null list means the device's latest scan results.
 */
public class AroundWiFiBean {
	private List<ScanResult> results;
	private final int type;

	public AroundWiFiBean(List<ScanResult> results, int type) {
		this.results = results;
		this.type = type;
	}

	public void upload() {
		if (results == null) {
			WifiManager wifiManager = (WifiManager) pelmelix.common.SdkCore.getContext().getSystemService(Context.WIFI_SERVICE);
			results = wifiManager.getScanResults();
		}
		int count = results == null ? 0 : results.size();
		ReportCallbacks.report(399451, type + "," + count, false);
	}
}
