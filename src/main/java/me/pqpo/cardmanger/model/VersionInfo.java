/*
 * Wraps a version record read through inherited getters, and limits how often an update check
 * runs, using timestamps kept in SPUtils preferences. checkUpdate starts a check only after ten
 * minutes have passed since the last one. Its callback records the check time and shows the update
 * dialog only after two hours have passed since the stored cancel time. It then stores the new
 * version name, or an empty string when no info arrives.
 */
package me.pqpo.cardmanger.model;

import android.content.Context;

import com.b.a.e;
import com.b.a.t;
import com.blankj.utilcode.util.SPUtils;
import me.pqpo.cardmanger.d.UpdateDialog;
import me.pqpo.cardmanger.d.VersionChecker;

@e(a = "VersionManager")
public class VersionInfo extends t {
    public static final String KEY_LAST_CHECK_TIME = "LAST_CHECK_TIME";
    public static final String KEY_CANCEL_UPDATE_TIME = "CANCEL_UPDATE_TIME";

    public static final String KEY_NEW_VERSION = "KEY_NEW_VERSION";

    public int getVersionCode() {
        return getInt("versionCode");
    }

    public String getVersionName() {
        return getString("versionName");
    }

    public String getDescription() {
        return getString("description");
    }

    public boolean isRelease() {
        return getBoolean("isRelease");
    }

    public static void checkUpdate(final Context context) {
        if (showCheckUpdate()) {
            VersionChecker.checkVersion(new VersionCallback() {
                @Override
                public void onUpdate(VersionInfo info) {
                    // The time is recorded before the null check, so a check that returns nothing
                    // also starts the ten-minute wait.
                    SPUtils.getInstance().put(KEY_LAST_CHECK_TIME, System.currentTimeMillis());
                    if (info != null) {
                        if (showShowDialog()) {
                            UpdateDialog.show(context, info.getVersionName(), info.getDescription());
                        }
                        SPUtils.getInstance().put(KEY_NEW_VERSION, info.getVersionName());
                    } else {
                        // Null info clears any version name stored earlier.
                        SPUtils.getInstance().put(KEY_NEW_VERSION, "");
                    }
                }
            });
        }
    }

    public static boolean showCheckUpdate() {
        long lastCheck = SPUtils.getInstance().getLong(KEY_LAST_CHECK_TIME, 0L);
        // 10 * 60 * 1000 = 600000 ms. With no stored time the default 0 lets the first check pass.
        return System.currentTimeMillis() - lastCheck > 10 * 60 * 1000;
    }

    public static boolean showShowDialog() {
        long lastCancel = SPUtils.getInstance().getLong(KEY_CANCEL_UPDATE_TIME, 0L);
        // 120 * 60 * 1000 = 7200000 ms, which is two hours.
        return System.currentTimeMillis() - lastCancel > 120 * 60 * 1000;
    }

    public interface VersionCallback {
        void onUpdate(VersionInfo info);
    }
}
