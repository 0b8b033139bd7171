/*
 * Parcelable description of a Wi-Fi network for passing between components, identified by ssid and
 * whether it is secured. writeToParcel and the Parcel constructor must use the same order: ssid,
 * secured, allowProduct, connectType, level. createTime is not written, so an unparcelled entry
 * has createTime 0. getDisplayName may replace the ssid with a name from PortalChecker for secured
 * networks.
 */
package pelmelix.bg.module.wificonnect;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridera.wifi.PortalChecker;

/**
 * Wifi条目.
 */
public class WifiEntry implements Parcelable {

	public final static Parcelable.Creator<WifiEntry> CREATOR = new Parcelable.Creator<WifiEntry>() {
		@Override
		public WifiEntry createFromParcel(Parcel source) {
			return new WifiEntry(source);
		}

		@Override
		public WifiEntry[] newArray(int size) {
			return new WifiEntry[size];
		}
	};

	protected String ssid;
	protected boolean secured = false;

	public int connectType = 0;
	public int level = 0;
	public int allowProduct = 0;
	public long createTime;

	public WifiEntry(Parcel in) {
		ssid = in.readString();
		// Stored as 1 for secured and 0 otherwise.
		secured = in.readInt() == 1 ? true : false;
		allowProduct = in.readInt();
		connectType = in.readInt();
		level = in.readInt();
	}

	/**
	 * allowProduct stays 0, and createTime records when the entry was built.
	 */
	public WifiEntry(String ssid, boolean secured, int connectType, int level) {
		this.ssid = ssid;
		this.secured = secured;
		this.connectType = connectType;
		this.level = level;

		createTime = System.currentTimeMillis();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ssid);
		dest.writeInt(secured ? 1 : 0);
		dest.writeInt(allowProduct);
		dest.writeInt(connectType);
		dest.writeInt(level);
	}

	public String getDisplayName(boolean network) {
		// The lookup runs only for secured networks and only when network is true; otherwise the
		// ssid is returned unchanged.
		if (!secured || !network)
			return ssid;
		try {
			// A null or empty name, or any exception, falls back to the ssid.
			String name = PortalChecker.queryName(ssid);
			if (name != null && name.length() > 0)
				return name;
		} catch (Exception e) {
		}
		return ssid;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (!(o instanceof WifiEntry))
			return false;

		WifiEntry other = (WifiEntry) o;
		// Equality uses only ssid and secured, matching hashCode, so entries that differ only in
		// level or connectType are equal.
		if (other.secured == secured && other.ssid.compareTo(ssid) == 0) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Example: an ssid hash of 100 with secured true gives 100 * 31 + 1 = 3101.
		return ssid.hashCode() * 31 + (secured ? 1 : 0);
	}

}
