/*
 * Loads and displays the units of one group. onGetGroups starts two independent parts: a fetch
 * pipeline that requests every unit of the group through the model, once or on a fixed poll, and
 * upserts the results into Realm through separately opened instances; and a live Realm query on
 * db, filtered by the view's text and sorted by name, whose results go to the view each time they
 * change. Fetched units reach the screen only through that query, never through the fetch
 * pipeline's own callbacks, which only store, log or show errors. Fetch streams live in
 * mCompositeSubscription and the query in subscription; onStop cancels both and closes db, so it
 * has to be the last call.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.view.UnitsGroupView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

public class UnitsGroupPresenterImpl implements UnitsGroupPresenter {
    private static final Logger logger = LoggerFactory.getLogger(UnitsGroupPresenterImpl.class);

    private UnitsGroupView view;
    private Model model;
    /**
     * Holds either the live display query of the latest onGetGroups or the login stream of
     * onRestoreSession, so starting one cancels the other.
     */
    private Subscription subscription = Subscriptions.empty();
    /**
     * Holds the fetch streams of the latest load; a new load and onStop cancel them. The displayed
     * query is held in subscription.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Opened in the constructor and used only for the display query; the fetch writes open their
     * own instances.
     */
    private Realm db;

    public UnitsGroupPresenterImpl(Context context, UnitsGroupView view) {
        this.view = view;
        this.model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onGetGroups() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // Each filter edit loads again, so the polling of the previous load stops here.
        mCompositeSubscription.clear();

        if (view.isAutoRefresh()) {
            logger.debug("Init with auto refresh");
            // Each tick reads the group, session and unit list from the view again, so units added
            // to the group are requested from the next poll on.
            mCompositeSubscription.add(Observable.interval(0, view.getTimeOut(), TimeUnit.SECONDS, Schedulers.io())
                    .map(new Func1<Long, List<Observable<Unit>>>() {
                        @Override
                        public List<Observable<Unit>> call(Long dummy) {
                            List<Observable<Unit>> list = new ArrayList<>();
                            // A group with a null unit list yields an empty request list for this
                            // tick.
                            if (view.getGroup().getUnits() != null) {
                                for (Unit unit : view.getGroup().getUnits()) {
                                    list.add(model.getUnitInfo(view.getServerDns(), view.getServerType(), view.getSession().getSid(), unit.getId()));
                                }
                            }
                            return list;
                        }
                    })
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            logger.error(Log.getStackTraceString(throwable));
                        }
                    })
                    .flatMap(new Func1<List<Observable<Unit>>, Observable<List<Unit>>>() {
                        @Override
                        public Observable<List<Unit>> call(List<Observable<Unit>> observables) {
                            // zip emits one list after every unit's request has emitted, in the
                            // group's unit order, and one failed request fails the whole batch.
                            // Example: units A, B and C give three requests and one list of three
                            // fetched units.
                            return Observable.zip(observables, new FuncN<List<Unit>>() {
                                @Override
                                public List<Unit> call(Object... args) {
                                    List<Unit> unitsList = new ArrayList<>();
                                    for (Object o : args) {
                                        unitsList.add((Unit) o);
                                    }
                                    return unitsList;
                                }
                            });
                        }
                    })
                    .doOnNext(new Action1<List<Unit>>() {
                        @Override
                        public void call(final List<Unit> units) {
                            // This step runs before observeOn moves to the main thread, so it
                            // cannot use db; it opens its own instance, writes synchronously and
                            // closes it.
                            final Realm linkDb = Realm.getDefaultInstance();
                            linkDb.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    for (Unit unit : units) {
                                        // The try around each unit lets a unit that fails to store
                                        // be skipped while the rest of the batch is still written
                                        // and committed.
                                        try {
                                            Unit tmp = realm.where(Unit.class).equalTo("id", unit.getId()).findFirst();
                                            if (tmp == null) {
                                                // New units are copied in whole; existing rows keep
                                                // any field not set below.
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
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            });
                            // Once this commit lands, the live query below emits again, and that
                            // is how the new data reaches the view.
                            linkDb.close();
                        }
                    })
                    // A failed poll is shown on the main thread, and polling starts again one
                    // interval later.
                    .retryWhen(new RetryAfterError(view, view.getTimeOut()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe());
        } else {
            logger.debug("Init without auto refresh");
            // The request observables are only built here on the calling thread; they run once
            // subscribed on io below.
            List<Observable<Unit>> list = new ArrayList<>();
            if (view.getGroup().getUnits() != null) {
                for (Unit unit : view.getGroup().getUnits()) {
                    list.add(model.getUnitInfo(view.getServerDns(), view.getServerType(), view.getSession().getSid(), unit.getId()));
                }
            }
            // Unlike the polling branch, there is no retry: a failed request goes straight to
            // showError.
            mCompositeSubscription.add(Observable.zip(list, new FuncN<List<Unit>>() {
                        @Override
                        public List<Unit> call(Object... args) {
                            List<Unit> unitsList = new ArrayList<>();
                            for (Object o : args) {
                                unitsList.add((Unit) o);
                            }
                            return unitsList;
                        }
                    })
                            .doOnNext(new Action1<List<Unit>>() {
                                @Override
                                public void call(final List<Unit> units) {
                                    // Same separate-instance upsert as the polling branch; the
                                    // field lists here, there and in the unit presenter have to
                                    // stay in step.
                                    final Realm linkDb = Realm.getDefaultInstance();
                                    linkDb.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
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
                                                } catch (Exception ignored) {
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
                                public void onError(Throwable throwable) {
                                    logger.error(Log.getStackTraceString(throwable));
                                    view.showError(throwable.getMessage());
                                }

                                // Nothing to do here: the stored units reach the view through the
                                // live query.
                                @Override
                                public void onNext(List<Unit> units) {
                                }
                            })
            );
        }

        // The display query is built on db, with one id condition per unit of the group.
        RealmQuery<Unit> query = db.where(Unit.class);
        if (view.getGroup().getUnits() != null && view.getGroup().getUnits().size() > 0) {
            // left counts the units still to add; with 3 units it drops to 2, 1 and 0, so or()
            // follows only the first two.
            int left = view.getGroup().getUnits().size();
            for (Unit unit : view.getGroup().getUnits()) {
                // A one-unit group takes this branch and never calls or().
                if (view.getGroup().getUnits().size() == 1) {
                    // A null or empty filter adds no name condition. Example: units A and B with
                    // filter x give the chain id equals A, name contains x, or, id equals B, name
                    // contains x.
                    if (view.getFilter() != null && !view.getFilter().equals("")) {
                        query.equalTo("id", unit.getId()).contains("name", view.getFilter());
                    } else {
                        query.equalTo("id", unit.getId());
                    }
                } else {
                    if (view.getFilter() != null && !view.getFilter().equals("")) {
                        query.equalTo("id", unit.getId()).contains("name", view.getFilter());
                    } else {
                        query.equalTo("id", unit.getId());
                    }
                    // or() joins the next unit's condition, so none follows the last: a query
                    // ending in or() throws when it runs.
                    if (--left > 0) {
                        query.or();
                    }
                }
            }
        } else {
            query.equalTo("id", "-1"); // Группа без устройств: запрос не должен ничего находить
        }
        // findAllSortedAsync runs the query in the background and sorts by name; asObservable
        // emits when the results first load and again when the stored units change, so this stays
        // live until cancelled.
        subscription = query.findAllSortedAsync("name")
                .asObservable()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RealmResults<Unit>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        logger.error(Log.getStackTraceString(throwable));
                        view.showError(throwable.getMessage());
                    }

                    @Override
                    public void onNext(RealmResults<Unit> units) {
                        // units is a live RealmResults bound to db and stays usable only until
                        // onStop closes db.
                        view.showData(units);
                    }
                });
    }

    @Override
    public void onRestoreSession() {
        // This also cancels the display query, so the list stops following stored changes until
        // onGetGroups runs again.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        subscription = model.login(view.getServerDns(), view.getServerType(), view.getLogin(), view.getPassword())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Session>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        logger.error(Log.getStackTraceString(throwable));
                        view.showError(throwable.getMessage());
                    }

                    @Override
                    public void onNext(Session session) {
                        // The presenter reads the session only through view.getSession(), so the
                        // view has to keep this Session for later loads to use it.
                        view.showRestoreSession(session);
                    }
                });
    }

    @Override
    public void onStop() {
        // Unlike clear in onGetGroups, unsubscribe leaves the composite permanently unsubscribed,
        // so anything added later is cancelled at once; together with closing db, this is why
        // onStop has to be the last call.
        if (!mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription.unsubscribe();
        }
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if (!db.isClosed()) {
            db.close();
        }
    }

}
