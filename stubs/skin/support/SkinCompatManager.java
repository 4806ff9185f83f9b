package skin.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;

import java.util.LinkedHashSet;
import java.util.Set;

/*
 * Stand-in for skin-support's SkinCompatManager (skin.support), which is not served. Its built-in
 * "night" skin is the app's night resources (values-night under the DayNight theme), so loading it
 * hands on to AppCompat's night mode, which screens created afterwards take up. Set up from the
 * Application, it also recreates the screens already shown when the skin changes, as the library
 * re-colours every open screen.
 */
public class SkinCompatManager implements Application.ActivityLifecycleCallbacks {

    private static SkinCompatManager instance = new SkinCompatManager();

    /** Screens that have started and are not destroyed. */
    private final Set<Activity> activities = new LinkedHashSet<>();

    public static SkinCompatManager withoutActivity(Application application) {
        instance = new SkinCompatManager();
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    public static SkinCompatManager getInstance() {
        return instance;
    }

    public void loadSkin(String skinName, int strategy) {
        // Any other name is ignored here, whereas skin-support loads whatever skin its strategy
        // finds, not only night.
        if ("night".equals(skinName)) {
            apply(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    public void restoreDefaultTheme() {
        apply(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private void apply(int nightMode) {
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
            for (Activity activity : activities) {
                activity.recreate();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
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
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
