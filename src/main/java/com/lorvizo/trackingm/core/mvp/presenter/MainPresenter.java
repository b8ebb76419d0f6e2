package com.lorvizo.trackingm.core.mvp.presenter;

/**
 * Main menu actions; each loads what its section needs and then opens it.
 */
public interface MainPresenter extends Presenter {
    void onLogOutButtonClick();

    void onGroupsButtonClick();

    void onTrackButtonClick();

    void onGeoItemsButtonCkick();

    void onNotificationsButtonClick();

    void onDriverQualityButtonClick();

    void onReportsButtonClick();

    void onMapButtonClick();
}
