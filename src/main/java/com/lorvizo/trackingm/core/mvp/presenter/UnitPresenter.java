package com.lorvizo.trackingm.core.mvp.presenter;

/**
 * Single-unit screen actions: unit info, commands and the related screens.
 */
public interface UnitPresenter extends Presenter {
    void onGetUnitInfo();

    void onExecCommand();

    void onDriverQualityButtonClick();

    void onReportsButtonClick();

    void onMapButtonClick();

    void onTrackButtonClick();
}
