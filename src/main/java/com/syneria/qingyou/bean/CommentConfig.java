package com.syneria.qingyou.bean;

/**
 * Only a parameter type of mvp.contract.CircleContract.
 */
public class CommentConfig {
}
