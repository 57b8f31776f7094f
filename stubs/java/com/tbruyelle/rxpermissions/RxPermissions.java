/*
 * Stand-in for RxPermissions (RxJava 1): emits once whether all the requested permissions are
 * granted, asking the user through a headless fragment when some are not.
 */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import rx.Observable;
import rx.subjects.PublishSubject;

public class RxPermissions {
    static final String TAG = "RxPermissions";
    private final Context mContext;

    private RxPermissions(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new instance in this stub, whereas the library's getInstance hands back
     * one shared instance.
     */
    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public Observable<Boolean> request(String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= mContext.checkPermission(permission, Process.myPid(), Process.myUid())
                    == PackageManager.PERMISSION_GRANTED;
        }
        if (granted || !(mContext instanceof Activity)) {
            return Observable.just(granted);
        }
        RequestFragment fragment = new RequestFragment();
        ((Activity) mContext).getFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        fragment.requestPermissions(permissions, 42);
        return fragment.mResult.first();
    }

    public static class RequestFragment extends Fragment {
        final PublishSubject<Boolean> mResult = PublishSubject.create();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length == permissions.length;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            mResult.onNext(granted);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
