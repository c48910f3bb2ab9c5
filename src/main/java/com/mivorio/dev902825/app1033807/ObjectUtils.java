/*
 * equal(null, null) is true and equal(null, x) is false; otherwise a.equals(b) decides.
 */
package com.mivorio.dev902825.app1033807;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
