/*
 * Holds a process-wide cache of up to four context-aware components in slots 0 to 3, creating each
 * one on its first request and reusing it afterwards. Callers can read a slot without creating
 * anything, push a new context to every cached component, or empty the cache so later requests
 * build fresh instances.
 */
package com.raltara.ui.view;

import android.content.Context;

import com.bridera.wifi.WifiScanView;
import com.bridera.wifi.WifiStatusView;
import com.raltara.ui.view.listview.WifiListAdapter;
import com.raltara.ui.view.wifiveirfication.WifiVerificationView;

import java.util.Arrays;

public class ViewProvider {
    private static ContextAttachable[] views = new ContextAttachable[4];

    /**
     * Out-of-range ids return null. The context is used only when the slot is empty, so a later
     * call with a different context still gets the instance built with the first one.
     */
    public static ContextAttachable getOrCreate(Context context, int id) {
        ContextAttachable v = null;
        if(id >= 0 && id < 4) {
            if(views[id] != null) {
                v = views[id];
            } else {
                switch(id) {
                    case 0:
                        views[id] = new WifiListAdapter(context);
                        break;
                    case 1:
                        views[id] = new WifiScanView(context);
                        break;
                    case 2:
                        views[id] = new WifiStatusView(context);
                        break;
                    case 3:
                        views[id] = new WifiVerificationView(context);
                }

                v = views[id];
            }
        }

        return v;
    }

    public static void clearAll () {
        Arrays.fill(views, null);
    }

    public static ContextAttachable peek(int id) {
        ContextAttachable v = null;
        if(id >= 0 && id < 4) {
            v = views[id];
        }

        return v;
    }

    /**
     * Empty slots are skipped, so only components that have already been created receive the new
     * context.
     */
    public static void attachContext(Context context) {
        for(ContextAttachable v : views) {
            if(v != null) {
                v.attachContext(context);
            }
        }

    }
}
