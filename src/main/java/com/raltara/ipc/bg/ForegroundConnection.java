/*
 * Owns the background process's binding to the foreground service as a lazily created singleton.
 * bindForeground binds, and onServiceConnected hands the binder to a main-looper handler. The
 * handler links to the binder's death, gives the foreground the IBackgroundService stub,
 * initializes it, and then sends the intents queued by sendIntent one message at a time. The stub
 * routes the foreground's requests and listener registrations to a CommandHandler. remoteService
 * and pendingIntents are guarded by lock, and binder death clears them and binds again.
 */
package com.raltara.ipc.bg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.bridera.wifi.IBackgroundService;
import com.bridera.wifi.IForegroundService;
import com.bridera.wifi.WifiLog;
import com.raltara.ipc.fg.ForegroundService;

import java.util.ArrayList;
import java.util.List;

/**
 * BG连接FG
 */
public class ForegroundConnection implements ServiceConnection, IBinder.DeathRecipient {
    /**
     * Volatile, so the double-checked creation in getInstance publishes a fully built object; the
     * context from the first caller is kept from then on.
     */
    private static volatile ForegroundConnection instance;

    private Context context;
    /**
     * Null means not connected: forwardCommand then drops commands and sendIntent queues intents.
     */
    private IForegroundService remoteService;
    // 启动FG之前的消息队列排队，等连接成功后才开始发送消息
    private List<Intent> pendingIntents = new ArrayList<>();
    private CommandHandler dispatcher;
    /**
     * True from bindForeground until onServiceConnected, so sendIntent does not start a second
     * bind while one is pending.
     */
    private boolean binding = false;
    private boolean reconnectPending = false;
    private boolean approved = false;
    private Object lock = new Object();
    // what 0: 服务已连接; what 1: 发送下一个排队的Intent
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            synchronized (lock) {
                // Queue messages that arrive after a reset are ignored; only the connect message
                // may run without a remote service.
                if (msg.what != 0 && remoteService == null) {
                    return;
                }
                switch (msg.what) {
                    case 0:
                        IBinder remote = (IBinder) msg.obj;
                        if (remote != null) {
                            remoteService = IForegroundService.ForegroundServiceStub.asInterface(remote);
                            try {
                                // When this is set, the new connection is used only to ask the
                                // foreground to die, then unbound and cleared without the
                                // handshake.
                                if (reconnectPending) {
                                    reconnectPending = false;
                                    remoteService.requestForegroundDie();
                                    unbind();
                                    reset();
                                } else {
                                    // Handshake order: watch for death, hand the foreground the
                                    // callback stub, call initForegroundService, then start
                                    // draining the queue.
                                    remote.linkToDeath(ForegroundConnection.this, 0);
                                    remoteService.bindCallback(callback);
                                    remoteService.initForegroundService();
                                    handler.sendEmptyMessage(1);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case 1:
                        if (pendingIntents.size() != 0) {
                            sendNextPending();
                        }
                        break;
                }
            }
        }
    };

    private IBackgroundService.BackgroundServiceStub callback = new IBackgroundService.BackgroundServiceStub() {
        @Override
        public void sendRequest(int opcode, Bundle input, Bundle output, IBinder callback) throws RemoteException {
            // Times each command and logs the elapsed milliseconds.
            long startTime = System.currentTimeMillis();
            dispatcher.dispatchCommand(opcode, input, output, callback);
            WifiLog.verbose("trace", "bg process handle command: " + opcode + "   hold time: " + (System.currentTimeMillis() - startTime));
        }

        @Override
        public void registerCallback(int cmd, IBinder callback) throws RemoteException {
            dispatcher.dispatchCallback(cmd, callback);
        }

        @Override
        public void stop() throws RemoteException {
            // The foreground asked to stop: the binding is dropped first, then state is cleared
            // under the lock.
            unbind();
            synchronized (lock) {
                reset();
            }
        }
    };

    private ForegroundConnection(Context context) {
        this.context = context;
        initDispatcher();
    }

    public static ForegroundConnection getInstance(Context context) {
        if (instance == null) {
            synchronized (ForegroundConnection.class) {
                if (instance == null) {
                    instance = new ForegroundConnection(context);
                }
            }
        }
        return instance;
    }

    public void initDispatcher() {
        dispatcher = new CommandHandler(context);
    }

    public void bindForeground() {
        binding = true;
        reconnectPending = false;
        bindTo(new ComponentName(context, ForegroundService.class));
    }

    private void bindTo(ComponentName name) {
        Intent i = new Intent();
        i.setComponent(name);
        context.bindService(i, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinding when nothing is bound throws IllegalArgumentException; it is swallowed so repeated
     * calls do no harm.
     */
    public void unbind() {
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            //ignore
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        binding = false;
        android.os.Message msg = android.os.Message.obtain();
        msg.what = 0;
        msg.obj = iBinder;
        // The handshake is moved to the main looper, so it runs on the same thread and under the
        // same lock as the queue sending.
        handler.sendMessage(msg);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        reset();
    }

    /**
     * Drops the command silently when not connected; an empty output Bundle is supplied so the
     * remote side has somewhere to write results.
     */
    public void forwardCommand(int opcode, Bundle input, Bundle output, IBinder callback) throws RemoteException {
        synchronized (lock) {
            if (remoteService != null) {
                if (output == null) {
                    output = new Bundle();
                }
                remoteService.sendRequest(opcode, input, output, callback);
            }
        }
    }

    /**
     * Either delivers now or queues and binds; queued intents go out in arrival order after the
     * handshake.
     */
    public void sendIntent(Intent intent) throws RemoteException {
        synchronized (lock) {
            if (remoteService != null) {
                remoteService.notifyIncomingBroadcast(intent);
            } else {
                pendingIntents.add(intent);
                if (!binding) {
                    bindForeground();
                }
            }
        }
    }

    private void sendNextPending() {
        if (pendingIntents.size() != 0) {
            try {
                remoteService.notifyIncomingBroadcast(pendingIntents.get(0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The head is removed even if delivery threw, so a failing intent is not retried. The
            // next one is scheduled as a new message, letting other main-thread work run in
            // between; three queued intents take three passes.
            pendingIntents.remove(0);
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void binderDied() {
        // State is cleared under the lock before binding again, which drops any queued intents.
        synchronized (lock) {
            reconnectPending = true;
            reset();
        }
        bindForeground();
    }

    private void reset() {
        remoteService = null;
        pendingIntents.clear();
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public boolean isApproved() {
        return approved;
    }
}
