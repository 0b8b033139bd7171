/*
 * Hands out one shared instance per AbsSPDao subclass, built by reflection through its public
 * Context constructor on first request and then cached under a lock; later calls ignore the
 * context they pass.
 */
package com.bridera.wifi.common.storage;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class DaoFactory {
    private static Map<Class<? extends AbsSPDao>, AbsSPDao> daoCache = new HashMap<Class<? extends AbsSPDao>, AbsSPDao>();

    public static <T extends AbsSPDao> T getDao(Context context, Class<T> daoClass) {
        synchronized (daoCache) {
            T dao = daoClass.cast(daoCache.get(daoClass));
            if (dao == null) {
                try {
                    Constructor<T> constructor = daoClass
                            .getConstructor(Context.class);
                    dao = constructor.newInstance(context);
                    daoCache.put(daoClass, dao);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return dao;
        }
    }
}
