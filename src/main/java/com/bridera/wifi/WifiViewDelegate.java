package com.bridera.wifi;

/**
 * Marks the object that drives one of the screen's cached views (see DelegateFactory).
 */
public interface WifiViewDelegate {
}
