/*
 * A process-wide singleton stub that relays each call of the background-service interface to a
 * remote set later through setRemoteService. Until a remote is set, every call returns silently
 * and does nothing. After that, sendRequest, registerCallback and stop pass their arguments
 * straight through. ForegroundService sets the remote when its peer binds, and the activity sends
 * its lifecycle commands through this instance.
 */
package com.raltara.ipc.fg;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.bridera.wifi.IBackgroundService;
import com.bridera.wifi.WifiLog;

public class ForegroundBinder extends IBackgroundService.BackgroundServiceStub {
    private IBackgroundService remoteService;
    private static ForegroundBinder instance = null;

    private ForegroundBinder() {
    }

    /**
     * Creates the instance lazily. The second null check inside the lock stops two threads that
     * both saw null from each creating an instance.
     */
    public static ForegroundBinder getInstance() {
        if (instance == null) {
            synchronized (ForegroundBinder.class) {
                if (instance == null) {
                    instance = new ForegroundBinder();
                }
            }
        }

        return instance;
    }

    public void setRemoteService(IBackgroundService remoteService) {
        this.remoteService = remoteService;
    }

    @Override
    public void sendRequest(int cmd, Bundle inParams, Bundle outParams, IBinder callback) throws RemoteException {
        if (remoteService != null) {
            long startTime = System.currentTimeMillis();
            // The remote side always gets a bundle to fill. The caller's own reference is not
            // changed, so a caller that passed null cannot read any results.
            if (outParams == null) {
                outParams = new Bundle();
            }
            remoteService.sendRequest(cmd, inParams, outParams, callback);
            // Logs how many milliseconds the relayed call blocked.
            WifiLog.debug("trace", "command: " + cmd + " hold time : " + (System.currentTimeMillis() - startTime));
        }
    }

    @Override
    public void registerCallback(int type, IBinder callback) throws RemoteException {
        if (remoteService != null) {
            remoteService.registerCallback(type, callback);
        }
    }

    @Override
    public void stop() throws RemoteException {
        if (remoteService != null) {
            remoteService.stop();
        }
    }
}
