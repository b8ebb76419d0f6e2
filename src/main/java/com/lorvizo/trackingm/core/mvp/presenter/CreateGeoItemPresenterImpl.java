/*
 * Creates a rectangular geo zone around a point chosen in the view and keeps the local Realm copy
 * of geo items in step with the server. onCreateGeoItem turns the view's latitude, longitude and
 * distance into a bounding box and sends its four corners to the model. It then fetches the full
 * geo item list and replaces every stored GeoItem with it before telling the view. Both request
 * methods share one subscription, so starting one cancels whatever the previous call left running.
 * onStop must come last because it closes the Realm opened in the constructor.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Point;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.view.CreateGeoItemView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class CreateGeoItemPresenterImpl implements CreateGeoItemPresenter {
    private static final Logger logger = LoggerFactory.getLogger(CreateGeoItemPresenterImpl.class);

    private CreateGeoItemView view;
    private Model model;

    /**
     * Starts as an empty subscription rather than null, so the unsubscribe check at the top of
     * each method works on the first call.
     */
    private Subscription subscription = Subscriptions.empty();

    /**
     * Opened once per presenter from the default configuration and closed in onStop; a Realm
     * instance is tied to the thread that opened it.
     */
    private Realm db;

    public CreateGeoItemPresenterImpl(Context context, CreateGeoItemView view) {
        this.view = view;
        this.model = new ModelImpl();
        this.db = Realm.getDefaultInstance();
    }

    @Override
    public void onCreateGeoItem() {
        if (!subscription.isUnsubscribed()) subscription.unsubscribe();

        double[] box = getBoundingBox(
                view.getLatitude(),
                view.getLongitude(),
                view.getDistanceInMeters());

        // The corners go minLat/minLong, minLat/maxLong, maxLat/maxLong, maxLat/minLong, walking
        // the rectangle's edge in order, each passed latitude first.
        List<Point> points = new ArrayList<>();
        points.add(new Point(box[0], box[1]));
        points.add(new Point(box[0], box[3]));
        points.add(new Point(box[2], box[3]));
        points.add(new Point(box[2], box[1]));

        subscription = model
                .createGeoItem(
                        view.getServerDns(),
                        view.getServerType(),
                        view.getSession().getSid(),
                        view.getGeoZoneName(),
                        points)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<Void, Observable<GeoItem[]>>() {
                    @Override
                    public Observable<GeoItem[]> call(Void aVoid) {
                        return model.getGeoItems(
                                view.getServerDns(),
                                view.getServerType(),
                                view.getSession().getSid());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<GeoItem[]>() {
                    @Override
                    public void call(final GeoItem[] geoItems) {
                        db.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Deleting first, in the same transaction, drops zones that no
                                // longer exist on the server; copyToRealmOrUpdate alone would only
                                // add rows or overwrite them by primary key.
                                realm.where(GeoItem.class).findAll().deleteAllFromRealm();
                                realm.copyToRealmOrUpdate(Arrays.asList(geoItems));
                            }
                        });
                        view.showData();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        view.showError(throwable.getMessage());
                    }
                })
                // the error is already shown; swallow it so the subscriber does not rethrow it
                .onErrorResumeNext(Observable.<GeoItem[]>empty())
                .subscribe();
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

    // Returns the geographical coordinates of a rectangular square.
    // Calculates a square from the provided data (latitude and longitude) in accordance with the provided radius
    private double[] getBoundingBox(double pLatitude, double pLongitude, int pDistanceInMeters) {
        double[] boundingBox = new double[4];
        double latRadian = Math.toRadians(pLatitude);
        // Kilometres per degree of latitude; a degree of longitude uses a similar figure scaled by
        // the cosine of the latitude, so it shrinks toward the poles.
        double degLatKm = 110.574235;
        double degLongKm = 110.572833 * Math.cos(latRadian);
        // Example: latitude 60, longitude 30 and 1000 m give cos 0.5, degLongKm about 55.286,
        // deltaLat about 0.009044 and deltaLong about 0.018088. The box then runs from 59.990956,
        // 29.981912 to 60.009044, 30.018088, each side twice the distance.
        double deltaLat = pDistanceInMeters / 1000.0 / degLatKm;
        double deltaLong = pDistanceInMeters / 1000.0 / degLongKm;
        double minLat = pLatitude - deltaLat;
        double minLong = pLongitude - deltaLong;
        double maxLat = pLatitude + deltaLat;
        double maxLong = pLongitude + deltaLong;

        // Index order is minLat, minLong, maxLat, maxLong, which onCreateGeoItem relies on when
        // building the corners.
        boundingBox[0] = minLat;
        boundingBox[1] = minLong;
        boundingBox[2] = maxLat;
        boundingBox[3] = maxLong;

        return boundingBox;
    }
}
