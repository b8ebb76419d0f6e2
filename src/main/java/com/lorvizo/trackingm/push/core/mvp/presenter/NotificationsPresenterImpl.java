/*
 * Shows notifications from the local Realm database. Each request cancels the previous query
 * subscription, then runs an asynchronous query for records whose message contains the view's
 * filter, sorted by timeMsg. One Realm instance is owned from construction until onStop closes it,
 * so onStop must be the last call.
 */
package com.lorvizo.trackingm.push.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.push.core.mvp.model.Model;
import com.lorvizo.trackingm.push.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.push.core.mvp.model.data.Notification;
import com.lorvizo.trackingm.push.core.mvp.view.NotificationsView;

import io.realm.Realm;
import io.realm.RealmResults;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

public class NotificationsPresenterImpl implements NotificationsPresenter {

    private final static Logger logger = LoggerFactory.getLogger( NotificationsPresenterImpl.class );

    private Model model;
    private NotificationsView view;
    private Realm db;

    /**
     * Starts as an empty subscription so the unsubscribe checks need no null test.
     */
    private Subscription subscription = Subscriptions.empty();

    public NotificationsPresenterImpl( Context context, NotificationsView view ) {
        this.view = view;
        this.model = new ModelImpl();
        this.db = Realm.getDefaultInstance();
    }

    @Override
    public void onStop() {
        if ( !subscription.isUnsubscribed()) subscription.unsubscribe();
        // Unsubscribing first removes the query's change listener while the Realm is still open.
        if ( !db.isClosed() ) db.close();
    }

    @Override
    public void onGetNotifications() {
        if ( !subscription.isUnsubscribed()) subscription.unsubscribe();
        // Realm's contains is case-sensitive by default, so a filter of low matches Battery low
        // but not LOW.
        this.subscription = db.where( Notification.class )
                .contains( "message", view.getFilter() )
                .findAllSortedAsync( "timeMsg" )
                .asObservable()
                .subscribeOn( AndroidSchedulers.mainThread() )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe( new Observer<RealmResults<Notification>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError( Throwable e ) {
                        logger.error( Log.getStackTraceString( e ));
                        view.showError( e.getMessage() );
                    }

                    @Override
                    public void onNext( RealmResults<Notification> data ) {
                        // Called again whenever the matching rows change, for instance after
                        // PushManagerPresenterImpl writes fetched notifications.
                        view.showData( data );
                    }
                } );
    }

}
