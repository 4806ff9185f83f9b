package com.blankj.utilcode.util;

import android.content.res.Resources;

/*
 * Stand-in for utilcode (com.blankj:utilcode), which is not served before AndroidX: only the
 * members this app calls.
 */
public final class BarUtils {

    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }
}
