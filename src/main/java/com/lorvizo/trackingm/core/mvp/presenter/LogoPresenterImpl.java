/*
 * Loads the server list and restores the previous session for the start screen, without touching
 * any local database. onLoadServers converts the model's server array to a list before handing it
 * to the view. onRestoreSession logs in with the view's stored credentials and passes the new
 * Session on. Both share one subscription, so whichever is called later cancels the other, and
 * onStop only cancels it.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Server;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.view.LogoView;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class LogoPresenterImpl implements LogoPresenter {
    private static final Logger logger = LoggerFactory.getLogger(LogoPresenterImpl.class);

    private LogoView view;
    private Model model;

    /**
     * Starts empty, so the check before each new request never meets null.
     */
    private Subscription subscription = Subscriptions.empty();

    public LogoPresenterImpl(Context context, LogoView view) {
        this.view = view;
        this.model = new ModelImpl();
    }

    @Override
    public void onLoadServers() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        subscription = model
                .getServers()
                .map(new Func1<Server[], List<Server>>() {
                    @Override
                    public List<Server> call(Server[] servers) {
                        // The list is a fixed-size view over the array, not a copy.
                        return Arrays.asList(servers);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Server>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(Log.getStackTraceString(e));
                        view.showError(e.getMessage());
                    }

                    @Override
                    public void onNext(List<Server> data) {
                        view.showServers(data);
                    }
                });
    }

    @Override
    public void onRestoreSession() {
        // Calling this while servers are still loading drops the server list result.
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
        // There is no Realm here, so stopping only cancels the pending request, and results that
        // arrive later are not delivered to the view.
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();
    }
}
