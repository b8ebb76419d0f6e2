// Stand-in for ReactiveLocation (pl.charmas.android.reactivelocation.ReactiveLocationProvider,
// RxJava 1) over android.location.LocationManager instead of the fused provider:
// getLastKnownLocation() emits the newest last known fix of any provider (nothing if there is
// none) and completes; getUpdatedLocation(request) emits fixes from the provider matching the
// request's priority at its interval and smallest displacement until unsubscribed.
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class ReactiveLocationProvider {

    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context;
    }

    public Observable<Location> getLastKnownLocation() {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(Subscriber<? super Location> subscriber) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location newest = null;
                for (String provider : manager.getAllProviders()) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                }
                if (newest != null) subscriber.onNext(newest);
                subscriber.onCompleted();
            }
        });
    }

    /** Fixes are delivered on the subscribing thread's Looper, or the main Looper if it has none. */
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        subscriber.onNext(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
                // Only the priority, interval and smallest displacement are read from the request;
                // its number of updates, expiration time and fastest interval are ignored, so
                // updates go on until unsubscribed, unlike the fused provider, which stops after
                // the set number of updates or at expiration.
                manager.requestLocationUpdates(provider(request), request.getInterval(),
                        request.getSmallestDisplacement(), listener, looper);
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        manager.removeUpdates(listener);
                    }
                }));
            }
        });
    }

    private static String provider(LocationRequest request) {
        switch (request.getPriority()) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case LocationRequest.PRIORITY_NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                return LocationManager.NETWORK_PROVIDER;
        }
    }
}
