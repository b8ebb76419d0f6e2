package com.lorvizo.trackingm.core.mvp.presenter;

/**
 * Presenter for the group list.
 */
public interface GroupsPresenter extends Presenter {
    void onGetGroups();
}
