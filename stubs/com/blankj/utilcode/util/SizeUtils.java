package com.blankj.utilcode.util;

import android.content.res.Resources;

/*
 * Stand-in for utilcode (com.blankj:utilcode), which is not served before AndroidX: only the
 * members this app calls.
 */
public final class SizeUtils {

    public static int dp2px(float dpValue) {
        return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
