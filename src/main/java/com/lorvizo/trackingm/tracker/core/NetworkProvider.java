package com.lorvizo.trackingm.tracker.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.lorvizo.trackingm.tracker.core.model.Position;
import com.lorvizo.trackingm.tracker.core.network.ClientController;
import com.github.pwittchen.reactivenetwork.library.Connectivity;
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Bridges local broadcasts and ClientController. Positions from LocationProvider and batches from
 * StorageProvider go to the server. Session changes and server answers are broadcast back flagged
 * NETWORK_PROVIDER.
 */
public class NetworkProvider {

    private final Logger logger = LoggerFactory.getLogger(MainService.class);

    private Subscription subscriptionBroadcastProvider = Subscriptions.empty();
    private Subscription subscriptionNetworkStatus = Subscriptions.empty();

    private ClientController controller;
    private Context context;
    private String address;
    private Position position;
    private String id;
    private int port;
    
    public NetworkProvider(Context context, String address, int port, String id, Position position) {
        this.context = context;
        this.address = address;
        this.port = port;
        this.id = id;
        this.position = position;
    }

    public void onStart() {
        // The controller is created first because the broadcast and connectivity callbacks below
        // call it.
        controller = new ClientController(context,
                new ClientController.OnEventListener() {
                    @Override
                    public void onOpenSession() {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                        new Intent(context.getPackageName())
                                                .setFlags(MainService.NETWORK_PROVIDER)
                                                .putExtra("session", "opened"));
                    }

                    @Override
                    public void onCloseSession() {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                        new Intent(context.getPackageName())
                                                .setFlags(MainService.NETWORK_PROVIDER)
                                                .putExtra("session", "closed"));
                    }

                    @Override
                    public void onAnswerPosition(Position position) {
                        // "AD" acknowledges a single position; StorageProvider marks that position
                        // as sent.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent(context.getPackageName())
                                        .setFlags(MainService.NETWORK_PROVIDER)
                                        .putExtra("packet", "AD")
                                        .putExtra("position", position));
                    }

                    @Override
                    public void onAnswerBBox(Position[] positions) {
                        // "AB" acknowledges a batch; StorageProvider looks up each position by its
                        // time and marks it sent.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent(context.getPackageName())
                                        .setFlags(MainService.NETWORK_PROVIDER)
                                        .putExtra("packet", "AB")
                                        .putExtra("positions", positions));
                    }

                }, address, port, id, position);

        // Every component broadcasts on the same action, so this receiver also sees its own
        // NETWORK_PROVIDER messages. Only the flags checks decide what is forwarded.
        subscriptionBroadcastProvider = RxBroadcast.fromLocalBroadcast(context,
                    new IntentFilter(context.getPackageName()))
                .doOnNext(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {

                        if (intent.getFlags() == MainService.POSITION_PROVIDER) {
                            Position position = intent.getParcelableExtra("position");
                            if (position != null) {
                                logger.debug("subscriptionBroadcastProvider => sendPosition: " + position.toString());
                                controller.sendPosition(position);
                            }
                        }
                    }
                })
                .doOnNext(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {

                        // StorageProvider also sends STORAGE_PROVIDER broadcasts that carry only
                        // bboxCount and sendCount. For those the array is null, and any
                        // NullPointerException here is ignored.
                        if (intent.getFlags() == MainService.STORAGE_PROVIDER) {
                            try {
                                Position[] positions = (Position[]) intent.getParcelableArrayExtra("positions");
                                controller.sendBBox(positions);
                            } catch (NullPointerException error) {
                            }
                        }
                    }
                })
                .subscribe();

        // Connectivity drives the session: CONNECTED starts the controller and DISCONNECTED stops
        // it. Other states leave it as it is. Results arrive on the main thread, so controller
        // calls happen there.
        subscriptionNetworkStatus = ReactiveNetwork.observeNetworkConnectivity(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    new Action1<Connectivity>() {
                        @Override
                        public void call(Connectivity connectivity) {

                            if (connectivity.getState() == NetworkInfo.State.DISCONNECTED) {
                                logger.error("NETWORK DISCONNECTED");
                                controller.stop();
                            } else if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                                logger.error("NETWORK CONNECTED");
                                controller.start();
                            }
                        }
                    }
                );
    }

    public void onStop() {
        // Requires onStart to have run first, since controller is only assigned there.
        controller.stop();

        if (!subscriptionBroadcastProvider.isUnsubscribed()) {
            subscriptionBroadcastProvider.unsubscribe();
        }

        if (!subscriptionNetworkStatus.isUnsubscribed()) {
            subscriptionNetworkStatus.unsubscribe();
        }
    }
}
