/*
 * Plays a Wi-Fi device for Robolectric tests from static state that every WifiManager shares: the
 * access points loaded from a file, the saved networks keyed by ids counting up from 1, and the
 * single current connection. Connecting and disconnecting update that state and the
 * ConnectivityManager shadow's Wi-Fi info. They also post the matching broadcasts to the main
 * looper, with connect steps 100 ms apart, so the broadcasts arrive only as that looper runs.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone's Wi-Fi device (WifiManager and the Wi-Fi part of ConnectivityManager)
 * under Robolectric. It plays the access points of a text file, one a line, tab-separated:
 * ssid, bssid, security (OPEN, WEP, PSK, EAP), rssi, key ("-" for none), portal ("portal" when
 * the access point wants a sign-in, else "-"); lines starting with # are skipped. Like a device it
 * scans (SCAN_RESULTS_AVAILABLE_ACTION), switches Wi-Fi off and on (WIFI_STATE_CHANGED_ACTION),
 * connects an added network on enableNetwork: with the right key it goes through the supplicant
 * states to connected (SUPPLICANT_STATE_CHANGED_ACTION, NETWORK_STATE_CHANGED_ACTION, the
 * connectivity state becomes Wi-Fi), with a wrong key it answers an authentication error
 * (EXTRA_SUPPLICANT_ERROR = ERROR_AUTHENTICATING), and it disconnects. The state is the device's,
 * shared by every WifiManager of the process and kept from one test to the next: tests call
 * {@link #reset()} first. Use with @Config(shadows = ShadowWifiDevice.class) and load the access
 * points with {@link #load(String)}.
 */
@Implements(WifiManager.class)
public class ShadowWifiDevice extends ShadowWifiManager {

    /** One access point of the file. */
    public static class AccessPoint {
        public String ssid;
        public String bssid;
        public String security;
        public int rssi;
        public String key;
        public boolean portal;

        String capabilities() {
            switch (security) {
                case "WEP":
                    return "[WEP][ESS]";
                case "PSK":
                    return "[WPA2-PSK-CCMP][ESS]";
                case "EAP":
                    return "[WPA2-EAP-CCMP][ESS]";
                default:
                    return "[ESS]";
            }
        }
    }

    private static final long STEP_MS = 100;
    private static final List<AccessPoint> aps = new ArrayList<>();
    private static final Map<Integer, WifiConfiguration> configs = new LinkedHashMap<>();
    private static int nextNetworkId = 1;
    private static boolean enabled = true;
    private static AccessPoint current;
    private static int currentNetworkId = -1;

