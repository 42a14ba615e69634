/*
 * Stand-in for Tencent XG push: what a delivered message or notification carries.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private final String content;

    XGPushClickedResult(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
