package pelmelix.bg.module.wificonnect;

import java.util.List;

/**
 * The connect module's listener: the checked list (with the cloud's scores) and each connect
 * result. Both are called on the main looper.
 */
public interface ReportCallback {
	void onResultList(int retCode, List<WifiData> wifiList);

	void onResult(int retCode, WifiData wifi);
}
