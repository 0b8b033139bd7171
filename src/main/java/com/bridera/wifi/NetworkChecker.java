/*
 * Each check call reads the probe address, sends one request without following redirects and maps
 * the answer to one of the four constants. A non-204 answer also fills in portalUrl, which stays
 * set until the next check.
 */
package com.bridera.wifi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Probes the portal URL of ConfigStore ("portal_url"): an answer 204 means the network is open, a
 * redirect or a page means a captive portal (getPortalUrl gives its address), no answer means no
 * network and a slow answer a timeout.
 */
public class NetworkChecker {
    /** check's answers. */
    public static final int AVAILABLE = 0;
    public static final int NOT_AVAILABLE = 1;
    public static final int NEED_APPROVE = 2;
    public static final int TIME_OUT = 3;

    public enum Mode {
        DEFAULT
    }

    /**
     * Applies separately to connecting and to reading, so one probe can take about twice this
     * long.
     */
    private static final int TIMEOUT_MS = 5000;
    /**
     * Used only in the log line.
     */
    private final Mode mode;
    private String portalUrl;

    public NetworkChecker(Mode mode) {
        this.mode = mode;
    }

    public int check(String tag) {
        String probeUrl = pelmelix.common.ConfigStore.get("portal_url");
        // Cleared first, so a check that ends without a portal leaves no address from a previous
        // call.
        portalUrl = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(probeUrl).openConnection();
            // With redirects off, a 3xx answer reaches the code below instead of being followed.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            int code = conn.getResponseCode();
            WifiLog.debug(tag, "probe " + mode + " answered " + code);
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return AVAILABLE;
            }
            // Any answer other than 204 counts as a portal, even 200 or 500. A relative Location
            // is resolved against the probe address; without a Location, the probe address itself
            // is given.
            if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null) {
                portalUrl = new URL(new URL(probeUrl), conn.getHeaderField("Location")).toString();
            } else {
                portalUrl = probeUrl;
            }
            return NEED_APPROVE;
        } catch (SocketTimeoutException e) {
            WifiLog.debug(tag, "probe timeout: " + e);
            return TIME_OUT;
        } catch (IOException e) {
            WifiLog.debug(tag, "probe failed: " + e);
            return NOT_AVAILABLE;
        } finally {
            // Runs on every path, including the early AVAILABLE return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public String getPortalUrl() {
        return portalUrl;
    }
}
