package com.lorvizo.trackingm.push.core.mvp.presenter;

/**
 * Lifecycle call every push presenter handles; onStop releases its resources.
 */
public interface PushPresenter {

    void onStop();

}
