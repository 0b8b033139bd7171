package com.bridera.wifi;

/**
 * Thrown when a captive-portal check cannot be made.
 */
public class PortalCheckException extends Exception {

    public PortalCheckException(String message) {
        super(message);
    }

    public PortalCheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
