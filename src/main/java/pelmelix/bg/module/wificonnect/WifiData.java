package pelmelix.bg.module.wificonnect;

/**
 * One Wi-Fi as the connect module sees it: the scan fields, whether the device has it saved, and
 * what the cloud said of it (score -1 when nothing). encryptType: 0 open, 1 WEP, 2 PSK, 3 EAP,
 * -1 unknown.
 */
public class WifiData {
	public String ssid = "";
	public String bssid = "";
	public int encryptType = -1;
	public int level = 0;
	public int channel = -1;
	public int allowProduct = -1;

	public boolean configured = false;
	public int score = -1;
	public boolean accurate = false;

	public WifiData() {
	}

	public WifiData(String ssid, String bssid, int encryptType, int level) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.encryptType = encryptType;
		this.level = level;
	}

	@Override
	public String toString() {
		return "ssid:[" + ssid + "]bssid:[" + bssid + "]encryptType:[" + encryptType + "]level:[" + level
				+ "]configured:[" + configured + "]score:[" + score + "]";
	}
}
