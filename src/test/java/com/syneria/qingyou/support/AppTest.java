package com.syneria.qingyou.support;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xutils.config.DbConfigs;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

import backend.Backend;

/**
 * Base of the tests that run the app against the backend stand-in. Robolectric makes a new
 * application (and data folder) for each test, while xUtils keeps the first one, its databases
 * and its cookie store in statics: those are handed over to the test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startBackend() throws ReflectiveOperationException {
        Backend.start();
        Backend.reset();
        set(DbCookieStore.INSTANCE, "db", x.getDb(DbConfigs.COOKIE.getConfig()));
    }

    @After
    public void forgetApplication() throws ReflectiveOperationException {
        set(null, x.Ext.class, "app", (Application) null);
        ((Map<?, ?>) get(Class.forName("org.xutils.db.DbManagerImpl"), "DAO_MAP")).clear();
        ((Map<?, ?>) get(Class.forName("org.xutils.cache.LruDiskCache"), "DISK_CACHE_MAP")).clear();
    }

    private static Object get(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        set(target, target.getClass(), name, value);
    }

    private static void set(Object target, Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
