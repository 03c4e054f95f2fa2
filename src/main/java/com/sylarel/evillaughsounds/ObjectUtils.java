package com.sylarel.evillaughsounds;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and an object are not.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
