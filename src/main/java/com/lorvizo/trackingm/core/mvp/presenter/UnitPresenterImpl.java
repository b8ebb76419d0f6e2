/*
 * Drives a single-unit screen: it fetches one unit's state through the model, either once or on a
 * fixed-interval poll, upserts each result into Realm by id and hands it to the view. It also runs
 * commands, logs in again, and makes sure groups or report data are stored before telling the view
 * to open the driver-quality, reports, map or track screen. Network work is subscribed on the io
 * scheduler and observed on the main thread, so view callbacks run on the main thread. Each action
 * first cancels the stream held in the one subscription field, and most then store their own
 * stream there, so starting any action stops a running poll. db is opened in the constructor and
 * closed by onStop, so onStop has to be the last call.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;
import android.util.Log;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.api.util.tuple.Triple;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Report;
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.model.data.Unit;
import com.lorvizo.trackingm.core.mvp.model.data.result.CommandResult;
import com.lorvizo.trackingm.core.mvp.view.UnitView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class UnitPresenterImpl implements UnitPresenter {
    private static final Logger logger = LoggerFactory.getLogger(UnitPresenterImpl.class);

    private UnitView view;
    private Model model;
    /**
     * Starts as an empty subscription, so the cancel step at the top of each action has something
     * to call before any stream exists; unsubscribing it only marks it unsubscribed.
     */
    private Subscription subscription = Subscriptions.empty();
    /**
     * Realm instances are tied to the thread that opened them, which is why each use of db sits
     * either in the calling method itself or after observeOn switches to the main thread.
     */
    private Realm db;

    public UnitPresenterImpl(Context context, UnitView view) {
        this.view = view;
        this.model = new ModelImpl();
        db = Realm.getDefaultInstance();
    }

    @Override
    public void onGetUnitInfo() {
        // Drops whatever stream is running, whether a poll, a command or a screen load, so only
        // one result stream feeds the view at a time.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // The choice between polling and a single fetch is read once per call; a changed setting
        // applies only when this method runs again.
        if (view.isAutoRefresh()) {
            // The first tick fires at once because the initial delay is 0, then every getTimeOut()
            // seconds. With a timeout of 30, polls run at 0, 30 and 60 s. The view getters are
            // read again on each tick, so a changed session or unit id applies from the next poll.
            // A failed poll is shown, and polling starts again one interval later.
            subscription = Observable.interval(0, view.getTimeOut(), TimeUnit.SECONDS, Schedulers.io()).flatMap(new Func1<Long, Observable<Unit>>() {
                @Override
                public Observable<Unit> call(Long dummy) {
                    // flatMap subscribes to each tick's request without waiting for the previous
                    // one to finish, so with a slow server two polls can be in flight and their
                    // results can arrive in either order.
                    return model.getUnitInfo(view.getServerDns(), view.getServerType(), view.getSession().getSid(), view.getUnitId());
                }
            }).doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Only logs; the error still travels down to retryWhen.
                    logger.error(Log.getStackTraceString(throwable));
                }
            }).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<Unit>() {
                @Override
                public void call(final Unit unit) {
                    // A null result is not stored but is not filtered out either; it still reaches
                    // showData.
                    if (unit != null) {
                        // executeTransactionAsync returns at once and writes on a background Realm
                        // thread, so showData below receives the fetched network object, possibly
                        // before this write has committed.
                        db.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Upsert by id: a unit seen for the first time is copied in whole,
                                // while an existing row has each listed field overwritten, so any
                                // field not in this list keeps its stored value.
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
                            }
                        });
                    }
                }
            }).retryWhen(new RetryAfterError(view, view.getTimeOut())).subscribe(new Observer<Unit>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable throwable) {
                    // Gets only errors that retryWhen passes on.
                    logger.error(Log.getStackTraceString(throwable));
                    view.showError(throwable.getMessage());
                }

                @Override
                public void onNext(Unit unit) {
                    view.showData(unit);
                }
            });
        } else {
            // Single fetch with the same store-and-show steps as a poll, but with no null check
            // and no retry, so a failed request goes straight to onError.
            subscription = model
                    .getUnitInfo(view.getServerDns(), view.getServerType(), view.getSession().getSid(), view.getUnitId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<Unit>() {
                        @Override
                        public void call(final Unit unit) {
                            // Same upsert by id as the polling branch; the two field lists have to
                            // stay in step when Unit gains a field.
                            db.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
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
                                }
                            });
                        }
                    })
                    .subscribe(new Observer<Unit>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            logger.error(Log.getStackTraceString(throwable));
                            view.showError(throwable.getMessage());
                        }

                        @Override
                        public void onNext(Unit unit) {
                            view.showData(unit);
                        }
                    });
        }
    }

    @Override
    public void onExecCommand() {
        // A running poll is cancelled too, so after a command onGetUnitInfo has to be called again
        // to resume updates.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        // Command name and its data are read from the view at call time; the model's result goes
        // to showExecCommand unchanged.
        subscription = model.execCommand(view.getServerDns(), view.getServerType(), view.getSession().getSid(), view.getUnitId(), view.getCommand(), view.getCommandData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CommandResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        logger.error(Log.getStackTraceString(throwable));
                        view.showError(throwable.getMessage());
                    }

                    @Override
                    public void onNext(CommandResult commandResult) {
                        view.showExecCommand(commandResult);
                    }
                });
    }

    @Override
    public void onDriverQualityButtonClick() {
        // getGroups makes sure groups are stored; the count it emits is ignored and only signals
        // that the screen can open.
        getGroups(new Observer<Integer>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                logger.error(Log.getStackTraceString(throwable));
                view.showError(throwable.getMessage());
            }

            @Override
            public void onNext(Integer count) {
                view.showDriverQuality();
            }
        });
    }

    @Override
    public void onReportsButtonClick() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // A fetch happens when Realm holds no reports and no report groups, or holds no groups.
        // Example: 5 groups, 0 reports and 3 report groups give (true && false) || false, so the
        // screen opens from stored data; 0 stored groups forces a fetch of all three lists.
        if ((db.where(Report.class).count() == 0 && db.where(ReportGroup.class).count() == 0) || db.where(Group.class).count() == 0) {
            // zip waits for one emission from each of the three requests and combines them; if any
            // request fails, the whole load fails and nothing is stored.
            subscription = Observable.zip(
                    model.getGroups(view.getServerDns(), view.getServerType(), view.getSession().getSid()),
                    model.getReports(view.getServerDns(), view.getServerType(), view.getSession().getSid()),
                    model.getReportsGroup(view.getServerDns(), view.getServerType(), view.getSession().getSid()),
                    new Func3<Group[], Report[], ReportGroup[], Triple<Group[], Report[], ReportGroup[]>>() {
                        @Override
                        public Triple<Group[], Report[], ReportGroup[]> call(Group[] groups, Report[] reports, ReportGroup[] reportGroups) {
                            return new Triple<>(groups, reports, reportGroups);
                        }
                    }
            ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<Triple<Group[], Report[], ReportGroup[]>>() {
                        @Override
                        public void call(final Triple<Group[], Report[], ReportGroup[]> triple) {
                            // All three lists go into one async transaction, so they commit
                            // together; copyToRealmOrUpdate inserts new rows and overwrites rows
                            // whose key already exists, and showReports may run before the commit.
                            db.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    realm.copyToRealmOrUpdate(Arrays.asList(triple.first));
                                    realm.copyToRealmOrUpdate(Arrays.asList(triple.second));
                                    realm.copyToRealmOrUpdate(Arrays.asList(triple.third));
                                }
                            });
                        }
                    })
                    .subscribe(new Observer<Triple<Group[], Report[], ReportGroup[]>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            logger.error(Log.getStackTraceString(throwable));
                            view.showError(throwable.getMessage());
                        }

                        @Override
                        public void onNext(Triple<Group[], Report[], ReportGroup[]> triple) {
                            view.showReports();
                        }
                    });

        } else {
            // Everything needed is already stored, so no request is made; the stream cancelled
            // above is not replaced.
            view.showReports();
        }
    }

    @Override
    public void onMapButtonClick() {
        // Same readiness check as the driver-quality button; only the screen opened differs.
        getGroups(new Observer<Integer>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                logger.error(Log.getStackTraceString(throwable));
                view.showError(throwable.getMessage());
            }

            @Override
            public void onNext(Integer count) {
                view.showMap();
            }
        });
    }

    @Override
    public void onTrackButtonClick() {
        getGroups(new Observer<Integer>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                logger.error(Log.getStackTraceString(throwable));
                view.showError(throwable.getMessage());
            }

            @Override
            public void onNext(Integer count) {
                view.showTracks();
            }
        });
    }

    @Override
    public void onRestoreSession() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // The presenter reads the session only through view.getSession(), so the view has to keep
        // the Session passed to showRestoreSession for later requests to use it.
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
                        view.showRestoreSession(session);
                    }
                });
    }

    @Override
    public void onStop() {
        // db is opened only in the constructor, so any action after this would query or write
        // through a closed Realm.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if (!db.isClosed()) {
            db.close();
        }
    }

    /**
     * Makes sure the Group table is filled, then emits one group count to observer on the main
     * thread: from Realm when rows exist, otherwise from a fetch whose result is also stored.
     * Example: 4 stored groups emit 4 with no request; an empty table fetches, say, 6 groups,
     * starts storing them and emits 6.
     */
    private void getGroups(final Observer<Integer> observer) {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        logger.debug("getGroups CLick");
        // A RealmResults observable emits again whenever the Group table changes. Only its first
        // result is taken, so one press opens the screen once.
        if (db.where(Group.class).count() > 0) {
            // The query runs on db, so it is subscribed and observed on the main thread.
            subscription = db
                    .where(Group.class)
                    .findAllAsync()
                    .asObservable()
                    .take(1)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<RealmResults<Group>, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(RealmResults<Group> groups) {
                            return Observable.just(groups.size());
                        }
                    }).subscribe(observer);
        } else {
            // An empty server reply still emits 0, so the screen opens even when there are no
            // groups.
            subscription = model.getGroups(view.getServerDns(), view.getServerType(), view.getSession().getSid())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<Group[]>() {
                        @Override
                        public void call(final Group[] groups) {
                            // The async write may finish after the observer has already opened the
                            // screen.
                            db.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    realm.copyToRealmOrUpdate(Arrays.asList(groups));
                                }
                            });
                        }
                    })
                    .flatMap(new Func1<Group[], Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(Group[] groups) {
                            return Observable.just(groups.length);
                        }
                    })
                    .subscribe(observer);
        }
    }
}
