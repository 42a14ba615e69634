/*
 * Pairs four comment filters with integer codes 0 to 3, returned by getValue.
 */
package com.syneria.qingyou.bean;

public enum CommentScore {
    all(0), good(1), average(2), bad(3);

    private final int value;

    CommentScore(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
