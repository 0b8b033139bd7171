package pelmelix.bg.module.wificonnect;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.bridera.wifi.common.storage.AbsSPDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Preference store "SPWiFiListDao": the bssids of the Wi-Fi around at the last upload.
 */
public class SPWiFiListDao extends AbsSPDao {
	private static final String LAST_LIST = "LAST_LIST";

	public SPWiFiListDao(Context context) {
		super(context, "SPWiFiListDao");
	}

	/**
	 * True, and the stored list replaced, when the bssids around differ from the stored ones.
	 */
	public boolean checkAndUpdateList(List<ScanResult> results) {
		List<String> bssids = new ArrayList<String>();
		if (results != null) {
			for (ScanResult result : results) {
				bssids.add(result.BSSID);
			}
		}
		Collections.sort(bssids);
		String list = String.join(",", bssids);
		if (list.equals(getString(LAST_LIST, ""))) {
			return false;
		}
		putString(LAST_LIST, list);
		return true;
	}
}
