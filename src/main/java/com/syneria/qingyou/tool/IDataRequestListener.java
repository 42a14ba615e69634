/*
 * Loaded data arrives as a plain Object, so each receiver must cast it itself.
 */
package com.syneria.qingyou.tool;

public interface IDataRequestListener {
    /**
     * 数据加载成功回掉此方法
     */
    void loadSuccess(Object data);
}
