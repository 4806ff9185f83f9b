package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), which is not served: asks the system
 * for permissions through a headless fragment and emits one Permission per name. Only the members
 * this app calls.
 */
public class RxPermissions {

    private static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Granted permissions are emitted at once; the others after the system's answer.
     */
    public Observable<Permission> requestEach(String... permissions) {
        List<Observable<Permission>> answers = new ArrayList<>();
        List<String> asked = new ArrayList<>();
        RequestFragment fragment = null;
        for (String name : permissions) {
            if (ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED) {
                answers.add(Observable.just(new Permission(name, true, false)));
            } else {
                if (fragment == null) {
                    fragment = getFragment();
                }
                PublishSubject<Permission> subject = PublishSubject.create();
                fragment.subjects.put(name, subject);
                answers.add(subject);
                asked.add(name);
            }
        }
        if (!asked.isEmpty()) {
            // The system is asked as soon as requestEach runs, whereas RxPermissions asks only
            // once the returned Observable is subscribed.
            fragment.requestPermissions(asked.toArray(new String[0]), REQUEST_CODE);
        }
        // Answers come out in the order they arrive, whereas RxPermissions concatenates them in
        // the order the names were given.
        return Observable.merge(answers);
    }

    private RequestFragment getFragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    public static class RequestFragment extends Fragment {

        final Map<String, PublishSubject<Permission>> subjects = new HashMap<>();

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            for (int i = 0; i < permissions.length; i++) {
                PublishSubject<Permission> subject = subjects.remove(permissions[i]);
                if (subject != null) {
                    boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    subject.onNext(new Permission(permissions[i], granted,
                        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])));
                    subject.onComplete();
                }
            }
        }
    }
}
