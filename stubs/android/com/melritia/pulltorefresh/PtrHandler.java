package com.melritia.pulltorefresh;

/**
 * Stand-in for the pull-to-refresh library's PtrHandler.
 * Hears one side (header or footer) of a PtrLayout.
 */
public interface PtrHandler {
    /**
     * While pulling: the pull distance over the release distance (1 or more releases).
     */
    void onPercent(float percent);

    void onRefreshBegin();

    void onRefreshEnd();
}
