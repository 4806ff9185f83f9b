package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for PatternLockView (com.andrognito.patternlockview), which is not served: a 3x3 grid
 * of dots the user draws a pattern on by touch. Only the members this app and the Rx wrapper call.
 */
public class PatternLockView extends View {

    private static final int NORMAL_COLOR = 0xFF9E9E9E;
    private static final int CORRECT_COLOR = 0xFF00897B;
    private static final int WRONG_COLOR = 0xFFE53935;

    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean hapticFeedback;
    /** 0 correct, 1 auto-draw, 2 wrong. */
    private int viewMode;

    public PatternLockView(Context context) {
        this(context, null);
    }

    /**
     * The attributes only reach View. The library's view reads its styled attributes here, such as
     * dot count and colours, and this stub ignores them.
     */
    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableHapticFeedback(boolean enable) {
        hapticFeedback = enable;
    }

    public void setViewMode(int mode) {
        viewMode = mode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        viewMode = 0;
        invalidate();
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
            listener.onCleared();
        }
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void removePatternLockListener(PatternLockViewListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_CANCEL falls to default and returns false, leaving the pattern as drawn. The
        // library clears the pattern and calls onCleared on cancel.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                viewMode = 0;
                for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
                    listener.onStarted();
                }
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    hit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                hit(event.getX(), event.getY());
                if (pattern.isEmpty()) {
                    break;
                }
                List<Dot> drawn = new ArrayList<>(pattern);
                for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
                    listener.onComplete(drawn);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /** Adds the dot whose centre lies within a third of a cell of (x, y), if not drawn yet. */
    private void hit(float x, float y) {
        // The grid is fixed at three by three here, while the library's dot count is configurable.
        float cellW = getWidth() / 3f;
        float cellH = getHeight() / 3f;
        int column = (int) (x / cellW);
        int row = (int) (y / cellH);
        if (column < 0 || column > 2 || row < 0 || row > 2) {
            return;
        }
        float dx = x - (column + 0.5f) * cellW;
        float dy = y - (row + 0.5f) * cellH;
        float radius = Math.min(cellW, cellH) / 3f;
        if (dx * dx + dy * dy > radius * radius) {
            return;
        }
        Dot dot = new Dot(row, column);
        for (Dot d : pattern) {
            if (d.getId() == dot.getId()) {
                return;
            }
        }
        pattern.add(dot);
        if (hapticFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        invalidate();
        List<Dot> progress = new ArrayList<>(pattern);
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(progress);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = getWidth() / 3f;
        float cellH = getHeight() / 3f;
        float radius = Math.min(cellW, cellH) / 10f;
        int drawnColor = viewMode == 2 ? WRONG_COLOR : CORRECT_COLOR;
        paint.setStrokeWidth(radius / 2);
        paint.setColor(drawnColor);
        for (int i = 1; i < pattern.size(); i++) {
            Dot a = pattern.get(i - 1);
            Dot b = pattern.get(i);
            canvas.drawLine((a.column + 0.5f) * cellW, (a.row + 0.5f) * cellH,
                    (b.column + 0.5f) * cellW, (b.row + 0.5f) * cellH, paint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean drawn = false;
                for (Dot d : pattern) {
                    drawn |= d.getId() == row * 3 + column;
                }
                paint.setColor(drawn ? drawnColor : NORMAL_COLOR);
                canvas.drawCircle((column + 0.5f) * cellW, (row + 0.5f) * cellH,
                        drawn ? radius * 1.5f : radius, paint);
            }
        }
    }

    public static class Dot {

        private final int row;
        private final int column;

        /**
         * Public here. In the library, dots come from the cached factory Dot.of.
         */
        public Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getId() {
            return row * 3 + column;
        }
    }
}
