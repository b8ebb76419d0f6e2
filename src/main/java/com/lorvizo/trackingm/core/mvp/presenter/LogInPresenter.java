/*
 * Login screen actions: submit credentials and load available servers.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface LogInPresenter extends Presenter {

    void onLogInButtonClick();

    void onLoadServers();
}
