package com.blankj.utilcode.util;

/*
 * Stand-in for utilcode (com.blankj:utilcode), which is not served before AndroidX: only the
 * members this app calls.
 */
public final class StringUtils {

    public static int length(CharSequence s) {
        return s == null ? 0 : s.length();
    }
}
