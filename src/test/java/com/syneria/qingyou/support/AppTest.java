package com.syneria.qingyou.support;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.bean.CategoryConfig;
import com.syneria.qingyou.bean.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;


import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.xutils.config.DbConfigs;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

import backend.Backend;

/**
 * Base of the tests that run the app against the backend stand-in, on a Chinese phone. Robolectric
 * makes a new application (and data folder) for each test, while xUtils keeps the first one, its
 * databases and its cookie store in statics: those are handed over to the test's application.
 * Each test starts where the splash and Main leave the app: the device's language chosen and the
 * category config loaded from the backend.
 */
@RunWith(AppTest.Runner.class)
@Config(qualifiers = "zh-rCN", shadows = AppTest.ShadowProcessLock.class)
public abstract class AppTest {

    /**
     * Loads the backend stand-in outside Robolectric's sandboxes, so that tests that need a
     * sandbox of their own (a shadow, another graphics mode) reach the one running server and
     * reset its state.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("backend.").build();
        }
    }

    /**
     * xUtils names the file that locks a cache file by a hash of the file's path that keeps only a
     * double's precision, so the path's last characters drop out. On a phone the paths are short;
     * in Robolectric's data folders (named after the test) all of a test's cached pictures can share
     * one or two lock files, and two loads at the same time then fail one another
     * (FileLockedException). Here each path gets a lock file of its own, as on a phone.
     */
    @Implements(className = "org.xutils.common.util.ProcessLock", isInAndroidSdk = false)
    public static class ShadowProcessLock {
        @Implementation
        protected static String customHash(String path) {
            return UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).toString();
        }
    }

    @Before
    public void startBackend() throws ReflectiveOperationException {
        Backend.start();
        Backend.reset();
        set(DbCookieStore.INSTANCE, "db", x.getDb(DbConfigs.COOKIE.getConfig()));
        Base base = (Base) RuntimeEnvironment.getApplication();
        base.language = Locale.getDefault().getLanguage();
        base.categoryConfig = new Gson().fromJson(api("v3/category.php", null), CategoryConfig.class);
    }

    @After
    public void forgetApplication() throws ReflectiveOperationException {
        set(null, x.Ext.class, "app", (Application) null);
        ((Map<?, ?>) get(Class.forName("org.xutils.db.DbManagerImpl"), "DAO_MAP")).clear();
        ((Map<?, ?>) get(Class.forName("org.xutils.cache.LruDiskCache"), "DISK_CACHE_MAP")).clear();
    }

    /**
     * Leaves what a successful login in LoginActivity leaves: the user in Base and the saved login.
     */
    protected static Base signIn(String userId, String password) {
        Base base = (Base) RuntimeEnvironment.getApplication();
        base.user = new Gson().fromJson(api("v3/login.php", "user_id=" + userId + "&password=" + password), User.class);
        base.getSharedPreferences(Base.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("username", base.user.getUser().getNickname())
                .putString("user_id", base.user.getUser().getUser_id())
                .putString("password", password)
                .putString("identity", base.user.getUser().getIdentity())
                .putString("user_image", base.user.getUser().getAvatar())
                .putBoolean("login", true).commit();
        return base;
    }

    /**
     * What the backend answers at path (under /app/), to a GET, or to a POST of the body (a form
     * or JSON) when there is one; acts as another user or client would.
     */
    protected static JsonObject api(String path, String body) {
        try {
            URLConnection http = new URL("https://api.example:6628/app/" + path).openConnection();
            if (body != null) {
                http.setDoOutput(true);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = http.getInputStream()) {
                return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
