// Stand-in for Realm Java 1.x (io.realm.RealmObject): base class of the data model. It has no
// fields of its own (so Gson and Parcelable see only the model's). asObservable() emits the object
// at subscription and again after each commit that changed its table while it is still stored,
// on the subscribing thread's Looper.
package io.realm;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public abstract class RealmObject {

    public final <E extends RealmObject> Observable<E> asObservable() {
        final RealmObject self = this;
        return Observable.create(new Observable.OnSubscribe<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public void call(final Subscriber<? super E> subscriber) {
                final Realm realm = Realm.getDefaultInstance();
                // A live list of this one row: it is re-evaluated after commits to the row's table.
                final RealmResults<RealmObject> watch = new RealmResults<>(realm,
                        (Class<RealmObject>) self.getClass(), new RealmQuery.Condition() {
                            @Override
                            public boolean test(RealmObject row) {
                                return row == self;
                            }
                        }, null);
                final Runnable listener = new Runnable() {
                    @Override
                    public void run() {
                        if (!watch.isEmpty() && !subscriber.isUnsubscribed()) subscriber.onNext((E) self);
                    }
                };
                watch.addListener(listener);
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        watch.removeListener(listener);
                        realm.close();
                    }
                }));
                subscriber.onNext((E) self);
            }
        });
    }
}
