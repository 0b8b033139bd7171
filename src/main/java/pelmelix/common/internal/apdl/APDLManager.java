package pelmelix.common.internal.apdl;

import com.bridera.wifi.WifiLog;

/**
 * Receives the SDK's internal events; they are logged.
 */
public class APDLManager {

    public static void notifyEvent(int event) {
        WifiLog.debug("APDLManager", "event:" + event);
    }
}
