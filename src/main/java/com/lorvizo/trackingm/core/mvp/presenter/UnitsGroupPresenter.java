/*
 * Presenter contract for a group's unit list, adding one load action.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

public interface UnitsGroupPresenter extends Presenter {
    void onGetGroups();
}
