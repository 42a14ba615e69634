/*
 * Views show a titled loading state, hide it, and display an error message.
 */
package com.syneria.qingyou.mvp.contract;

public interface BaseView{
    void showLoading(String title);

    void hideLoading();

    void showError(String msg);
}
