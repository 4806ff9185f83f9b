/*
 * Checks when App opens the gesture lock. It opens on a cold start with the switch saved on and
 * stays shut with it off. With the night switch also on, it opens once at start, not on
 * recreation, and again after a trip to the background. The Application subclasses save
 * preferences before App.onCreate reads them. locksOpened drains the queue of started activities,
 * so each assertion counts only what happened since the previous one.
 */
package me.pqpo.cardmanger;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import me.pqpo.cardmanger.ui.GestureLockActivity;
import me.pqpo.cardmanger.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** App as it starts after the lock switch was saved on. */
    public static class LockedApp extends App {
        @Override
        public void onCreate() {
            // commit writes synchronously, so the value is in place when App.onCreate reads it on
            // the next line.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("settings_key_gesture", true).commit();
            super.onCreate();
        }
    }

    /** App as it starts after the lock and night switches were saved on. */
    public static class LockedNightApp extends LockedApp {
        @Override
        public void onCreate() {
            // Runs before LockedApp's own write; both are saved before App.onCreate.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("settings_key_night", true).commit();
            super.onCreate();
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabase();
        // This static persists in the process across tests, so it is put back to 0 before each
        // one.
        Field lastUnlockTime = GestureLockActivity.class.getDeclaredField("lastUnlockTime");
        lastUnlockTime.setAccessible(true);
        lastUnlockTime.set(null, 0L);
    }

    @After
    public void tearDown() {
        // The default night mode is static, so it is restored here and a night test cannot change
        // the next test's theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Counts the lock screens asked for since the last call. */
    private static int locksOpened() {
        int locks = 0;
        // Each call pops one queued intent and returns null once the queue is empty, so the loop
        // drains it.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Other started activities are drained too but not counted.
            if (intent.getComponent().getClassName().equals(GestureLockActivity.class.getName())) {
                locks++;
            }
        }
        return locks;
    }

    private ActivityController<MainActivity> coldStart() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work posted on the main looper during startup, so any lock request it makes is
        // queued before counting.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    @Config(application = LockedApp.class)
    public void coldStartOpensLockWhenSwitchIsOn() {
        coldStart();
        assertEquals(1, locksOpened());
    }

    @Test
    @Config(application = LockedNightApp.class)
    public void lockOpensOnceAtANightStartAndAgainOnlyWhenTheAppComesBack() {
        ActivityController<MainActivity> main = coldStart();
        assertEquals(1, locksOpened());
        // Recreation stops and starts a screen again, yet it must not count as coming back.
        main.recreate();
        assertEquals(0, locksOpened());
        // Stopping the only screen brings App's count to 0 with recreating false, so the next
        // start opens the lock again.
        main.pause().stop().start();
        assertEquals(1, locksOpened());
    }

    @Test
    public void coldStartOpensNoLockWhenSwitchIsOff() {
        coldStart();
        assertEquals(0, locksOpened());
    }
}
