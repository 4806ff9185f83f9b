/*
 * Shows a pattern-lock screen that either records a new unlock pattern or checks an entered one
 * against the stored one, chosen by an intent flag read in onCreate. Every pattern event from the
 * lock view's reactive stream goes to handleSetupPattern or verifyPattern. Both turn the pattern
 * into a string and then store or compare its SHA-1 hex digest under one shared-preferences key,
 * so the two paths must keep the same conversion and hash. A success plays an animation, sets
 * RESULT_OK and finishes. A static unlock timestamp lets needsUnlock tell other screens whether
 * the last unlock is more than ten seconds old.
 */
package me.pqpo.cardmanger.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.rxpatternlockview.RxPatternLockView;
import com.andrognito.rxpatternlockview.events.PatternLockCompoundEvent;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;

import io.reactivex.functions.Consumer;
import me.pqpo.cardmanger.BaseActivity;
import me.pqpo.cardmanger.R;

public class GestureLockActivity extends BaseActivity {

    private PatternLockView patternLockView;
    private LottieAnimationView animationView;
    private TextView tipsView;

    /**
     * Static, so one value is shared by every caller of needsUnlock and lasts only as long as the
     * process. Starting at 0 makes the first check after launch always report that an unlock is
     * needed.
     */
    private static long lastUnlockTime = 0;

    /**
     * inSetMode picks setup or verify for each pattern. firstPattern holds the first setup entry
     * until it is confirmed, and an empty value means none has been recorded yet.
     */
    private boolean inSetMode = false;
    private boolean canCancel = false;
    private String firstPattern = "";

    public static Intent createIntent(Context context) {
        return createIntent(context, false);
    }

    /**
     * Only the set flag is put here. The cancel extra that onCreate reads is not, so intents built
     * by these helpers open a screen with no cancel button that ignores back.
     */
    public static Intent createIntent(Context context, boolean isSetting) {
        Intent intent = new Intent(context, GestureLockActivity.class);
        intent.putExtra("IN_SET", isSetting);
        return intent;
    }

    @Override
    @SuppressLint("CheckResult")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inSetMode = getIntent().getBooleanExtra("IN_SET", false);
        canCancel = getIntent().getBooleanExtra("CAN_CANCEL", false);
        setContentView(R.layout.activity_gesture_lock);
        tipsView = findViewById(R.id.pattern_lock_tips);
        animationView = findViewById(R.id.animation_view);
        patternLockView = findViewById(R.id.pattern_lock_view);
        patternLockView.setEnableHapticFeedback(true);
        // Each emitted event goes to exactly one of the two handlers, based on the mode fixed
        // above.
        RxPatternLockView.patternChanges(patternLockView).subscribe(new Consumer<PatternLockCompoundEvent>() {
            @Override
            public void accept(PatternLockCompoundEvent pattern) {
                if (inSetMode) {
                    handleSetupPattern(pattern);
                } else {
                    verifyPattern(pattern);
                }
            }
        });
        if (canCancel) {
            View cancelView = findViewById(R.id.pattern_tv_cancel);
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void verifyPattern(PatternLockCompoundEvent pattern) {
        int eventType = pattern.getEventType();
        // event type 2: the pattern has been completed
        if (eventType == 2) {
            String patternString = PatternLockUtils.patternToString(patternLockView, pattern.getPattern());
            String savedPassword = getSavedPassword();
            // The stored value is a digest, so the entered pattern is hashed the same way before
            // comparing. If no pattern was ever saved, getSavedPassword returns its empty default,
            // which no hex digest equals, so every entry fails.
            if (savedPassword != null && savedPassword.equals(EncryptUtils.encryptSHA1ToString(patternString))) {
                runAfterAnimation(new Runnable() {
                    @Override
                    public void run() {
                        setResult(Activity.RESULT_OK);
                        finish();
                        // The timestamp is taken when this delayed runnable runs, about 500 ms
                        // after the match, not at the moment of the match.
                        lastUnlockTime = System.currentTimeMillis();
                    }
                });
            } else {
                // show the pattern as wrong
                patternLockView.setViewMode(2);
                tipsView.setText("密码错误，请重新输入");
                // The wrong pattern stays visible in its error state for 500 ms before it is
                // cleared.
                patternLockView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        patternLockView.clearPattern();
                    }
                }, 500);
            }
        }
    }

    /**
     * The action runs after a fixed 500 ms delay, whatever the animation's real length.
     */
    private void runAfterAnimation(Runnable action) {
        animationView.playAnimation();
        animationView.postDelayed(action, 500);
    }

    private void handleSetupPattern(PatternLockCompoundEvent pattern) {
        int eventType = pattern.getEventType();
        // event type 2: the pattern has been completed
        if (eventType == 2) {
            String patternString = PatternLockUtils.patternToString(patternLockView, pattern.getPattern());
            // An empty firstPattern means this is the first entry; otherwise this entry is the
            // confirmation.
            if (TextUtils.isEmpty(firstPattern)) {
                // A first entry whose string is shorter than 4 characters is cleared and not kept,
                // so the user stays on the first step.
                if (StringUtils.length(patternString) < 4) {
                    ToastUtils.showShort("至少连接4个点");
                    patternLockView.clearPattern();
                } else {
                    firstPattern = patternString;
                    tipsView.setText("请再次输入确认");
                    patternLockView.clearPattern();
                }
            } else {
                // On a match, the digest is written before the animation starts. On a mismatch,
                // firstPattern is reset so setup starts over from the first entry.
                if (firstPattern.equals(patternString)) {
                    SPUtils.getInstance().put(PREFS_KEY_PWD, EncryptUtils.encryptSHA1ToString(patternString));
                    runAfterAnimation(new Runnable() {
                        @Override
                        public void run() {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                } else {
                    ToastUtils.showShort("两次输入不一致，请重新设置");
                    firstPattern = "";
                    patternLockView.clearPattern();
                    tipsView.setText("请输入手势密码");
                }
            }
        }
    }

    private final static String PREFS_KEY_PWD = "SP_PWD";

    public static String getSavedPassword() {
        return SPUtils.getInstance().getString(PREFS_KEY_PWD, "");
    }

    /**
     * Example: after an unlock at time T, a call at T+9 s returns false and one at T+11 s returns
     * true. The lock screen itself never reports that it needs an unlock.
     */
    public static boolean needsUnlock(Activity activity) {
        return !(activity instanceof GestureLockActivity) && System.currentTimeMillis() - lastUnlockTime > 10 * 1000L;
    }

    public static void updateUnlockTime() {
        lastUnlockTime = System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing unless cancelling was allowed, so the screen stays open until a
        // pattern succeeds.
        if (canCancel) {
            super.onBackPressed();
        }
    }
}
