/*
 * Exposes one permission name string as a constant, grouped under permission.
 */
package com.melbenia.melbenia;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.melbenia.melbenia.permission.C2D_MESSAGE";
    }
}
