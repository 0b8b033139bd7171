package pelmelix.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's configuration hook: receives the SDK's default settings and returns the settings to
 * use.
 */
public interface ConfigHook {
    HashMap<String, String> configure(Map<String, String> params);
}
