/*
 * Empty class: it implements no contract, so it does nothing yet.
 */
package com.syneria.qingyou.mvp.presenter;

public class CirclePresenter {

}
