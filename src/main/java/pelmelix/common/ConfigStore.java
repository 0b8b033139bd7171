package pelmelix.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings: the defaults until SdkCore.start stores what the app's hook returns.
 * Keys: tcp_server_address ("host[:port]"; without a port the sender uses its own), lc, channel,
 * softversion and portal_url (the captive-portal probe).
 */
public class ConfigStore {
    private static Map<String, String> config = defaults();

    static HashMap<String, String> defaults() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("tcp_server_address", "sdk.example");
        map.put("portal_url", "http://connect.example/generate_204");
        return map;
    }

    static void set(Map<String, String> values) {
        config = values;
    }

    public static String get(String key) {
        return config.get(key);
    }
}
