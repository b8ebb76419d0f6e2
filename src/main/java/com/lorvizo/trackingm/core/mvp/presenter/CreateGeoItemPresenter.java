package com.lorvizo.trackingm.core.mvp.presenter;

/**
 * Presenter for the create-geozone screen.
 */
public interface CreateGeoItemPresenter extends Presenter {
    void onCreateGeoItem();
}
