/*
 * Turns main-menu taps into screen changes. Each handler first cancels whatever request is still
 * running, then makes sure the data the next screen needs is in the local Realm store before
 * asking the view to open that screen. Groups, geo items and reports are read from the store when
 * present. Otherwise they are fetched from the server using the view's address, server type and
 * session id, and written back in a background transaction. Logout wipes the whole store, and
 * restoring a session logs in again with the view's credentials. A single subscription field is
 * shared, so starting any action cancels the one before it.
 */
package com.lorvizo.trackingm.core.mvp.presenter;

import android.content.Context;

import com.lorvizo.trackingm.core.mvp.model.Model;
import com.lorvizo.trackingm.core.mvp.model.ModelImpl;
import com.lorvizo.trackingm.core.mvp.model.api.util.tuple.Triple;
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem;
import com.lorvizo.trackingm.core.mvp.model.data.Group;
import com.lorvizo.trackingm.core.mvp.model.data.Report;
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup;
import com.lorvizo.trackingm.core.mvp.model.data.Session;
import com.lorvizo.trackingm.core.mvp.view.MainView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Arrays;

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

public class MainPresenterImpl implements MainPresenter {
    private MainView view;
    private Model model;
    private Realm db;
    /**
     * Holds the one request in flight. Every handler unsubscribes it before replacing it, so a
     * second tap cancels the first tap's pending result instead of opening two screens.
     */
    private Subscription subscription = Subscriptions.empty();

    public MainPresenterImpl(Context context, MainView view) {
        this.view = view;
        this.model = new ModelImpl();
        // A Realm instance may only be used on the thread that opened it, so every use of db below
        // sits behind observeOn(mainThread). onStop closes it.
        this.db = Realm.getDefaultInstance();
    }

    private static final Logger logger = LoggerFactory.getLogger(MainPresenterImpl.class);

