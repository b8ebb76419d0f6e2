package com.lorvizo.trackingm.tracker.core;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lorvizo.trackingm.tracker.core.model.Position;
import com.google.android.gms.location.LocationRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

/**
 * Turns high-accuracy location fixes into Position objects. Only fixes that differ from the last
 * accepted one go out, as local broadcasts flagged POSITION_PROVIDER.
 */
public class LocationProvider {

    private final Logger logger = LoggerFactory.getLogger(MainService.class);

    private final int LOCATION_UPDATE_INTERVAL = 5000;

    private Context context;
    private Position currPosition;
    private Subscription subscriptionLocationProvider = Subscriptions.empty();
    
    public LocationProvider(Context context) {
        this.context = context;
    }

    public void onStart() {
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(LOCATION_UPDATE_INTERVAL);                      // 5 секунд в мс

        ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(context);

        subscriptionLocationProvider = locationProvider.getUpdatedLocation(request)
                .flatMap(new Func1<Location, Observable<Position>>() {
                    @Override
                    public Observable<Position> call(Location location) {
                        return Observable.just(Position.formLocation(location));
                    }
                })
                .doOnNext(new Action1<Position>() {
                    @Override
                    public void call(Position position) {
                        logger.debug("POSITION => " + position);
                    }
                })
                .filter(new Func1<Position, Boolean>() {
                    @Override
                    public Boolean call(Position position) {

                        if (currPosition != null) {
                            logger.debug("TIME OFFSET: " + (position.getTime() - currPosition.getTime())/1000);
                        }

                        // pass the first position, any change of speed or bearing, or one older than 300 s
                        return  (currPosition == null) || position.getSpeed() != currPosition.getSpeed()
                                || position.getBearing() != currPosition.getBearing()
                                || (((position.getTime() - currPosition.getTime())/1000) > 300);
                    }
                })
                .doOnNext(new Action1<Position>() {
                    // currPosition changes only for positions that passed the filter. The 300 s
                    // window therefore counts from the last broadcast position, not the last fix.
                    @Override
                    public void call(Position position) {
                        currPosition = position;
                    }
                })
                .doOnNext(new Action1<Position>() {
                    @Override
                    public void call(Position position) {
                        // The action is the package name for every component. Receivers tell
                        // senders apart only by comparing the flags value exactly.
                        Intent intent = new Intent(context.getPackageName())
                                .setFlags(MainService.POSITION_PROVIDER)
                                .putExtra("position", position);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                })
                .subscribe(Actions.empty(), new Action1<Throwable>() {
                    // e.g. the location permission is missing: the error ends the updates
                    @Override
                    public void call(Throwable error) {
                        logger.error(Log.getStackTraceString(error));
                    }
                });
    }

    /**
     * Calling this again, or before onStart, leaves an already unsubscribed subscription alone.
     */
    public void onStop() {
        if (!subscriptionLocationProvider.isUnsubscribed()) {
            subscriptionLocationProvider.unsubscribe();
        }
    }
}
