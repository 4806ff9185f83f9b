/*
 * Opens the gesture lock screen whenever the app comes back to the foreground. A lifecycle
 * callback counts started activities, and the count rising from zero marks a return. A
 * configuration-change recreation also passes through zero, so the last stop records whether it
 * was one, and the next start skips the lock in that case. The saved switch is read once at
 * creation, and setGestureLockEnabled keeps it current afterwards. GestureLockActivity.needsUnlock
 * makes the final decision per activity.
 */
package me.pqpo.cardmanger;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.blankj.utilcode.util.Utils;

import me.pqpo.cardmanger.ui.GestureLockActivity;
import skin.support.SkinCompatManager;

public class App extends Application {

    /**
     * Starts from the saved "settings_key_gesture" preference, false when absent. After that only
     * setGestureLockEnabled changes it, so settings changes apply without a restart.
     */
    private boolean gestureLockEnabled;

    /**
     * Activities between onStart and onStop. Zero means no screen of the app is visible.
     */
    private int startedActivities;

    /** Whether the last screen to stop was only being recreated, which does not leave the app. */
    private boolean recreating;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        SkinCompatManager.withoutActivity(this);
        gestureLockEnabled = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("settings_key_gesture", false);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The first started activity, unless it replaces a recreated one, brings the app to the
                // foreground; then the lock is due.
                if (startedActivities++ == 0 && !recreating && gestureLockEnabled && GestureLockActivity.needsUnlock(activity)) {
                    // Started from the activity that is coming up, so the lock opens on top of it.
                    activity.startActivity(GestureLockActivity.createIntent(activity));
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Overwritten on every stop, so only the most recent stop counts. Example: one
                // screen is rotated. Its stop sets this to true and drops the count from 1 to 0.
                // The new instance then starts at 0 but opens no lock.
                recreating = activity.isChangingConfigurations();
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Lets the settings screen turn the lock on or off for the running process.
     */
    public void setGestureLockEnabled(boolean enabled) {
        gestureLockEnabled = enabled;
    }
}
