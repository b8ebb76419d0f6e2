/*
 * Declares the lifecycle hooks for restoring a login session and stopping work.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface Presenter {

    void onRestoreSession();

    void onStop();

}
