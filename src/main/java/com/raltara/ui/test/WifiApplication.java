/*
 * Performs process-wide start-up: on creation it turns SDK debugging off, attaches the SDK core to
 * the application context, then sends the background service a start intent with an init action.
 * It also keeps a static context that callers can set.
 */
package com.raltara.ui.test;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.raltara.ipc.bg.BackgroundService;

import pelmelix.common.SdkCore;

public class WifiApplication extends Application
{
    private static Context appContext;

    @Override
    public void onCreate()
    {
        super.onCreate();
        SdkCore.setDebugEnabled(false);
        SdkCore.attach(this.getApplicationContext());
        // A failure to start the background service is printed, and application start-up still
        // completes.
        try {
            Intent intent = new Intent(this, BackgroundService.class);
            intent.setAction("com.raltara.ipc.bg.INIT_BG_SERVICE");
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setAppContext(Context context)
    {
        appContext = context;
    }

}
