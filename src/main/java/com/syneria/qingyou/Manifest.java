/*
 * Holds one app-specific permission name as a string constant.
 */
package com.syneria.qingyou;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.syneria.qingyou.permission.JPUSH_MESSAGE";
    }
}
