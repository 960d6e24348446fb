package com.fensavan.iphoneringtone.iringtonex;

final class EqualityUtils {
    /** True when both are null or equal. */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