    /** Reads the access points of the file (see the format above) in place of the ones before. */
    public static void load(String file) throws IOException {
        aps.clear();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] columns = line.split("\t");
            AccessPoint ap = new AccessPoint();
            ap.ssid = columns[0];
            ap.bssid = columns[1];
            ap.security = columns[2];
            ap.rssi = Integer.parseInt(columns[3].trim());
            ap.key = "-".equals(columns[4]) ? null : columns[4];
            ap.portal = columns.length > 5 && "portal".equals(columns[5].trim());
            aps.add(ap);
        }
    }

    /** The access point the device is connected to, or null. */
    public static AccessPoint connectedAccessPoint() {
        return current;
    }

    /** Saves a network on the device, as if the user had saved it before. */
    public static int saveNetwork(WifiConfiguration config) {
        int id = nextNetworkId++;
        WifiConfiguration copy = new WifiConfiguration(config);
        copy.networkId = id;
        configs.put(id, copy);
        return id;
    }

    @Resetter
    public static void reset() {
        aps.clear();
        configs.clear();
        nextNetworkId = 1;
        enabled = true;
        current = null;
        currentNetworkId = -1;
    }

    @Implementation
    @Override
    protected boolean isWifiEnabled() {
        return enabled;
    }

    @Implementation
    @Override
    protected int getWifiState() {
        return enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
    }

    @Implementation
    @Override
    protected boolean setWifiEnabled(boolean on) {
        if (on == enabled) {
            return true;
        }
        if (!on && current != null) {
            dropConnection();
        }
        // The switch here is immediate, and only the final state is broadcast, with the opposite
        // state as the previous one; a real device passes through WIFI_STATE_ENABLING or
        // WIFI_STATE_DISABLING first.
        enabled = on;
        Intent intent = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_WIFI_STATE, getWifiState());
        intent.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
                on ? WifiManager.WIFI_STATE_DISABLED : WifiManager.WIFI_STATE_ENABLED);
        send(intent, 0);
        return true;
    }

    @Implementation
    @Override
    protected boolean startScan() {
        if (!enabled) {
            return false;
        }
        Intent intent = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intent.putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
        send(intent, STEP_MS);
        return true;
    }

    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        List<ScanResult> results = new ArrayList<>();
        if (enabled) {
            // Every result reports 2412 MHz whatever the access point, whereas a real scan gives
            // each access point its own channel frequency.
            for (AccessPoint ap : aps) {
                // Each scan brings new strings, as results from the system service do.
                results.add(ShadowScanResult.newInstance(new String(ap.ssid), new String(ap.bssid), ap.capabilities(), ap.rssi, 2412));
            }
        }
        return results;
    }

    @Implementation
    @Override
    protected WifiInfo getConnectionInfo() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        if (current != null) {
            shadow.setSSID(current.ssid);
            shadow.setBSSID(current.bssid);
            shadow.setRssi(current.rssi);
            shadow.setNetworkId(currentNetworkId);
            shadow.setSupplicantState(SupplicantState.COMPLETED);
        } else {
            shadow.setSupplicantState(SupplicantState.DISCONNECTED);
            shadow.setNetworkId(-1);
        }
        return info;
    }

    /** The framework's own bars: -100 dBm and below none, -55 dBm and above all. */
    @Implementation
    protected static int calculateSignalLevel(int rssi, int numLevels) {
        if (rssi <= -100) {
            return 0;
        }
        if (rssi >= -55) {
            return numLevels - 1;
        }
        return (int) ((float) (rssi + 100) * (numLevels - 1) / 45);
    }

    @Implementation
    @Override
    protected List<WifiConfiguration> getConfiguredNetworks() {
        List<WifiConfiguration> list = new ArrayList<>();
        for (WifiConfiguration config : configs.values()) {
            list.add(new WifiConfiguration(config));
        }
        return list;
    }

    @Implementation
    @Override
    protected int addNetwork(WifiConfiguration config) {
        if (config == null || config.SSID == null) {
            return -1;
        }
        return saveNetwork(config);
    }

    @Implementation
    @Override
    protected int updateNetwork(WifiConfiguration config) {
        if (config == null || !configs.containsKey(config.networkId)) {
            return -1;
        }
        configs.put(config.networkId, new WifiConfiguration(config));
        return config.networkId;
    }

    @Implementation
    @Override
    protected boolean removeNetwork(int netId) {
        if (netId == currentNetworkId) {
            disconnect();
        }
        return configs.remove(netId) != null;
    }

    @Implementation
    @Override
    protected boolean disableNetwork(int netId) {
        if (netId == currentNetworkId) {
            disconnect();
        }
        return configs.containsKey(netId);
    }

    @Implementation
    protected boolean disconnect() {
        if (current != null) {
            dropConnection();
        }
        return true;
    }

    /**
     * Connects to the access point of the saved network, the broadcasts following one another on
     * the main looper as the supplicant goes.
     */
    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        final WifiConfiguration config = configs.get(netId);
        if (config == null || !enabled) {
            return false;
        }
        if (!attemptConnect) {
            return true;
        }
        final AccessPoint ap = find(stripQuotes(config.SSID));
        if (ap == null) {
            // Out of range: the supplicant keeps looking and nothing is answered.
            return true;
        }
        if (current != null) {
            dropConnection();
        }
        supplicant(SupplicantState.ASSOCIATING, STEP_MS);
        if (!"OPEN".equals(ap.security)) {
            supplicant(SupplicantState.FOUR_WAY_HANDSHAKE, 2 * STEP_MS);
        }
        final int id = netId;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!keyMatches(ap, config)) {
                    Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                    intent.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED);
                    intent.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
                    send(intent, 0);
                    return;
                }
                current = ap;
                currentNetworkId = id;
                setConnectivity(true);
                supplicant(SupplicantState.COMPLETED, 0);
                networkState(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
            }
        }, 3 * STEP_MS);
        return true;
    }

    private static boolean keyMatches(AccessPoint ap, WifiConfiguration config) {
        switch (ap.security) {
            case "OPEN":
                return true;
            case "PSK":
                return ap.key != null && ap.key.equals(stripQuotes(config.preSharedKey));
            case "WEP":
                return ap.key != null && config.wepKeys != null && ap.key.equals(stripQuotes(config.wepKeys[0]));
            // EAP networks never match here, so they always end in the authentication error,
            // whereas a real device can authenticate them with enterprise credentials.
            default:
                return false;
        }
    }

    private static void dropConnection() {
        current = null;
        currentNetworkId = -1;
        setConnectivity(false);
        supplicant(SupplicantState.DISCONNECTED, 0);
        networkState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
    }

    private static void setConnectivity(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo
                : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
    }

    private static void supplicant(SupplicantState state, long delayMs) {
        Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
        send(intent, delayMs);
    }

    private static void networkState(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
        if (current != null) {
            intent.putExtra(WifiManager.EXTRA_BSSID, current.bssid);
        }
        send(intent, 0);
    }

    private static void send(final Intent intent, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
            }
        }, delayMs);
    }

    private static AccessPoint find(String ssid) {
        for (AccessPoint ap : aps) {
            if (ap.ssid.equals(ssid)) {
                return ap;
            }
        }
        return null;
    }

    private static String stripQuotes(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
