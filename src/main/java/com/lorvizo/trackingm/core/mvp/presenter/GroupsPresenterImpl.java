/*
 * Lists stored groups, optionally narrowed by a name filter from the view, and can log in again to
 * restore the session. onGetGroups queries Realm asynchronously, sorted by name, and keeps sending
 * each new result set to the view as group data changes. The single subscription field means any
 * new call stops the previous one. onStop closes the Realm obtained in the constructor, so it must
 * be the last call.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.view.GroupsView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class GroupsPresenterImpl implements GroupsPresenter {
    private static final Logger logger = LoggerFactory.getLogger(GroupsPresenterImpl.class);

    private GroupsView view;
    private Model model;

    /**
     * Holds whichever operation is currently running; every request method cancels it before
     * replacing it.
     */
    private Subscription subscription = Subscriptions.empty();

    private Realm db;

    public GroupsPresenterImpl(Context context, GroupsView view) {
        this.view = view;
        this.model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onGetGroups() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        RealmQuery<Group> query = db.where(Group.class);
        // Filtering applies only to a non-null, non-empty string. With "Bus", a name such as "Bus
        // fleet" matches while "bus fleet" does not, since contains compares case-sensitively by
        // default.
        if (null != view.getFilter() && !view.getFilter().equals("")) {
            query.contains("name", view.getFilter());
        }

        // The results observable does not complete by itself, so this subscription stays live and
        // keeps updating the view until it is cancelled.
        subscription = query
                .findAllSortedAsync("name")
                .asObservable()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RealmResults<Group>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        view.showError(e.getMessage());
                    }

                    @Override
                    public void onNext(RealmResults<Group> data) {
                        view.showData(data);
                    }
                });
    }

    @Override
    public void onRestoreSession() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        subscription = model
                .login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Session>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        view.showError(e.getMessage());
                    }

                    @Override
                    public void onNext(Session data) {
                        view.showRestoreSession(data);
                    }
                });
    }

    @Override
    public void onStop() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();
        if (!db.isClosed()) db.close();
    }
}
