/*
 * Shows the app's settings screen: a preference list hosted in a fragment, under a support Toolbar
 * that is inserted at runtime. Toggling the gesture lock does not flip the switch directly. It
 * launches the gesture activity for a result, and only when that activity returns OK are the
 * switch and the App-level flag flipped. Night mode switches skins immediately. The remaining
 * entries start an upgrade check, a market page or a mail composer.
 */
package me.pqpo.cardmanger.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import skin.support.SkinCompatManager;

import com.tencent.bugly.beta.Beta;

import me.pqpo.cardmanger.App;
import me.pqpo.cardmanger.R;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Inflates the toolbar layout into the delegate's root at index 0, so it sits above the
     * preference list. If that root is absent, no toolbar is added and only the up arrow is
     * requested on whatever action bar exists.
     */
    private void setupActionBar() {
        ViewGroup viewGroup = findViewById(R.id.action_bar_root);
        if (viewGroup != null) {
            View view = getLayoutInflater().inflate(R.layout.activity_settings, viewGroup, false);
            viewGroup.addView(view, 0);
            Toolbar toolbar = findViewById(R.id.toolbar_settings);
            toolbar.setTitle("设置");
            setSupportToolbar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The navigation icon behaves like the back key.
                    onBackPressed();
                }
            });
        }
        // actionBar is null when no toolbar could be installed, hence the check.
        ActionBar actionBar = getActionBarCompat();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, so the delegate has built the content that setupActionBar
        // searches.
        super.onCreate(savedInstanceState);
        setupActionBar();
        // replace swaps out a fragment the framework restored after recreation instead of stacking
        // a second one into the same container.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_content, new SettingsFragment())
                .commit();
    }

    /**
     * Holds the preferences found in pref_settings and is the click listener for the three plain
     * entries; the two switches get their own change listeners.
     */
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        SwitchPreference gestureLock;

        Preference checkUpdate;

        Preference praise;

        Preference connectDeveloper;

        SwitchPreference nightMode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 100 matches the one used when the gesture activity is started. On OK
            // the switch is inverted from its current state, which gives the value that was
            // requested, since the change listener rejected it. The App is then told the new
            // state. Any other result leaves both untouched.
            if (resultCode == Activity.RESULT_OK && requestCode == 100) {
                boolean checked = !gestureLock.isChecked();
                gestureLock.setChecked(checked);
                ((App) getActivity().getApplication()).setGestureLockEnabled(checked);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_settings);
            // Each key must exist in pref_settings, because the results are used below without
            // null checks.
            gestureLock = (SwitchPreference) findPreference("settings_key_gesture");
            checkUpdate = findPreference("settings_key_check_update");
            praise = findPreference("settings_key_praise");
            connectDeveloper = findPreference("settings_key_connect_developer");
            nightMode = (SwitchPreference) findPreference("settings_key_night");
            checkUpdate.setSummary("当前版本：v1.2.0");
            checkUpdate.setOnPreferenceClickListener(this);
            praise.setOnPreferenceClickListener(this);
            connectDeveloper.setOnPreferenceClickListener(this);
            gestureLock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        // Passes the requested state, e.g. true when turning the lock on, and
                        // marks the gesture screen as cancellable.
                        Intent intent = GestureLockActivity.createIntent(getActivity(), (boolean) newValue);
                        intent.putExtra("CAN_CANCEL", true);
                        startActivityForResult(intent, 100);
                    }
                    // The switch is toggled in onActivityResult once the gesture is confirmed.
                    return false;
                }
            });
            nightMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true lets this switch keep its new value, unlike the gesture lock;
                    // turning it on loads the night skin and turning it off restores the default
                    // theme.
                    if (newValue instanceof Boolean) {
                        if ((boolean) newValue) {
                            SkinCompatManager.getInstance().loadSkin("night", 1);
                        } else {
                            SkinCompatManager.getInstance().restoreDefaultTheme();
                        }
                    }
                    return true;
                }
            });
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Compares by identity against the fields set in onCreate. true marks the click as
            // handled, and false lets any other preference fall back to default handling.
            if (preference == checkUpdate) {
                Beta.checkUpgrade();
            } else if (preference == praise) {
                Intent marketIntent = new Intent();
                marketIntent.setAction(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                // The intent starts only when some installed app can handle it, so a device with
                // no matching app simply ignores the click instead of failing in startActivity.
                if (marketIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    getActivity().startActivity(marketIntent);
                }
            } else if (preference == connectDeveloper) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:support@mail.example"));
                // Same resolve check as the market link, applied to the mail intent.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    getActivity().startActivity(intent);
                }
            } else {
                return false;
            }
            return true;
        }
    }
}
