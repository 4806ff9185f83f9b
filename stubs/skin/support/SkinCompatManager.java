package skin.support;

import android.support.v7.app.AppCompatDelegate;

/*
 * Stand-in for skin-support's SkinCompatManager (skin.support), which is not served. Its built-in
 * "night" skin is the app's night resources (values-night under the DayNight theme), so loading it
 * hands on to AppCompat's night mode; screens that start or restart afterwards take it up.
 */
public class SkinCompatManager {

    private static final SkinCompatManager INSTANCE = new SkinCompatManager();

    public static SkinCompatManager getInstance() {
        return INSTANCE;
    }

    public void loadSkin(String skinName, int strategy) {
        if ("night".equals(skinName)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    public void restoreDefaultTheme() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
}
