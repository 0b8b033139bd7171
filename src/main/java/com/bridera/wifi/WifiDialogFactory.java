/*
 * Static factory that builds and shows the Wi-Fi dialogs from the Context stored by init. Every
 * dialog is built with that context, so init must run before any show call. A type code picks the
 * dialog, and the caller's callback is registered on it before it is shown.
 */
package com.bridera.wifi;

import android.content.Context;

import com.raltara.ui.ResourceUtil;

public class WifiDialogFactory {
    private static Context appContext;

    public static void init(Context ctx) {
        appContext = ctx;
    }

    /**
     * Show dialog for the given type. Only the password dialog is returned.
     */
    public static BaseWifiDialog showDialog(int type, DialogCallback callback,
            String extra) {
        // Type 0 returns the password dialog; types 3 and 4 show a disconnect dialog but return
        // null; any other type shows nothing and returns null.
        switch (type) {
            case 0:
                return showPasswordDialog(callback, extra);
            case 3:
                showDisconnectDialog(callback, extra);
                break;
            case 4:
                showDisconnectFailDialog(callback, extra);
                break;
            default:
                break;
        }
        return null;
    }

    private static BaseWifiDialog showPasswordDialog(DialogCallback callback,
            String title) {
        WifiPasswordDialog dialog = new WifiPasswordDialog(appContext);
        dialog.addListener(callback);
        dialog.setTitle(title);
        dialog.show();
        return dialog;
    }

    private static void showDisconnectDialog(DialogCallback callback,
            String title) {
        WifiDisconnectDialog dialog = new WifiDisconnectDialog(appContext);
        dialog.addListener(callback);
        // Title and message are looked up by resource name, so both names must exist among the
        // string resources.
        dialog.setTitle(appContext.getString(
                ResourceUtil.getStringResource("warm_message")));
        dialog.setMessage(appContext.getString(
                ResourceUtil.getStringResource("disconnect_msg")));
        dialog.show();
    }

    private static void showDisconnectFailDialog(DialogCallback callback,
            String title) {
        WifiDisconnectDialog dialog = new WifiDisconnectDialog(appContext);
        dialog.addListener(callback);
        dialog.setTitle(appContext.getString(
                ResourceUtil.getStringResource("disconnect_fail")));
        dialog.setMessage(appContext.getString(
                ResourceUtil.getStringResource("disconnect_fail_msg")));
        dialog.show();
    }
}
