// Stand-in for RxPermissions 0.x (com.tbruyelle.rxpermissions.RxPermissions, RxJava 1): answers
// from the platform's permission check, without asking the user: true iff every permission named
// is granted at the moment of the subscription (request) or of each upstream item (ensure).
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import rx.Observable;
import rx.functions.Func1;

public class RxPermissions {

    private static RxPermissions instance;

    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    public static synchronized RxPermissions getInstance(Context context) {
        if (instance == null) {
            instance = new RxPermissions(context.getApplicationContext());
        }
        return instance;
    }

    /** Emits once, at subscription, whether all the permissions are granted. */
    public Observable<Boolean> request(String... permissions) {
        return Observable.just((Object) null).compose(ensure(permissions));
    }

    /** Maps each upstream item (e.g. a click) to whether all the permissions are granted then. */
    public Observable.Transformer<Object, Boolean> ensure(final String... permissions) {
        return new Observable.Transformer<Object, Boolean>() {
            @Override
            public Observable<Boolean> call(Observable<Object> trigger) {
                return trigger.map(new Func1<Object, Boolean>() {
                    @Override
                    public Boolean call(Object item) {
                        return isGranted(permissions);
                    }
                });
            }
        };
    }

    private boolean isGranted(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
