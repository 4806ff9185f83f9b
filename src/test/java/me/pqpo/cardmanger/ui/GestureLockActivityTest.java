/*
 * Robolectric tests for GestureLockActivity. In set mode (createIntent(app, true)) a pattern must
 * be drawn twice identically with at least four dots. In check mode, started by MainActivity when
 * the lock is enabled, only the saved pattern finishes the screen with RESULT_OK. Patterns are
 * drawn through synthetic touch events on the PatternLockView. reset runs both before and after
 * each test, so the database and the static unlock time never carry over.
 */
package me.pqpo.cardmanger.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import me.pqpo.cardmanger.App;
import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GestureLockActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() throws Exception {
        TestSupport.freshDatabase();
        forgetUnlock();
    }

    /** lastUnlockTime is static and real-time: clear it so other tests still see the lock. */
    static void forgetUnlock() throws Exception {
        // lastUnlockTime is a private static field, so it is reached by reflection and set on the
        // class (null receiver).
        Field field = GestureLockActivity.class.getDeclaredField("lastUnlockTime");
        field.setAccessible(true);
        field.set(null, 0L);
    }

    /** Draws dots (0..8, row by row) on the lock screen's PatternLockView by touch. */
    static void draw(Activity lock, int... dots) {
        PatternLockView view = lock.findViewById(R.id.pattern_lock_view);
        // The view must already be laid out; with zero size every touch would land at the origin.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        // Sends dots.length + 1 events: DOWN on the first dot, MOVE on each following dot, and UP
        // repeating the last dot. For 0,4,8,5 that is DOWN 0, MOVE 4, MOVE 8, MOVE 5, UP 5.
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
                    (dot % 3 + 0.5f) * view.getWidth() / 3, (dot / 3 + 0.5f) * view.getHeight() / 3, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits out the unlock animation. */
    static void afterAnimation() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String tips(Activity lock) {
        return ((TextView) lock.findViewById(R.id.pattern_lock_tips)).getText().toString();
    }

    @Test
    public void lockOpensOnlyForTheSavedPattern() {
        ActivityController<GestureLockActivity> setting = Robolectric.buildActivity(GestureLockActivity.class,
                GestureLockActivity.createIntent(app, true)).setup();
        draw(setting.get(), 0, 4, 8, 5);
        // The second identical drawing confirms the pattern and saves it.
        draw(setting.get(), 0, 4, 8, 5);
        afterAnimation();
        setting.pause().stop().destroy();
        ((App) app).setGestureLockEnabled(true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        GestureLockActivity lock = Robolectric.buildActivity(GestureLockActivity.class, intent).setup().get();
        // Back does not close the lock; it is still open after the wrong pattern below.
        lock.onBackPressed();
        draw(lock, 0, 1, 2, 5);
        afterAnimation();
        assertEquals("密码错误，请重新输入", tips(lock));
        assertFalse(lock.isFinishing());
        draw(lock, 0, 4, 8, 5);
        afterAnimation();
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    @Test
    public void newPatternNeedsFourDotsTwiceTheSame() {
        GestureLockActivity lock = Robolectric.buildActivity(GestureLockActivity.class,
                GestureLockActivity.createIntent(app, true)).setup().get();
        // Three dots are refused with a toast, and the pattern is not kept as the first entry.
        draw(lock, 0, 1, 2);
        assertEquals("至少连接4个点", ShadowToast.getTextOfLatestToast());
        draw(lock, 0, 1, 2, 5);
        assertEquals("请再次输入确认", tips(lock));
        draw(lock, 0, 1, 2, 4);
        assertEquals("两次输入不一致，请重新设置", ShadowToast.getTextOfLatestToast());
        assertEquals("请输入手势密码", tips(lock));
        // the mismatch forgot the first pattern: the next one is asked for twice anew
        draw(lock, 0, 1, 2, 4);
        draw(lock, 0, 1, 2, 4);
        afterAnimation();
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }
}
