/*
 * Wraps the xUtils HTTP client for the app's requests. There are two GET variants, one plain and
 * one that also passes cached responses to its listener, and one POST. Each call first tells the
 * listener it is starting and adds the Base object's language as a "language" parameter. It logs
 * cookie and request details in debug builds, then sends the request asynchronously. The callbacks
 * store each successful body in a shared static field and forward it to the listener. Errors only
 * log and show a toast on the given Base context, and the listener's onFinished is forwarded when
 * xUtils reports that the request has ended.
 */
package com.syneria.qingyou.tool;

import android.util.Log;
import android.widget.Toast;

import com.syneria.qingyou.R;
import com.syneria.qingyou.base.Base;

import java.net.HttpCookie;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.http.cookie.DbCookieStore;
import org.xutils.x;

public class Http {
    /**
     * Body of the most recent successful response from any method here. It is shared by all
     * callers and overwritten by each success.
     */
    private static String lastResult;

    /**
     * get线程
     */
    public static void get(final RequestParams requestParams, final Base base, final HttpListener listener) {
        // onStart runs on the calling thread, before the request is queued.
        listener.onStart();
        // Added to the caller's RequestParams object itself, as a query parameter for GET; post
        // sends it in the body instead.
        requestParams.addQueryStringParameter("language", base.language);
        if (Base.DEBUG) {
            List<HttpCookie> cookies = DbCookieStore.INSTANCE.getCookies();
            if (cookies.size() != 0) {
                // Only the name of the first stored cookie is logged, not its value.
                Log.d("Http", cookies.get(0).getName());
            }
            Log.d("Http", requestParams.toString());
        }

        // The request runs asynchronously: this method returns at once, and the callbacks below
        // deliver the outcome.
        x.http().get(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (Base.DEBUG) {
                    Log.e("Http", result);
                }
                lastResult = result;
                listener.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                // The listener is not told of the error here; only the toast and the stack trace
                // report it.
                Toast.makeText(base, R.string.load_erro, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                listener.onFinished();
            }
        });
    }

    /**
     * get  cache 线程
     */
    public static void get(final RequestParams requestParams, final Base base, final HttpCacheListener listener) {
        listener.onStart();
        requestParams.addQueryStringParameter("language", base.language);
        if (Base.DEBUG) {
            List<HttpCookie> cookies = DbCookieStore.INSTANCE.getCookies();
            if (cookies.size() != 0) {
                Log.d("Http", cookies.get(0).getName());
            }
            Log.d("Http", requestParams.toString());
        }

        x.http().get(requestParams, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                // The listener's boolean goes back to xUtils unchanged, so the listener decides
                // whether the cached body is accepted.
                return listener.onCache(result);
            }

            @Override
            public void onSuccess(String result) {
                if (Base.DEBUG) {
                    // result may be null in this callback, so the log falls back to an empty
                    // string; the listener still receives the value as it is, null included.
                    Log.e("Http", result == null ? "" : result);
                }

                lastResult = result;

                listener.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                // Unlike the plain get, failures here also log the request URI and parameters.
                Log.e("Http", requestParams.getUri());
                Log.e("Http", requestParams.toString());
                Toast.makeText(base, R.string.load_erro, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                listener.onFinished();
            }
        });
    }

    /**
     * post线程
     */
    public static void post(final RequestParams requestParams, final Base base, final HttpListener listener) {
        listener.onStart();
        // POST sends language as a body parameter, and debug mode here logs only the cookie name,
        // not the parameters.
        requestParams.addBodyParameter("language", base.language);
        if (Base.DEBUG) {
            List<HttpCookie> cookies = DbCookieStore.INSTANCE.getCookies();
            if (cookies.size() != 0) {
                Log.d("Http", cookies.get(0).getName());
            }
        }

        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (Base.DEBUG) {
                    Log.e("Http", result);
                }
                lastResult = result;
                listener.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ex.printStackTrace();
                Log.e("Http", requestParams.getUri());
                Log.e("Http", requestParams.toString());
                Toast.makeText(base, R.string.load_erro, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
                listener.onFinished();
            }
        });

    }


}
