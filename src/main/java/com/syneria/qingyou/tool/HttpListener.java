/*
 * Callbacks Http makes for each request: onStart first, onSuccess with the body, onFinished last.
 */
package com.syneria.qingyou.tool;

public interface HttpListener {

    /**
     * 开始请求时操作
     */
    public void onStart();

    /**
     * 请求成功
     */
    public void onSuccess(String result);

    /**
     * 请求结束
     */
    public void onFinished();
}
