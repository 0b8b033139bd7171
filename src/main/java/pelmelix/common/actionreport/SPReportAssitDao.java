package pelmelix.common.actionreport;

import android.content.Context;

import com.bridera.wifi.common.storage.AbsSPDao;
import com.bridera.wifi.common.storage.DaoFactory;

import pelmelix.common.SdkCore;

/**
 * Preference store "SPReportAssitDao": whether the main page has been entered before.
 */
public class SPReportAssitDao extends AbsSPDao {
    private static final String FIRST_ENTER_MAIN_PAGE = "FIRST_ENTER_MAIN_PAGE";

    public SPReportAssitDao(Context context) {
        super(context, "SPReportAssitDao");
    }

    private static SPReportAssitDao getInstance() {
        return DaoFactory.getDao(SdkCore.getContext(), SPReportAssitDao.class);
    }

    /** True until setNotFirstEnterMainPage has been called. */
    public static boolean isFirstEnterMainPage() {
        return getInstance().getBoolean(FIRST_ENTER_MAIN_PAGE, true);
    }

    public static void setNotFirstEnterMainPage() {
        getInstance().putBoolean(FIRST_ENTER_MAIN_PAGE, false);
    }
}
