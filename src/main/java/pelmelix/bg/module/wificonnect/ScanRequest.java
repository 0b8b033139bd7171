package pelmelix.bg.module.wificonnect;

/**
 * A request to scan the local network, handed back with LocalNetworkScanner's result.
 */
class ScanRequest {
}
