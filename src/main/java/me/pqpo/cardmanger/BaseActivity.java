/*
 * Common base for the app's screens. It registers with the default EventBus only when the subclass
 * has a public @Subscribe method, and unregisters on destroy. On destroy it also drops anything
 * still queued on the screen's handler. applySchedulers gives a transformer for compose(): work
 * subscribes on the io scheduler and results arrive on the main thread. The same transformer fits
 * Observable, Maybe and Completable streams.
 */
package me.pqpo.cardmanger;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class BaseActivity extends RxAppCompatActivity {

    /**
     * Bound to the thread that constructs the activity. Everything posted to it is removed in
     * onDestroy, so delayed work never runs on a destroyed screen.
     */
    protected Handler handler = new Handler();

    /**
     * Remembered from onCreate so onDestroy unregisters exactly when a registration happened.
     */
    private boolean subscribed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus refuses a class without @Subscribe methods, so only screens that have one join.
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                subscribed = true;
            }
        }
        if (subscribed) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (subscribed) {
            EventBus.getDefault().unregister(this);
        }
        // A null token removes every pending callback and message, whatever it was posted with.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs the work on the io scheduler and hands the result to the main thread.
     */
    public <T> SchedulersTransformer<T> applySchedulers() {
        // The transformer holds no state. A new one per call only fixes T, as in
        // observable.compose(this.<List<Card>>applySchedulers()).
        return new SchedulersTransformer<>();
    }

    public void showSoftInput(View view) {
        // showSoftInput acts on the focused view, so focus is requested first.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no input method service, nothing happens.
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Implements all three transformer interfaces, so one object serves compose() on Observable,
     * Maybe and Completable.
     */
    public static class SchedulersTransformer<T> implements ObservableTransformer<T, T>,
            MaybeTransformer<T, T>, CompletableTransformer {

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            // subscribeOn decides where the upstream work runs. observeOn moves only what comes
            // after it, so the subscriber always runs on the main thread.
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public MaybeSource<T> apply(Maybe<T> upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public CompletableSource apply(Completable upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }
    }
}
