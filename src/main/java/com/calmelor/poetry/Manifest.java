/*
 * Exposes a custom permission name string as a compile-time constant.
 */
package com.calmelor.poetry;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.calmelor.poetry.permission.JPUSH_MESSAGE";
    }
}
