/*
 * Marker interface that presenters such as CircleContract.Presenter extend; it declares no
 * methods.
 */
package com.syneria.qingyou.mvp.presenter;

public interface BasePresenter {
}
