package com.lorvizo.trackingm.core.mvp.presenter;

/**
 * Track screen actions: list the units and build the track of one of them.
 */
public interface TrackPresenter extends Presenter {
    void onGetUnits();

    void onGetMessages();
}
