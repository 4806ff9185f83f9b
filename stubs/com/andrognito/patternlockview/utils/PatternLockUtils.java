package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/*
 * Stand-in for PatternLockView's utils (com.andrognito.patternlockview), which is not served.
 */
public final class PatternLockUtils {

    /** The dots' ids in drawn order, one digit each. */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        // Ignores the view. The library takes each id's row width from the view's dot count.
        StringBuilder builder = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            builder.append(dot.getId());
        }
        return builder.toString();
    }
}
