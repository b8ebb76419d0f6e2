// Stand-in for Realm Java 1.x (io.realm.RealmResults): a live, read-only list of the rows a query
// matched. It is evaluated when made, and again on its Realm's Looper after each commit that
// changed its table; asObservable() emits it at subscription and after each such re-evaluation.
// Results are always loaded (the stand-in's "async" queries run at once).
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {

    final Class<E> table;
    /** Store version this list was last evaluated at. */
    long version;
    private final RealmQuery.Condition condition;
    private final Field sortField;
    private List<E> rows = new ArrayList<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    RealmResults(Realm realm, Class<E> table, RealmQuery.Condition condition, Field sortField) {
        this.table = table;
        this.condition = condition;
        this.sortField = sortField;
        evaluate();
        realm.track(this);
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Emits this list now and after each re-evaluation, on the thread of the Realm that made it. */
    public Observable<RealmResults<E>> asObservable() {
        return Observable.create(new Observable.OnSubscribe<RealmResults<E>>() {
            @Override
            public void call(final Subscriber<? super RealmResults<E>> subscriber) {
                final Runnable listener = new Runnable() {
                    @Override
                    public void run() {
                        if (!subscriber.isUnsubscribed()) subscriber.onNext(RealmResults.this);
                    }
                };
                addListener(listener);
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        removeListener(listener);
                    }
                }));
                subscriber.onNext(RealmResults.this);
            }
        });
    }

    /** Deletes every row of this list from the store (inside a transaction). */
    public boolean deleteAllFromRealm() {
        Realm.delete(rows);
        boolean deleted = !rows.isEmpty();
        rows = new ArrayList<>();
        return deleted;
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    void notifyListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    void evaluate() {
        synchronized (Realm.LOCK) {
            List<E> found = Realm.select(table, condition);
            if (sortField != null) {
                Collections.sort(found, new Comparator<E>() {
                    @Override
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    public int compare(E a, E b) {
                        Comparable x = (Comparable) Realm.read(sortField, a);
                        Comparable y = (Comparable) Realm.read(sortField, b);
                        if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
                        return x.compareTo(y);
                    }
                });
            }
            rows = found;
            version = Realm.version();
        }
    }
}
