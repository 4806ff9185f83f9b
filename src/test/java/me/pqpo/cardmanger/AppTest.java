package me.pqpo.cardmanger;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import me.pqpo.cardmanger.ui.GestureLockActivity;
import me.pqpo.cardmanger.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** App as it starts after the lock switch was saved on. */
    public static class LockedApp extends App {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("settings_key_gesture", true).commit();
            super.onCreate();
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabase();
        Field lastUnlockTime = GestureLockActivity.class.getDeclaredField("lastUnlockTime");
        lastUnlockTime.setAccessible(true);
        lastUnlockTime.set(null, 0L);
    }

    private Intent coldStart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @Config(application = LockedApp.class)
    public void coldStartOpensLockWhenSwitchIsOn() {
        assertEquals(GestureLockActivity.class.getName(), coldStart().getComponent().getClassName());
    }

    @Test
    public void coldStartOpensNoLockWhenSwitchIsOff() {
        assertNull(coldStart());
    }
}
