/*
 * Feeds the map screen. Unit positions are fetched from the server, either once or on a repeating
 * timer, upserted into the local Realm store and passed to the view as a list. Geo items, messages
 * and a single geo item are served from the store as live queries that push again when the stored
 * data changes; geo items are fetched first only when none are stored. Every subscription goes
 * into one composite, so onStop cancels them all together before closing the store.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Message;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.view.MapView;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MapPresenterImpl implements MapPresenter {

    private static final Logger logger = LoggerFactory.getLogger(MapPresenterImpl.class);
    private MapView view;
    private Model model;
    private Realm db;
    /**
     * Collects every subscription this presenter starts. Unlike MainPresenterImpl, starting new
     * work does not cancel earlier work. After onStop unsubscribes it, RxJava unsubscribes
     * anything added later at once.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    public MapPresenterImpl(Context context, MapView view) {
        this.view = view;
        this.model = new ModelImpl();
        // Main-thread store used by the live queries. The unit writes open their own instance
        // because they run on io threads.
        this.db = Realm.getDefaultInstance();
    }

    @Override
    public void onSyncUnits() {
        // Auto refresh chooses between a repeating poll and a single load. Both paths store the
        // units and hand the list to showUnits.
        if (view.isAutoRefresh()) {
            logger.debug("Init with auto refresh");
            // The first tick fires at once, then every getTimeOut seconds on the io scheduler.
            // With a timeout of 30, polls start at 0, 30, 60 seconds and so on.
            mCompositeSubscription.add(Observable.interval(0, view.getTimeOut(), TimeUnit.SECONDS, Schedulers.io())
                    .map(new Func1<Long, List<Observable<Unit>>>() {
                        @Override
                        public List<Observable<Unit>> call(Long aLong) {
                            // Unit ids, server and session are read from the view on every tick,
                            // so changes made between polls apply from the next request.
                            List<Observable<Unit>> list = new ArrayList<>();
                            for (String id : view.getUnitsIds()) {
                                list.add(model.getUnitInfo(view.getServerDns(), view.getServerType(), view.getSession().getSid(), id));
                            }
                            return list;
                        }
                    })
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {
                            logger.error(android.util.Log.getStackTraceString(e));
                        }
                    })
                    .flatMap(new Func1<List<Observable<Unit>>, Observable<List<Unit>>>() {
                        @Override
                        public Observable<List<Unit>> call(List<Observable<Unit>> list) {
                            // zip emits one list only after every unit request has replied, in the
                            // order of the ids. A failure of any single request fails the whole
                            // poll.
                            return Observable.zip(list, new FuncN<List<Unit>>() {
                                @Override
                                public List<Unit> call(Object... args) {
                                    List<Unit> unitsList = new ArrayList<Unit>();
                                    for (Object o : args) {
                                        // Null replies are dropped, so the list can be shorter
                                        // than the id list.
                                        if (o != null) {
                                            unitsList.add((Unit) o);
                                        }
                                    }
                                    return unitsList;
                                }
                            });
                        }
                    })
                    .doOnNext(new Action1<List<Unit>>() {
                        @Override
                        public void call(final List<Unit> units) {
                            // A separate instance is needed because this runs on an io thread
                            // where the main-thread db cannot be used; it is closed right after
                            // the write.
                            final Realm linkDb = Realm.getDefaultInstance();
                            linkDb.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // Units are upserted by id: an unknown id is inserted as a
                                    // copy, and a known one has its stored object updated in
                                    // place.
                                    for (Unit unit : units) {
                                        // An exception on one unit skips only that unit; the rest
                                        // of the batch is still written in the same transaction.
                                        try {
                                            Unit tmp = realm.where(Unit.class).equalTo("id", unit.getId()).findFirst();
                                            if (tmp == null) {
                                                realm.copyToRealm(unit);
                                            } else {
                                                // Each field except id is copied by its own setter,
                                                // so this list decides which fields an update keeps.
                                                tmp.setName(unit.getName());
                                                tmp.setTime(unit.getTime());
                                                tmp.setLon(unit.getLon());
                                                tmp.setLat(unit.getLat());
                                                tmp.setSpeed(unit.getSpeed());
                                                tmp.setCourse(unit.getCourse());
                                                tmp.setSats(unit.getSats());
                                                tmp.setAddress(unit.getAddress());
                                                tmp.setPhone(unit.getPhone());
                                                tmp.setDriverName(unit.getDriverName());
                                                tmp.setDriverPhone(unit.getDriverPhone());
                                                tmp.setParams(unit.getParams());
                                                tmp.setSensors(unit.getSensors());
                                                tmp.setCustom(unit.getCustom());
                                                tmp.setCmd(unit.getCmd());
                                            }
                                        }catch (Exception e){
                                            //do nothing
                                        }
                                    }
                                }
                            });
                            linkDb.close();
                        }
                    })
                    // A failed poll is shown on the main thread, and polling starts again one
                    // interval later.
                    .retryWhen(new RetryAfterError(view, view.getTimeOut()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<Unit>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        // Runs on the main thread after the units are stored, once for each
                        // completed poll.
                        @Override
                        public void onNext(List<Unit> units) {
                            logger.debug("with auto refresh => Show units: " + (units != null ? units.size() : 0));
                            view.showUnits(units);
                        }
                    }));
        } else {
            logger.debug("Init without auto refresh");
            // Without auto refresh, the same requests are made once, with the ids read from the
            // view at this moment.
            List<Observable<Unit>> list = new ArrayList<>();
            for (String id : view.getUnitsIds()) {
                list.add(model.getUnitInfo(view.getServerDns(), view.getServerType(), view.getSession().getSid(), id));
            }
            mCompositeSubscription.add(Observable.zip(list, new FuncN<List<Unit>>() {
                @Override
                public List<Unit> call(Object... args) {
                    List<Unit> unitsList = new ArrayList<Unit>();
                    for (Object o : args) {
                        if (o != null) {
                            unitsList.add((Unit) o);
                        }
                    }
                    return unitsList;
                }
            })
                    .flatMap(new Func1<List<Unit>, Observable<Unit>>() {
                        @Override
                        public Observable<Unit> call(List<Unit> units) {
                            return Observable.from(units);
                        }
                    })
                    .toList()
                    .doOnNext(new Action1<List<Unit>>() {
                        @Override
                        public void call(final List<Unit> units) {
                            // Its own instance, as in the polling path, because this doOnNext also
                            // runs on an io thread.
                            final Realm linkDb = Realm.getDefaultInstance();
                            linkDb.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // The same in-place upsert by id as the polling path; the two
                                    // blocks copy the same fields.
                                    for (Unit unit : units) {
                                        try {
                                            Unit tmp = realm.where(Unit.class).equalTo("id", unit.getId()).findFirst();
                                            if (tmp == null) {
                                                realm.copyToRealm(unit);
                                            } else {
                                                tmp.setName(unit.getName());
                                                tmp.setTime(unit.getTime());
                                                tmp.setLon(unit.getLon());
                                                tmp.setLat(unit.getLat());
                                                tmp.setSpeed(unit.getSpeed());
                                                tmp.setCourse(unit.getCourse());
                                                tmp.setSats(unit.getSats());
                                                tmp.setAddress(unit.getAddress());
                                                tmp.setPhone(unit.getPhone());
                                                tmp.setDriverName(unit.getDriverName());
                                                tmp.setDriverPhone(unit.getDriverPhone());
                                                tmp.setParams(unit.getParams());
                                                tmp.setSensors(unit.getSensors());
                                                tmp.setCustom(unit.getCustom());
                                                tmp.setCmd(unit.getCmd());
                                            }
                                        }catch (Exception e){
                                            //do nothing
                                        }
                                    }
                                }
                            });
                            linkDb.close();
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<Unit>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Here an error ends the load and is shown; there is no retry.
                            logger.error(android.util.Log.getStackTraceString(e));
                            view.showError(e.getMessage());
                        }

                        @Override
                        public void onNext(List<Unit> data) {
                            logger.debug("without auto refresh => Show units: " + (data != null ? data.size() : 0));
                            view.showUnits(data);
                        }
                    }));
        }
        // Geo items are read from the store when any exist and otherwise fetched once; either way
        // the view receives live results.
        if (db.where(GeoItem.class).count() > 0) {
            // There is no take(1) here, so the view receives the list again every time stored geo
            // items change, for as long as the subscription lasts.
            mCompositeSubscription.add(db.where(GeoItem.class).findAllAsync().asObservable()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<RealmResults<GeoItem>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.error(android.util.Log.getStackTraceString(e));
                            view.showError(e.getMessage());
                        }

                        @Override
                        public void onNext(RealmResults<GeoItem> geoItems) {
                            view.showGeoItems(geoItems);
                        }
                    }));
        } else {
            mCompositeSubscription.add(model.getGeoItems(view.getServerDns(), view.getServerType(), view.getSession().getSid())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<GeoItem[]>() {
                        @Override
                        public void call(final GeoItem[] geoItems) {
                            // Written in the background, so the query in flatMap can run before
                            // this commits.
                            db.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    realm.copyToRealmOrUpdate(Arrays.asList(geoItems));
                                }
                            });
                        }
                    })
                    .flatMap(new Func1<GeoItem[], Observable<RealmResults<GeoItem>>>() {
                        @Override
                        public Observable<RealmResults<GeoItem>> call(GeoItem[] geoItems) {
                            // Runs on the main thread after observeOn, where db may be used. The
                            // live results emit again when the background write commits, so the
                            // new items reach the view then.
                            return db.where(GeoItem.class).findAll().asObservable();
                        }
                    })
                    .subscribe(new Observer<RealmResults<GeoItem>>() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.error(android.util.Log.getStackTraceString(e));
                            view.showError(e.getMessage());
                        }

                        @Override
                        public void onNext(RealmResults<GeoItem> geoItems) {
                            view.showGeoItems(geoItems);
                        }
                    }));
        }
    }

    @Override
    public void onLoadMessages() {
        // Reads only stored messages whose time lies between getTimeFrom and getTimeTo, both ends
        // included. No request is made, and the results are shown again whenever matching messages
        // change.
        mCompositeSubscription.add(db.where(Message.class)
                .greaterThanOrEqualTo("time", view.getTimeFrom())
                .lessThanOrEqualTo("time", view.getTimeTo())
                .findAll().asObservable()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RealmResults<Message>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(android.util.Log.getStackTraceString(e));
                        view.showError(e.getMessage());
                    }

                    @Override
                    public void onNext(RealmResults<Message> messages) {
                        view.showMessages(messages);
                    }
                }));
    }

    @Override
    public void onLoadGeoItem() {
        // Looks the id up in the local store only. The object observable emits again whenever the
        // stored item changes. An id that is no longer stored shows nothing.
        GeoItem geoItem = db.where(GeoItem.class).equalTo("id", view.getGeoItemId()).findFirst();
        if (geoItem == null) {
            return;
        }
        mCompositeSubscription.add(geoItem.asObservable()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RealmObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(android.util.Log.getStackTraceString(e));
                        view.showError(e.getMessage());
                    }

                    @Override
                    public void onNext(RealmObject realmObject) {
                        // The object observable is typed as RealmObject, so the emitted item is
                        // cast back to GeoItem.
                        view.showGeoItem((GeoItem) realmObject);
                    }
                }));
    }

    @Override
    public void onRestoreSession() {
        // Added alongside the other subscriptions rather than replacing them, so a login retry
        // does not stop polling or the live queries.
        mCompositeSubscription.add(model.login(view.getServerDns(),
                view.getServerType(),
                view.getLogin(),
                view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Session>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error(android.util.Log.getStackTraceString(e));
                        view.showError(e.getMessage());
                    }

                    @Override
                    public void onNext(Session data) {
                        view.showRestoreSession(data);
                    }
                }));
    }


    @Override
    public void onStop() {
        // Cancels polling and every live query before db is closed, so no callback reads from a
        // closed store. Anything added afterwards is cancelled at once.
        if (!mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription.unsubscribe();
        }
        if (!db.isClosed()) {
            db.close();
        }
    }
}
