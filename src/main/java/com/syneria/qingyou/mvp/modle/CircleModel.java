/*
 * Empty model class: it declares no fields and no methods yet.
 */
package com.syneria.qingyou.mvp.modle;

public class CircleModel {

}
