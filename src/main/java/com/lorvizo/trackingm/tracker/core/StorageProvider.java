package com.lorvizo.trackingm.tracker.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.lorvizo.trackingm.tracker.core.model.Position;
import com.github.pwittchen.reactivenetwork.library.Connectivity;
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Stores positions in Realm when black-box mode is on. While connected, it broadcasts unsent ones
 * every minute, and it marks them sent when the server acknowledges them.
 */
public class StorageProvider {

    private final Logger logger = LoggerFactory.getLogger(MainService.class);

    private Subscription subscriptionPositionsStorageProvider = Subscriptions.empty();
    private Subscription subscriptionBroadcastProvider = Subscriptions.empty();
    private Subscription subscriptionLocationProvider = Subscriptions.empty();
    private Subscription subscriptionNetworkStatus = Subscriptions.empty();

    private Context context;
    /**
     * A Realm instance is confined to the thread that opened it. onStart runs on the main thread,
     * and every callback here that touches db is delivered on it too.
     */
    private Realm db;

    private boolean blackBox;
    
    public StorageProvider(Context context, boolean blackBox) {
        this.context = context;
        this.blackBox = blackBox;
    }

    public void onStart() {
        db = Realm.getDefaultInstance();

        subscriptionBroadcastProvider = RxBroadcast.fromLocalBroadcast(context,
                new IntentFilter(context.getPackageName()))
                .doOnNext(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {

                        int flags = intent.getFlags();

                        try {
                            if (flags == MainService.NETWORK_PROVIDER) {

                                // Session broadcasts carry "session" rather than "packet".
                                // Switching on the resulting null string throws a
                                // NullPointerException, which the catch below ignores.
                                String packet = intent.getStringExtra("packet");
                                logger.error("PACKET: " + packet);

                                // mark acknowledged positions as sent and drop positions older than a day
                                switch (packet) {
                                    case "AD":
                                        final Position p = intent.getParcelableExtra("position");

                                        db.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                // copyToRealmOrUpdate matches by primary key. An
                                                // acknowledged position that was never stored, for
                                                // example with black-box mode off, is inserted
                                                // already marked sent.
                                                p.setSend(true);
                                                realm.copyToRealmOrUpdate(p);

                                                // Position times are fix times in milliseconds, so
                                                // the cutoff is the current time minus one day in ms.
                                                RealmResults<Position> realmResults = realm.where(Position.class)
                                                        .lessThan("time", System.currentTimeMillis() - 86400 * 1000)
                                                        .findAll();

                                                realmResults.deleteAllFromRealm();
                                            }
                                        });
                                        break;
                                    case "AB":
                                        final Position[] positions = (Position[]) intent.getParcelableArrayExtra("positions");

                                        if (positions != null) {
                                            db.executeTransaction(new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {
                                                    for (Position item : positions) {
                                                        // If no stored position has this time, findFirst
                                                        // returns null. The NullPointerException then makes
                                                        // executeTransaction roll back the whole batch
                                                        // before the outer catch swallows it.
                                                        Position position = realm.where(Position.class)
                                                                .equalTo("time", item.getTime())
                                                                .findFirst();

                                                        position.setSend(true);
                                                        realm.copyToRealmOrUpdate(position);
                                                    }

                                                    RealmResults<Position> realmResults = realm.where(Position.class)
                                                            .lessThan("time", System.currentTimeMillis() - 86400 * 1000)
                                                            .findAll();

                                                    realmResults.deleteAllFromRealm();
                                                }
                                            });
                                        }
                                        break;
                                }
                            }
                        } catch (NullPointerException error) {
                        }
                    }
                })
                .filter(new Func1<Intent, Boolean>() {
                    @Override
                    public Boolean call(Intent intent) {
                        return intent.getFlags() == MainService.BROADCAST_PROVIDER;
                    }
                })
                .subscribe();

        subscriptionLocationProvider = RxBroadcast.fromLocalBroadcast(context,
                new IntentFilter(context.getPackageName()))
                .filter(new Func1<Intent, Boolean>() {
                    @Override
                    public Boolean call(Intent intent) {
                        return intent.getFlags() == MainService.POSITION_PROVIDER;
                    }
                })
                .doOnNext(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {

                        // With black-box mode off nothing is stored here, so the periodic sync has
                        // nothing of its own to send.
                        if (blackBox) {
                            final Position position = intent.getParcelableExtra("position");

                            if (position != null) {
                                db.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        // A repeated position with the same primary key overwrites
                                        // the stored one instead of adding a duplicate.
                                        realm.copyToRealmOrUpdate(position);
                                    }
                                });
                            }
                        }
                    }
                })
                .subscribe();

        subscriptionNetworkStatus = ReactiveNetwork.observeNetworkConnectivity(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<Connectivity>() {
                            @Override
                            public void call(Connectivity connectivity) {

                                // Sync runs only while connected. Reconnecting restarts the timer,
                                // which loads at once.
                                if (connectivity.getState() == NetworkInfo.State.DISCONNECTED) {
                                    logger.error("NETWORK DISCONNECTED");
                                    onStopSyncBlackBox();
                                } else if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                                    logger.error("NETWORK CONNECTED");
                                    onStartSyncBlackBox();
                                }
                            }
                        }
                );
    }

    private void onStartSyncBlackBox() {

        // Any earlier timer is ended first, so repeated CONNECTED events never run two syncs at
        // once.
        if (!subscriptionPositionsStorageProvider.isUnsubscribed()) {
            subscriptionPositionsStorageProvider.unsubscribe();
        }

        // First load at zero delay, then one a minute. The timer runs on the main thread so db is
        // used on the thread that opened it.
        subscriptionPositionsStorageProvider = Observable.interval(0, 1, TimeUnit.MINUTES, AndroidSchedulers.mainThread())
                .map(new Func1<Long, RealmResults<Position>>() {
                    @Override
                    public RealmResults<Position> call(Long timer) {
                        logger.debug("LOAD POSITIONS");
                        return db.where(Position.class).equalTo("isSend", false).findAll();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        logger.error(Log.getStackTraceString(error));
                    }
                })
                .retry()
                .doOnNext(new Action1<RealmResults<Position>>() {
                    @Override
                    public void call(RealmResults<Position> results) {
                        // Counts are broadcast on every tick, even when nothing is pending,
                        // because this step comes before the empty-result filter. These intents
                        // carry no positions extra.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                    new Intent(context.getPackageName())
                                            .setFlags(MainService.STORAGE_PROVIDER)
                                            .putExtra("bboxCount", db.where(Position.class).equalTo("isSend", false).count())
                                            .putExtra("sendCount", db.where(Position.class).equalTo("isSend", true).count()));
                    }
                })
                .filter(new Func1<RealmResults<Position>, Boolean>() {
                    @Override
                    public Boolean call(RealmResults<Position> positions) {
                        return positions.size() > 0;
                    }
                })
                .doOnNext(new Action1<RealmResults<Position>>() {
                    @Override
                    public void call(RealmResults<Position> positions) {
                        logger.debug("REALM RESULT POSITIONS SIZE => " + positions.size());

                        // unsent positions are broadcast in batches of up to 20
                        List<Position> batchPositions = new ArrayList<>();

                        for (Position position: positions) {
                            // For example, 45 unsent positions go out as batches of 20, 20 and 5.
                            // The send after the loop always carries at least one position,
                            // because the filter above drops empty results.
                            if (batchPositions.size() < 20) {
                                batchPositions.add(position);
                            } else {
                                Intent intent = new Intent(context.getPackageName())
                                        .setFlags(MainService.STORAGE_PROVIDER)
                                        .putExtra("positions", batchPositions.toArray(new Position[batchPositions.size()]));
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                batchPositions.clear();
                                batchPositions.add(position);
                            }
                        }

                        Intent intent = new Intent(context.getPackageName())
                                .setFlags(MainService.STORAGE_PROVIDER)
                                .putExtra("positions", batchPositions.toArray(new Position[batchPositions.size()]));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                })
                .subscribe();
    }

    /**
     * Does nothing when no sync timer is running.
     */
    private void onStopSyncBlackBox() {

        if (!subscriptionPositionsStorageProvider.isUnsubscribed()) {
            subscriptionPositionsStorageProvider.unsubscribe();
        }
    }

    public void onStop() {

        onStopSyncBlackBox();

        if (!subscriptionBroadcastProvider.isUnsubscribed()) {
            subscriptionBroadcastProvider.unsubscribe();
        }

        if (!subscriptionLocationProvider.isUnsubscribed()) {
            subscriptionLocationProvider.unsubscribe();
        }

        if (!subscriptionNetworkStatus.isUnsubscribed()) {
            subscriptionNetworkStatus.unsubscribe();
        }

        // Realm is closed last, after every subscription that uses db has been ended.
        db.close();
    }
}
