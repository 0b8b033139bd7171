package com.bridera.wifi;

/**
 * The kind of the active data network.
 */
public enum NetworkStates {
    WIFI, MOBILE, NONE
}
