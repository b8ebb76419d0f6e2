package com.lorvizo.trackingm.core.mvp.presenter;

/**
 * Presenter for the geozone list.
 */
public interface GeoItemsPresenter extends Presenter {
    void onGetGeoItems();
}
