package com.lorvizo.trackingm.core.mvp.presenter;

import com.lorvizo.trackingm.core.mvp.view.View;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * For retryWhen on a polling stream: each failed poll is shown on the main thread, and polling
 * starts again the given number of seconds later, so a failing server is not called in a tight
 * loop.
 */
class RetryAfterError implements Func1<Observable<? extends Throwable>, Observable<?>> {

    private final View view;
    private final int seconds;

    RetryAfterError(View view, int seconds) {
        this.view = view;
        this.seconds = seconds;
    }

    @Override
    public Observable<?> call(Observable<? extends Throwable> errors) {
        return errors.observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                view.showError(e.getMessage());
            }
        }).delay(seconds, TimeUnit.SECONDS);
    }
}
