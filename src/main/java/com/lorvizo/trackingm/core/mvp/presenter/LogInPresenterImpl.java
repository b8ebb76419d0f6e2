/*
 * Drives the login screen: it loads the server list, logs in with the entered credentials and
 * restores a session. A fresh login clears the whole local Realm before the view receives the new
 * Session, while onRestoreSession logs in the same way but keeps stored data. All calls share one
 * subscription, so loading servers and logging in cancel each other. onStop closes the Realm
 * opened in the constructor.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Server;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.view.LogInView;

import io.realm.Realm;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class LogInPresenterImpl implements LogInPresenter {
    private static final Logger logger = LoggerFactory.getLogger(LogInPresenterImpl.class);

    private LogInView view;
    private Model model;

    private Subscription subscription = Subscriptions.empty();

    /**
     * Used only to wipe stored data after a successful login, and closed in onStop.
     */
    private Realm db;

    public LogInPresenterImpl(Context context, LogInView view) {
        this.view = view;
        this.model = new ModelImpl();
        this.db = Realm.getDefaultInstance();
    }

    @Override
    public void onLogInButtonClick() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        subscription = model
                .login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Session>() {
                    @Override
                    public void call(Session session) {
                        db.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // deleteAll removes every object of every model class, including
                                // units, groups and geo items cached from an earlier server or
                                // account.
                                realm.deleteAll();
                            }
                        });
                    }
                })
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
                        view.showSession(data);
                    }
                });
    }

    @Override
    public void onLoadServers() {
        // Shares the subscription with login, so loading servers while a login is pending cancels
        // that login.
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        subscription = model
                .getServers()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Server[]>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        view.showError(e.getMessage());
                    }

                    @Override
                    public void onNext(Server[] data) {
                        // Arrays.asList wraps the array in a fixed-size list, so the view cannot
                        // add or remove entries through it.
                        view.showServers(Arrays.asList(data));
                    }
                });
    }

    @Override
    public void onRestoreSession() {
        // Unlike onLogInButtonClick, no local data is deleted here, and the result goes to
        // showRestoreSession instead of showSession.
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
        // The guard skips close when the Realm is already closed, so onStop can run more than
        // once.
        if (!db.isClosed()) db.close();
    }
}
