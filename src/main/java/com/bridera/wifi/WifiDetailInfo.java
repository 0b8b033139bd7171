package com.bridera.wifi;

/**
 * Detail info a WifiCacheItem can hold. It has no members.
 */
public class WifiDetailInfo {
}
