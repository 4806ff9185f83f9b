/*
 * Exercises SettingsActivity, mostly as reached from MainActivity's drawer: the gesture-lock
 * switch, the rate and contact entries, and the night-mode switch. Entries are tapped by their
 * position in the preference list through click. For the lock switch, the test plays both sides of
 * a start-for-result: it builds GestureLockActivity from the captured intent, draws patterns with
 * GestureLockActivityTest's helpers, and passes the lock's result code back to the settings
 * screen. The default night mode is static AppCompatDelegate state that outlives a test, so
 * tearDown sets it back to follow-system.
 */
package me.pqpo.cardmanger.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatDelegate;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

import me.pqpo.cardmanger.App;
import me.pqpo.cardmanger.R;
import me.pqpo.cardmanger.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Row positions in the settings ListView. They index laid-out children, so they hold only
     * while all rows are on screen; position 2 is not used here.
     */
    private static final int GESTURE = 0, NIGHT = 1, PRAISE = 3, CONTACT = 4;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabase();
    }

    @After
    public void tearDown() throws Exception {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        GestureLockActivityTest.forgetUnlock();
    }

    /** Picks a drawer item on the main screen and starts the screen it asks for. */
    static <T extends Activity> T fromDrawer(Activity main, int item, Class<T> type) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The drawer action only records the intent in the shadow. The target is built from that
        // intent so it gets the same extras, and setup() brings it up to resumed.
        return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void click(SettingsActivity settings, int position) {
        ListView list = settings.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static SwitchPreference gestureSwitch(SettingsActivity settings) {
        // The preferences live in a framework PreferenceFragment placed in settings_content, and
        // the switch is looked up by its key.
        return (SwitchPreference) ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_content)).findPreference("settings_key_gesture");
    }

    private static boolean lockEnabled(Activity activity) throws Exception {
        // Reads App's private gestureLockEnabled by reflection, so the test checks the lock state
        // the app holds and not only the switch's checkmark.
        Field field = App.class.getDeclaredField("gestureLockEnabled");
        field.setAccessible(true);
        return field.getBoolean(activity.getApplication());
    }

    /** Taps the gesture switch, lets the lock screen it opens run, and hands its result back. */
    private static void toggleLock(SettingsActivity settings, boolean cancel, int[]... patterns) {
        // Tapping the switch starts the lock screen for a result instead of flipping the switch at
        // once.
        click(settings, GESTURE);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // Built from the captured intent, so the lock screen gets whatever extras the settings
        // screen sent.
        Activity lock = Robolectric.buildActivity(GestureLockActivity.class, started.intent).setup().get();
        // Patterns are drawn in order. In the test, turning the lock on takes the same pattern
        // twice and turning it off takes it once.
        for (int[] pattern : patterns) {
            GestureLockActivityTest.draw(lock, pattern);
        }
        if (cancel) {
            // Back press is the cancel path. The test uses it with no pattern drawn.
            lock.onBackPressed();
        }
        // Waits out the lock's animation so that finish has happened before isFinishing is
        // checked.
        GestureLockActivityTest.afterAnimation();
        assertTrue(lock.isFinishing());
        // Robolectric does not deliver results between activities by itself. receiveResult hands
        // the lock's result code, with no data, to the settings screen's onActivityResult.
        shadowOf(settings).receiveResult(started.intent, shadowOf(lock).getResultCode(), null);
    }

    @Test
    public void gestureSwitchAsksForThePattern() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = fromDrawer(main, R.id.nav_setting, SettingsActivity.class);
        int[] pattern = {2, 4, 6, 7};
        toggleLock(settings, true);
        // A cancelled lock leaves the switch off.
        assertFalse(gestureSwitch(settings).isChecked());
        toggleLock(settings, false, pattern, pattern);
        assertTrue(gestureSwitch(settings).isChecked());
        assertTrue(lockEnabled(settings));
        toggleLock(settings, false, pattern);
        assertFalse(gestureSwitch(settings).isChecked());
        assertFalse(lockEnabled(settings));
    }

    @Test
    public void praiseAndContactStartOnlyWhatResolves() {
        // Built directly, since these entries need nothing from the main screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, PRAISE);
        click(settings, CONTACT);
        // While nothing resolves the market or mail intents, neither tap starts an activity.
        assertNull(shadowOf(settings).getNextStartedActivity());
        ShadowPackageManager pm = shadowOf(settings.getPackageManager());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + settings.getPackageName()));
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
        for (Intent intent : new Intent[]{market, mail}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "other.app";
            info.activityInfo.name = "other.app.Main";
            // Registering a resolver for each intent makes it resolvable. After that, the same
            // taps must start it; only the data URIs are compared.
            pm.addResolveInfoForIntent(intent, info);
        }
        click(settings, PRAISE);
        assertEquals(market.getData(), shadowOf(settings).getNextStartedActivity().getData());
        click(settings, CONTACT);
        assertEquals(mail.getData(), shadowOf(settings).getNextStartedActivity().getData());
    }

    private static int toolbarColor(Activity activity, int toolbar) {
        // Assumes the toolbar background is a ColorDrawable; any other drawable throws
        // ClassCastException here.
        return ((ColorDrawable) activity.findViewById(toolbar).getBackground()).getColor();
    }

    @Test
    public void nightModeRecoloursOpenScreensAndThoseStartedAfterwards() {
        // The toolbar colours expected with night mode on and off, in the order the loop toggles
        // it.
        int dark = 0xFF263238, light = 0xFF00897B;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_setting, 0);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        // The main screen is paused and stopped, as it would be behind settings, so the checks
        // cover a screen that is not in front.
        main.pause().stop();
        for (int color : new int[]{dark, light}) {
            click(settings.get(), NIGHT);
            // Idling runs whatever the toggle posted before the colours are read.
            shadowOf(Looper.getMainLooper()).idle();
            // the settings screen, the main screen behind it and screens started afterwards
            assertEquals(color, toolbarColor(settings.get(), R.id.toolbar_settings));
            assertEquals(color, toolbarColor(main.get(), R.id.toolbar));
            // Screens started from the drawer after the toggle must come up in the new colour too.
            assertEquals(color, toolbarColor(fromDrawer(main.get(), R.id.nav_about, AboutActivity.class), R.id.about_page_toolbar));
            assertEquals(color, toolbarColor(fromDrawer(main.get(), R.id.nav_setting, SettingsActivity.class), R.id.toolbar_settings));
        }
        // A third tap leaves night mode on for the restart check below.
        click(settings.get(), NIGHT);

        // at start: the main screen takes up the stored night setting and comes back dark
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main.get()).getBoolean("settings_key_night", false));
        // Resetting the global mode means the new MainActivity can only turn dark by reading the
        // stored preference itself.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dark, toolbarColor(start.get(), R.id.toolbar));
    }
}
