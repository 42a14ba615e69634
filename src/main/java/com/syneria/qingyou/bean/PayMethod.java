/*
 * Names the two payment methods, ALIPAY and WECHAT, with no data attached.
 */
package com.syneria.qingyou.bean;

public enum PayMethod {
    ALIPAY, WECHAT
}
