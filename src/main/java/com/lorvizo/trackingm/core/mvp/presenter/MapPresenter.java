package com.lorvizo.trackingm.core.mvp.presenter;

/**
 * Map screen actions: unit markers, a stored track, or one geo item.
 */
public interface MapPresenter extends Presenter {
    void onSyncUnits();

    void onLoadMessages();

    void onLoadGeoItem();
}
