package com.andrognito.rxpatternlockview.events;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

/*
 * Stand-in for RxPatternLockView's event (com.andrognito.rxpatternlockview), which is not served.
 */
public class PatternLockCompoundEvent {

    private final int eventType;
    private final List<PatternLockView.Dot> pattern;

    /** eventType: 0 started, 1 progress, 2 complete, 3 cleared. */
    public PatternLockCompoundEvent(int eventType, List<PatternLockView.Dot> pattern) {
        this.eventType = eventType;
        this.pattern = pattern;
    }

    public int getEventType() {
        return eventType;
    }

    public List<PatternLockView.Dot> getPattern() {
        return pattern;
    }
}
