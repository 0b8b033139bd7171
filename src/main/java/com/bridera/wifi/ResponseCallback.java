package com.bridera.wifi;

/**
 * Called once when a NetworkSender request ends. retCode is 0 on success, with the response read
 * into the template (null when no template was given); dataRetCode is the code the server answered.
 */
public interface ResponseCallback {
    void onFinish(int cmd, int seq, int retCode, int dataRetCode, BaseMessage response);
}
