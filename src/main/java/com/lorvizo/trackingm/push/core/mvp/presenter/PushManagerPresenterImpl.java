/*
 * Drives the server-side push actions: registering and removing the device token, and downloading
 * notifications for the view's time range into the local Realm database. Each action first checks
 * that the view has push notifications enabled, then cancels whatever the single shared
 * subscription holds, so starting one action stops observing any earlier one. Requests run on the
 * io scheduler and results come back on the main thread, where the presenter's own Realm instance
 * lives. onStop releases both.
 */
package com.lorvizo.trackingm.push.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.push.core.mvp.model.Model;
import com.lorvizo.trackingm.push.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.push.core.mvp.model.data.Notification;
import com.lorvizo.trackingm.push.core.mvp.view.PushManagerView;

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

public class PushManagerPresenterImpl implements PushManagerPresenter {

    private final static Logger logger = LoggerFactory.getLogger( PushManagerPresenterImpl.class );

    private Model model;
    private PushManagerView view;
    private Realm db;

    private Subscription subscription = Subscriptions.empty();

    public PushManagerPresenterImpl( Context context, PushManagerView view ) {
        this.view = view;
        this.model = new ModelImpl();
        this.db = Realm.getDefaultInstance();
    }

    @Override
    public void onStop() {
        if ( !subscription.isUnsubscribed() ) subscription.unsubscribe();
        if ( !db.isClosed() ) db.close();
    }

    @Override
    public void onAddPushToken() {
        // When notifications are disabled nothing happens and no error is shown, unlike the other
        // two actions.
        if ( view.isShowPushNotify() ) {
            if ( !subscription.isUnsubscribed() ) subscription.unsubscribe();
            // The app identifier is the fixed string example-app, the same value that the load and
            // remove calls send.
            this.subscription = model.addPush( view.getLogin(), view.getPassword(), view.getToken(), "example-app" )
                    .subscribeOn( Schedulers.io() )
                    .observeOn( AndroidSchedulers.mainThread() )
                    .subscribe( new Observer<Void>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError( Throwable e ) {
                            logger.error( Log.getStackTraceString( e ));
                            view.showError( e.getMessage() );
                        }

                        // A successful registration produces no view update; only failures reach
                        // the view.
                        @Override
                        public void onNext( Void data ) {

                        }
                    } );
        }
    }

    @Override
    public void onLoadNotifications() {
        if ( view.isShowPushNotify()) {
            if ( !subscription.isUnsubscribed() ) subscription.unsubscribe();
            this.subscription = model.listPush( view.getLogin(), view.getPassword(), view.getToken(), "example-app", view.getTimeFrom(), view.getTimeTo() )
                    .subscribeOn( Schedulers.io() )
                    .observeOn( AndroidSchedulers.mainThread() )
                    .doOnNext( new Action1<Notification[]>() {
                        @Override
                        public void call( final Notification[] notifications ) {
                            // The write runs on a background Realm passed in as realm, and
                            // copyToRealmOrUpdate upserts by id, so fetching the same range twice
                            // leaves one row per notification.
                            db.executeTransactionAsync( new Realm.Transaction() {
                                @Override
                                public void execute( Realm realm ) {
                                    realm.copyToRealmOrUpdate( Arrays.asList( notifications ));
                                }
                            } );
                        }
                    } )
                    .subscribe( new Observer<Notification[]>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError( Throwable e ) {
                            logger.error( Log.getStackTraceString( e ));
                            view.showError( e.getMessage() );
                        }

                        @Override
                        public void onNext( Notification[] data ) {
                            // Runs as soon as the asynchronous write is queued, not after it
                            // commits, so the stored rows may appear a moment later through the
                            // list query's change updates.
                            view.showNotifications();
                        }
                    } );
        } else {
            view.showError( "You must enable push notifications" );
        }
    }

    @Override
    public void onRemovePushToken() {
        if ( view.isShowPushNotify() ) {
            if ( !subscription.isUnsubscribed() ) subscription.unsubscribe();
            // Sends the same credential and token fields as registration; only the service name
            // differs.
            this.subscription = model.delPush( view.getLogin(), view.getPassword(), view.getToken(), "example-app" )
                    .subscribeOn( Schedulers.io() )
                    .observeOn( AndroidSchedulers.mainThread() )
                    .subscribe( new Observer<Void>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError( Throwable e ) {
                            logger.error( Log.getStackTraceString( e ));
                            view.showError( e.getMessage() );
                        }

                        @Override
                        public void onNext( Void data ) {
                            view.showRemoveToken();
                        }
                    } );
        } else {
            // With notifications disabled, the token is treated as already removed and the view is
            // told so without a request.
            view.showRemoveToken();
        }
    }
}
