package com.lorvizo.trackingm.core.mvp.presenter;

/**
 * Driver-quality screen actions: list the units and run the request for one of them.
 */
public interface DriverQualityPresenter extends Presenter {
    void onGetUnits();

    void onExecDriverQuality();
}
