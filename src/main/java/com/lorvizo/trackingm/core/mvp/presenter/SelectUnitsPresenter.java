package com.lorvizo.trackingm.core.mvp.presenter;

/**
 * Presenter for the list of units to show on the map.
 */
public interface SelectUnitsPresenter extends Presenter {
    void onGetUnits();
}
