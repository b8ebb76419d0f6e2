package com.lorvizo.trackingm.core.mvp.presenter;

/**
 * Server-list actions of the splash and server settings screens.
 */
public interface LogoPresenter extends Presenter {
    void onLoadServers();
}
