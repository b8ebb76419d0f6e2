/*
 * Base activity that holds a push presenter and stops it when the activity is destroyed.
 */
package com.lorvizo.trackingm.push.core.mvp;

import android.support.v7.app.AppCompatActivity;

import com.lorvizo.trackingm.push.core.mvp.presenter.PushPresenter;

public class PushCoreActivity<P extends PushPresenter> extends AppCompatActivity {
    protected P presenter;

    @Override
    public void onDestroy() {
        // The presenter stays null if a subclass never sets it.
        if (presenter != null) {
            presenter.onStop();
        }
        super.onDestroy();
    }
}
