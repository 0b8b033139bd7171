package pelmelix.bg.module.wificonnect;

import android.content.Context;

import com.bridera.wifi.common.storage.AbsSPDao;
import com.bridera.wifi.common.storage.DaoFactory;

/**
 * Preference store "SPWiFiCacheDao": the cloud's context (contextForAbort) per bssid. The whole
 * store is cleared once its oldest entry is a day old.
 */
public class SPWiFiCacheDao extends AbsSPDao {
	private static final String NAME = "SPWiFiCacheDao";
	private static final String CREATE_TIME = "CREATE_TIME";
	static final long EXPIRE_MILLIS = 24 * 60 * 60 * 1000L;

	private final Context context;

	public SPWiFiCacheDao(Context context) {
		super(context, NAME);
		this.context = context;
	}

	private static SPWiFiCacheDao getInstance() {
		return DaoFactory.getDao(pelmelix.common.SdkCore.getContext(), SPWiFiCacheDao.class);
	}

	public static void putWiFiContextForAbort(String bssid, String contextForAbort) {
		SPWiFiCacheDao dao = getInstance();
		if (dao.getLong(CREATE_TIME, 0L) == 0L) {
			dao.putLong(CREATE_TIME, System.currentTimeMillis());
		}
		dao.putString(bssid, contextForAbort);
	}

	public static void clearCacheIfNeeded() {
		SPWiFiCacheDao dao = getInstance();
		long created = dao.getLong(CREATE_TIME, 0L);
		if (created != 0L && System.currentTimeMillis() - created >= EXPIRE_MILLIS) {
			dao.context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().apply();
		}
	}
}
