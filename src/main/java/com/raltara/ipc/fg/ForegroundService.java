/*
 * A bound service that a background peer connects to. The peer hands over its own binder through
 * bindCallback, and that binder is also given to ForegroundBinder. Except for sendRequest, which
 * runs CommandDispatcher on the calling binder thread, each binder call hands its work to a
 * main-thread handler, which registers callbacks, dispatches intents and stops the service in
 * order. Death of the peer's binder leads to a start request asking BackgroundService to rebind.
 * The service stops when an unbind follows a die request, or when a force-quit start command
 * arrives on its first delivery.
 */
package com.raltara.ipc.fg;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.bridera.wifi.IBackgroundService;
import com.bridera.wifi.IForegroundService;
import com.bridera.wifi.common.report.ReportCallbacks;
import com.raltara.ipc.bg.BackgroundService;
import com.raltara.ipc.bg.ForegroundBridge;

public class ForegroundService extends Service implements IBinder.DeathRecipient {
    /**
     * Written on a binder thread in bindCallback and read on the main thread in the handler.
     */
    private IBackgroundService remoteService;

    private CommandDispatcher commandDispatcher;
    private IntentDispatcher intentDispatcher;

    /**
     * When true, the next onUnbind stops the service.
     */
    private boolean quitRequested = false;

    /**
     * Created on the main thread during service construction, so every message and posted runnable
     * runs there. What 1 dispatches an intent, 2 ends the service, 3 registers callbacks and links
     * to death, and 4 requests a background rebind.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    Intent intent = (Intent)msg.obj;
                    if (intent != null) {
                        intentDispatcher.handleIntent(intent);
                    }
                    break;
                }

                case 2:
                    stopSelf();
                    break;

                case 3: {
                    if (remoteService != null) {
                        ForegroundBridge.registerCallbacks();
                        try {
                            remoteService.asBinder().linkToDeath(ForegroundService.this, 0);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                case 4: {
                    Intent intent = new Intent(ForegroundService.this, BackgroundService.class);
                    intent.setAction("com.raltara.ipc.bg.REQUEST_BACKGROUND_REBIND");
                    ForegroundService.this.startService(intent);
                    break;
                }

                default:
                    break;
            }
        }
    };

    private IForegroundService.ForegroundServiceStub binder = new IForegroundService.ForegroundServiceStub() {
        @Override
        public void bindCallback(IBinder binder) throws RemoteException {
            Log.e("ForegroundService", "registerBackgroundService");
            remoteService = IBackgroundService.BackgroundServiceStub.asInterface(binder);
            ForegroundBinder.getInstance().setRemoteService(remoteService);
            // Callback registration and linkToDeath wait until the new remote is stored, and they
            // run on the main thread.
            ForegroundService.this.handler.sendEmptyMessage(3);
        }

        @Override
        public void initForegroundService() throws RemoteException {
            Log.e("ForegroundService", "initForegroundService");
            // Message 0 falls into the handler's default branch and does nothing.
            ForegroundService.this.handler.sendEmptyMessage(0);
        }

        @Override
        public void notifyIncomingBroadcast(Intent intent) throws RemoteException {
            Log.e("ForegroundService", "notifyIncomingBroadcast");
            Message message = Message.obtain();
            message.what = 1;
            message.obj = intent;
            ForegroundService.this.handler.sendMessage(message);
        }

        @Override
        public void requestForegroundDie() throws RemoteException {
            Log.e("ForegroundService", "requestForegroundDie");
            // Only sets the flag on the main thread. The actual shutdown waits for the next
            // onUnbind.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    quitRequested = true;
                }
            });
        }

        @Override
        public void sendRequest(int cmd, Bundle inParams, Bundle outParams, IBinder callback) throws RemoteException {
            long startTime = System.currentTimeMillis();
            // Runs on the binder thread rather than the handler, so the command is applied before
            // this call returns to the peer.
            commandDispatcher.dispatchCommand(cmd, inParams, outParams, callback);
            Log.e("trace", "command: " + cmd + " hold time : " + (System.currentTimeMillis() - startTime));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ReportCallbacks.init(getApplicationContext(), false);
        commandDispatcher = new CommandDispatcher(this);
        intentDispatcher = new IntentDispatcher(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (quitRequested) {
            handler.sendEmptyMessage(2);
        }
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        if (intent == null || intent.getAction() == null) {
            result = super.onStartCommand(intent, flags, startId);
        } else {
            // Set when the system redelivers an intent that was pending when the process was
            // killed.
            boolean isRedelivery = (flags & START_FLAG_REDELIVERY) != 0;
            if (intent.getAction().equals("com.raltara.ipc.fg.FOREGROUND_FORCE_QUIT")) {
                if (isRedelivery) {
                    // A redelivered force quit is not acted on, so a quit happens only on first
                    // delivery.
                    return super.onStartCommand(intent, flags, startId);
                }
                else {
                    forceQuit();
                }
            }

            // Any other action, like a first-delivery force quit, returns START_NOT_STICKY, so the
            // system does not restart the service after killing it.
            result = START_NOT_STICKY;
        }

        return result;
    }

    private void forceQuit() {
        // Setting the flag as well means that a later onUnbind would also stop the service.
        quitRequested = true;
        handler.sendEmptyMessage(2);
    }

    @Override
    public void binderDied() {
        // Runs on a binder thread. Message 4 moves the rebind request onto the main thread.
        handler.sendEmptyMessage(4);
    }
}
