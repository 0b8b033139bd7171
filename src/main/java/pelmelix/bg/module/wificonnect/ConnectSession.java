package pelmelix.bg.module.wificonnect;

/**
 * One connect attempt of a WifiCacheItem, with the kind of connect it is (reports count the
 * around-connects apart).
 */
public class ConnectSession {

	public static final class SessionType {
		public static final int TYPE_NONE = 0;
		public static final int TYPE_AROUND = 1;
	}

	public static final ConnectSession EMPTY_SESSION = new ConnectSession(SessionType.TYPE_NONE, null);

	private final int connectType;
	private final WifiCacheItem item;

	public ConnectSession(int type, WifiCacheItem item) {
		this.connectType = type;
		this.item = item;
	}

	public int getConnectType() {
		return connectType;
	}
}
