/*
 * Base activity generic over its presenter, where onDestroy calls the presenter's onStop, when one
 * is set, before the platform teardown.
 */
package com.lorvizo.trackingm.core.mvp;

import android.support.v7.app.AppCompatActivity;

import com.lorvizo.trackingm.core.mvp.presenter.Presenter;

public class CoreActivity<P extends Presenter> extends AppCompatActivity {

    protected P presenter;

    @Override
    public void onDestroy() {
        if (presenter != null)
            presenter.onStop();

        super.onDestroy();
    }
}
