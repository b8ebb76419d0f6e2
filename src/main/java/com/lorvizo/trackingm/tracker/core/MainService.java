package com.lorvizo.trackingm.tracker.core;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorvizo.trackingm.tracker.core.model.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

/**
 * Foreground service that wires together the storage, location and network providers. Each start
 * command tears them down and rebuilds them with the connection settings from the intent.
 */
public class MainService extends Service {

    /**
     * Single-bit values used as Intent flags to mark which component sent a local broadcast.
     * Receivers compare flags with ==, so a broadcast must carry exactly one of them.
     */
    public static final int BROADCAST_PROVIDER = 0b00000001;
    public static final int POSITION_PROVIDER  = 0b00000010;
    public static final int STORAGE_PROVIDER   = 0b00000100;
    public static final int NETWORK_PROVIDER   = 0b00001000;
    public static final int NOTIFY_ID = 777;

    private final Logger logger = LoggerFactory.getLogger(com.lorvizo.trackingm.tracker.core.MainService.class);

    private Subscription subscriptionLocationProvider = Subscriptions.empty();

    private LocationProvider locationProvider;
    private StorageProvider storageProvider;
    private NetworkProvider networkProvider;
    private boolean blackBox;
    private String address;
    private String id;
    private int port;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("Test", "Service: onCreate");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_stat);

        Notification notification = builder.build();
        // Entering the foreground in onCreate happens before any start command is handled.
        startForeground(NOTIFY_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("Test", "Service: onStartCommand");

        // Everything from an earlier start is stopped first, so repeated start commands do not
        // leave duplicate subscriptions or sessions running.
        if (!subscriptionLocationProvider.isUnsubscribed()) {
            subscriptionLocationProvider.unsubscribe();
        }

        if (networkProvider != null) {
            networkProvider.onStop();
        }

        if (locationProvider != null) {
            locationProvider.onStop();
        }

        if (storageProvider != null) {
            storageProvider.onStop();
        }

        try {
            // The system restarts the service with its last intent (START_REDELIVER_INTENT
            // below), so the settings come back after a restart. The port defaults to 21001 only
            // when the extra is absent.
            id = intent.getStringExtra("uid");
            address = intent.getStringExtra("host");
            port = intent.getIntExtra("port", 21001);
            blackBox = intent.getBooleanExtra("bbox", false);

            logger.debug("onStartCommand: id = " + id + " address = " + address + " port = " + port);
        } catch (Exception error) {
            logger.error(Log.getStackTraceString(error));
        }

        // StorageProvider registers its receivers here, before location updates are requested
        // below.
        storageProvider = new StorageProvider(this, blackBox);
        storageProvider.onStart();

        locationProvider = new LocationProvider(this);
        locationProvider.onStart();

        // This local variable shadows the field of the same name and is the library provider, not
        // LocationProvider.
        ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(this);

        // the network connection is opened once the last known position is read, with null when
        // the device has none
        subscriptionLocationProvider = locationProvider.getLastKnownLocation()
            .flatMap(new Func1<Location, Observable<Position>>() {
                @Override
                public Observable<Position> call(Location location) {
                    return Observable.just(Position.formLocation(location));
                }
            })
            .defaultIfEmpty(null)
            .subscribe(new Action1<Position>() {
                @Override
                public void call(Position position) {
                    logger.error("LAST POSTION: " + position);

                    // networkProvider stays null until the last known position is read. The null
                    // checks in onStartCommand and onDestroy rely on that.
                    networkProvider = new NetworkProvider(com.lorvizo.trackingm.tracker.core.MainService.this, address, port, id,
                            position);
                    networkProvider.onStart();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable error) {
                    logger.error(Log.getStackTraceString(error));
                }
            });
        
        // START_REDELIVER_INTENT has the system recreate the service after it is killed, then
        // call onStartCommand with the last intent again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {

        Log.i("Test", "Service: onDestroy");

        if (!subscriptionLocationProvider.isUnsubscribed()) {
            subscriptionLocationProvider.unsubscribe();
        }

        if (networkProvider != null) {
            networkProvider.onStop();
        }

        if (locationProvider != null) {
            locationProvider.onStop();
        }

        if (storageProvider != null) {
            storageProvider.onStop();
        }

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("Test", "Service: onTaskRemoved");
    }
}
