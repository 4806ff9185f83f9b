package com.andrognito.rxpatternlockview;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.rxpatternlockview.events.PatternLockCompoundEvent;

import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

/*
 * Stand-in for RxPatternLockView (com.andrognito.rxpatternlockview), which is not served: the
 * view's pattern events as an Observable.
 */
public final class RxPatternLockView {

    public static Observable<PatternLockCompoundEvent> patternChanges(final PatternLockView view) {
        return new Observable<PatternLockCompoundEvent>() {
            @Override
            protected void subscribeActual(Observer<? super PatternLockCompoundEvent> observer) {
                Listener listener = new Listener(view, observer);
                observer.onSubscribe(listener);
                view.addPatternLockListener(listener);
            }
        };
    }

    private static final class Listener extends MainThreadDisposable implements PatternLockViewListener {

        private final PatternLockView view;
        private final Observer<? super PatternLockCompoundEvent> observer;

        Listener(PatternLockView view, Observer<? super PatternLockCompoundEvent> observer) {
            this.view = view;
            this.observer = observer;
        }

        private void emit(int eventType, List<PatternLockView.Dot> pattern) {
            if (!isDisposed()) {
                observer.onNext(new PatternLockCompoundEvent(eventType, pattern));
            }
        }

        @Override
        public void onStarted() {
            emit(0, Collections.<PatternLockView.Dot>emptyList());
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
            emit(1, progressPattern);
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            emit(2, pattern);
        }

        @Override
        public void onCleared() {
            emit(3, Collections.<PatternLockView.Dot>emptyList());
        }

        @Override
        protected void onDispose() {
            view.removePatternLockListener(this);
        }
    }
}
