package com.lorvizo.trackingm.core.mvp.presenter;

/**
 * Report screen: loads the objects and report templates for the chosen report type.
 */
public interface ReportPresenter extends Presenter {
    void onLoadData();
}
