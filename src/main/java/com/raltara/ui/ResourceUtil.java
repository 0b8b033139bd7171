/*
 * Maps resource names to IDs at run time with Resources.getIdentifier, so that layouts, views,
 * drawables, styles and strings can be found by name. A name that does not resolve throws a
 * RuntimeException instead of returning 0. The helpers ending in 2 read values by an already
 * resolved ID.
 */
package com.raltara.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bridera.wifi.DebugTrace;

import pelmelix.common.SdkCore;

/**
 * Resolves resource IDs by name through the context returned by SdkCore.getContext(). The package
 * name is looked up once and then cached.
 */
public class ResourceUtil {
    /**
     * An empty value means the name has not been looked up yet. The first lookup fills it, and
     * every later call reuses it.
     */
    private static String packageName = "";

    /**
     * 获取layout资源ID
     */
    public static int getLayoutId(String name) {
        return lookupResource("layout", name);
    }

    /**
     * 获取控件ID
     */
    public static int getIdResource(String name) {
        return lookupResource("id", name);
    }

    public static int getDrawableResource(String name) {
        return lookupResource("drawable", name);
    }

    public static int getStyleResource(String name) {
        return lookupResource("style", name);
    }

    public static int getStringResource(String name) {
        return lookupResource("string", name);
    }

    private static int lookupResource(String type, String name) {
        Context context = SdkCore.getContext();
        Resources res = context.getResources();
        if (TextUtils.isEmpty(packageName)) {
            packageName = SdkCore.getContext().getPackageName();
        }
        int resId = res.getIdentifier(name, type, packageName);
        // getIdentifier returns 0 when nothing matches. For example, getLayoutId("activity_mian")
        // throws here instead of handing 0 to setContentView.
        if (resId <= 0) {
            throw new RuntimeException("获取资源ID失败:" + "(packageName=" + packageName + " type=" + type + " name=" + name);
        }
        // Each successful lookup is logged with its type, name and ID.
        DebugTrace.logWithTag("ResManager", "getResourceId=" + resId + "type=" + type + " name=" + name);
        return resId;
    }

    /**
     * An unknown ID makes Resources throw NotFoundException.
     */
    public static String getString2(int resourceId) {
        return SdkCore.getContext().getResources().getString(resourceId);
    }

    public static Drawable getDrawable2(int resourceId) {
        return SdkCore.getContext().getResources().getDrawable(resourceId);
    }

    public static int getColor2(int resourceId) {
        return SdkCore.getContext().getResources().getColor(resourceId);
    }
}