    @Override
    public void onLogOutButtonClick() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // Both subscribeOn and observeOn use the main thread here, so the request subscription and
        // the synchronous store wipe in doOnNext both run there.
        subscription = model.logout(view.getServerDns(), view.getServerType(), view.getSession().getSid())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Deletes every stored object before onNext tells the view to log out, so
                        // the next login starts from an empty store. This transaction is
                        // synchronous and has committed before onNext runs.
                        db.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                realm.deleteAll();
                            }
                        });
                    }
                })
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed logout still logs the user out on screen, but doOnNext never
                        // ran, so the stored data is left in place.
                        logger.error(android.util.Log.getStackTraceString(e));
                        view.showLogout();
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        view.showLogout();
                    }
                });
    }

    @Override
    public void onGroupsButtonClick() {
        logger.debug("onGroupsButtonClick CLick");
        // getGroups makes sure groups are stored; this observer only decides which screen opens
        // once they are.
        getGroups(new Observer<Integer>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.error(android.util.Log.getStackTraceString(e));
                view.showError(e.getMessage());
            }

            @Override
            public void onNext(Integer data) {
                // data is the group count and is not checked, so an empty group list still opens
                // the screen.
                view.showGroups();
            }
        });
    }

    @Override
    public void onTrackButtonClick() {
        // Tracks need the same group data, so this reuses getGroups and only changes the screen
        // that opens.
        getGroups(new Observer<Integer>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.error(android.util.Log.getStackTraceString(e));
                view.showError(e.getMessage());
            }

            @Override
            public void onNext(Integer data) {
                view.showTracks();
            }
        });
    }

    @Override
    public void onGeoItemsButtonCkick() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // Used by both branches below, which each reduce their source to an item count first. The
        // count is ignored; only its arrival opens the screen.
        Observer<Integer> observer = new Observer<Integer>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.error(android.util.Log.getStackTraceString(e));
                view.showError(e.getMessage());
            }

            @Override
            public void onNext(Integer integer) {
                view.showGeoItems();
            }
        };
        // A single stored geo item counts as a full cache, so the server is not asked again until
        // the store is cleared, for example by logout.
        if (db.where(GeoItem.class).count() > 0) {
            // The results observable emits again each time stored GeoItems change; only its first
            // result is taken, so one tap opens the screen once.
            subscription = db.where(GeoItem.class).findAllAsync().asObservable().take(1)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<RealmResults<GeoItem>, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(RealmResults<GeoItem> geoItems) {
                            return Observable.just(geoItems.size());
                        }
                    })
                    .subscribe(observer);
        } else {
            // Nothing stored yet: the request runs on an io thread, and the switch to the main
            // thread happens before doOnNext because db is used there.
            subscription = model.getGeoItems(view.getServerDns(), view.getServerType(), view.getSession().getSid())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<GeoItem[]>() {
                        @Override
                        public void call(final GeoItem[] geoItems) {
                            // The write runs on Realm's background thread, and showGeoItems is
                            // called without waiting for it to commit.
                            db.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    realm.copyToRealmOrUpdate(Arrays.asList(geoItems));
                                }
                            });
                        }
                    })
                    .flatMap(new Func1<GeoItem[], Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(GeoItem[] geoItems) {
                            // Example: a reply of 12 items emits 12; an empty array emits 0 and
                            // still opens the screen.
                            return Observable.just(geoItems.length);
                        }
                    })
                    .subscribe(observer);
        }
    }

    @Override
    public void onNotificationsButtonClick() {
        // Only cancels the pending request; nothing is loaded and no screen opens here.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onDriverQualityButtonClick() {
        // Driver quality takes the same group path as the groups, tracks and map buttons.
        getGroups(new Observer<Integer>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.error(android.util.Log.getStackTraceString(e));
                view.showError(e.getMessage());
            }

            @Override
            public void onNext(Integer data) {
                view.showDriverQuality();
            }
        });
    }

    @Override
    public void onReportsButtonClick() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // Refetches all three lists when the store has neither reports nor report groups, or has
        // no groups. Example: 5 reports and 0 groups gives true, so all three are requested again;
        // 5 reports and 3 groups gives false and the screen opens at once.
        if ((db.where(Report.class).count() == 0 && db.where(ReportGroup.class).count() == 0) || db.where(Group.class).count() == 0) {
            // zip waits for one reply from each of the three requests and combines them. An error
            // from any one of them fails the whole step, so nothing is stored and an error is
            // shown.
            subscription = Observable.zip(
                    model.getGroups(view.getServerDns(), view.getServerType(), view.getSession().getSid()),
                    model.getReports(view.getServerDns(), view.getServerType(), view.getSession().getSid()),
                    model.getReportsGroup(view.getServerDns(), view.getServerType(), view.getSession().getSid()),
                    new Func3<Group[], Report[], ReportGroup[], Triple<Group[], Report[], ReportGroup[]>>() {
                        @Override
                        public Triple<Group[], Report[], ReportGroup[]>
                        call(Group[] groups, Report[] reports, ReportGroup[] reportGroups) {
                            return new Triple<>(groups, reports, reportGroups);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<Triple<Group[], Report[], ReportGroup[]>>() {
                        @Override
                        public void call(final Triple<Group[], Report[], ReportGroup[]> triple) {
                            // All three lists are written in one background transaction and commit
                            // together. showReports runs without waiting for that commit.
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
                        public void onError(Throwable e) {
                            logger.error(android.util.Log.getStackTraceString(e));
                            view.showError(e.getMessage());
                        }

                        @Override
                        public void onNext(Triple<Group[], Report[], ReportGroup[]> data) {
                            view.showReports();
                        }
                    });
        } else {
            // Stored data is enough, so the screen opens with no request, and the shared
            // subscription stays cancelled.
            view.showReports();
        }
    }

    @Override
    public void onMapButtonClick() {
        // The map also needs groups first, so this follows the same cache-or-fetch path.
        getGroups(new Observer<Integer>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.error(android.util.Log.getStackTraceString(e));
                view.showError(e.getMessage());
            }

            @Override
            public void onNext(Integer data) {
                view.showMap();
            }
        });
    }

    @Override
    public void onRestoreSession() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // Logs in again with the login and password the view holds, and passes the resulting
        // Session to the view; on failure only an error is shown.
        subscription = model.login(view.getServerDns(),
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
                });
    }


    @Override
    public void onStop() {
        // The pending request is cancelled first so its callbacks no longer reach the view or db.
        // The isClosed check guards a repeated call after the store is already closed.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if (!db.isClosed()) {
            db.close();
        }
    }

    /**
     * Cache-or-fetch for groups, shared by four buttons. It emits the stored group count, or
     * fetches groups, stores them in the background and emits the fetched count, all to the
     * caller's observer. Like every handler, it replaces the shared subscription.
     */
    private void getGroups(Observer<Integer> observer) {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        logger.debug("getGroups CLick");
        // Any stored group means no request is made. Groups are refreshed only through the reports
        // path or after the store is cleared.
        if (db.where(Group.class).count() > 0) {
            // Only the first result of the live query: it emits again whenever groups change.
            subscription = db.where(Group.class).findAllAsync().asObservable().take(1)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Func1<RealmResults<Group>, Observable<Integer>>() {
                        @Override
                        public Observable<Integer> call(RealmResults<Group> groups) {
                            return Observable.just(groups.size());
                        }
                    })
                    .subscribe(observer);
        } else {
            subscription = model.getGroups(view.getServerDns(), view.getServerType(), view.getSession().getSid())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<Group[]>() {
                        @Override
                        public void call(final Group[] groups) {
                            // Written off the main thread, so the caller's screen may open before
                            // this write commits.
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
                            // Example: 4 fetched groups emit 4 to the caller's observer.
                            return Observable.just(groups.length);
                        }
                    })
                    .subscribe(observer);
        }
    }
}
