/*
 * Asks the launcher, through the install-shortcut broadcast, to add a home screen icon that opens
 * a given activity; createMainShortcut fills in the app logo and the app name for the main UI
 * activity.
 */
package com.bridera.wifi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.betterlife.wifi.R;
import com.raltara.ui.ResourceUtil;
import com.raltara.ui.WifiSDKUIActivity;

public class ShortcutHelper {

    public static void createMainShortcut(Context context) {
        Bitmap icon = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.ic_logo,
                new BitmapFactory.Options());
        installShortcut(
                context,
                WifiSDKUIActivity.class,
                null,
                ResourceUtil.getString2(R.string.app_name),
                icon);
    }

    /**
     * Any extras given are copied into the launch intent, which always carries INTENT_FROM set to
     * 104; duplicate set to false asks the launcher not to add a second icon with the same name.
     */
    public static void installShortcut(Context context, Class targetClass,
            Intent extras, String name, Bitmap icon) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(context, targetClass);
        intent.putExtra("INTENT_FROM", 104);

        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", name);
        shortcutIntent.putExtra("duplicate", false);
        shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", intent);
        shortcutIntent.putExtra("android.intent.extra.shortcut.ICON", icon);
        context.sendBroadcast(shortcutIntent);
    }
}
