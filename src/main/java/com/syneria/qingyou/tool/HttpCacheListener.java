/*
 * Adds to HttpListener a hook for cached bodies, used by Http's cached get.
 */
package com.syneria.qingyou.tool;

public interface HttpCacheListener extends HttpListener{

    /**
     * 获取缓存结果
     */
    public boolean onCache(String result);
}
