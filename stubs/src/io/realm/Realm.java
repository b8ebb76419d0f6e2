// Stand-in for Realm Java 1.x (io.realm.Realm): the calls the app makes, over an in-memory store.
// The store is one per process: a table per model class, shared by every Realm instance on every
// thread. Rows are instances of the model classes themselves; copyToRealm* stores a copy made by
// reflection over the declared fields (and, like Realm, also stores the RealmObject and
// RealmList<RealmObject> values the object refers to). A commit notifies the live RealmResults of
// every open instance whose thread has a Looper, on that Looper, for the tables the transaction
// wrote or queried. Transactions are not rolled back: changes made before an exception stay.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class Realm implements Closeable {

    /** Work that runs inside a write transaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    /** Guards everything static below. */
    static final Object LOCK = new Object();
    /** Rows of each model class in insertion order, keyed by primary key (or by the row itself). */
    private static final Map<Class<?>, LinkedHashMap<Object, RealmObject>> TABLES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    /** One writer at a time, from the start of a transaction to its commit. */
    private static final ReentrantLock WRITE = new ReentrantLock();
    /** Tables the open transaction wrote or queried (a queried row may have been changed by a setter). */
    private static final Set<Class<?>> TOUCHED = new HashSet<>();
    /** Number of commits so far, and the commit that last changed each table. */
    private static long version;
    private static final Map<Class<?>, Long> CHANGED_AT = new HashMap<>();
    /** Open instances on Looper threads: they hear about commits. */
    private static final List<Realm> LIVE = new ArrayList<>();

    private final Handler handler;
    /** Results made by this instance; used only on its own thread, as with Realm. */
    private final List<WeakReference<RealmResults<?>>> results = new ArrayList<>();
    private boolean deliveryPosted;
    private volatile boolean closed;

    private Realm(Handler handler) {
        this.handler = handler;
    }

    /** A new instance for the calling thread; it is notified of commits if the thread has a Looper. */
    public static Realm getDefaultInstance() {
        Looper looper = Looper.myLooper();
        Realm realm = new Realm(looper == null ? null : new Handler(looper));
        if (looper != null) {
            synchronized (LOCK) {
                LIVE.add(realm);
            }
        }
        return realm;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        WRITE.lock();
        try {
            transaction.execute(this);
        } finally {
            commit();
        }
    }

    /** Runs the transaction at once on the calling thread; listeners hear of it on their Looper. */
    public void executeTransactionAsync(Transaction transaction) {
        executeTransaction(transaction);
    }

    /** Stores a copy of the object; a row with the same primary key must not exist yet. */
    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (LOCK) {
            return copy(object, false, new IdentityHashMap<RealmObject, RealmObject>());
        }
    }

    /** Stores a copy of the object, or copies its fields into the row with the same primary key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (LOCK) {
            return copy(object, true, new IdentityHashMap<RealmObject, RealmObject>());
        }
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> rows = new ArrayList<>();
        synchronized (LOCK) {
            IdentityHashMap<RealmObject, RealmObject> done = new IdentityHashMap<>();
            for (E object : objects) {
                rows.add(copy(object, true, done));
            }
        }
        return rows;
    }

    /** Empties every table. */
    public void deleteAll() {
        synchronized (LOCK) {
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> table : TABLES.entrySet()) {
                TOUCHED.add(table.getKey());
                table.getValue().clear();
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        synchronized (LOCK) {
            LIVE.remove(this);
        }
    }

    // ---- store ----

    private void commit() {
        synchronized (LOCK) {
            if (!TOUCHED.isEmpty()) {
                version++;
                for (Class<?> clazz : TOUCHED) {
                    CHANGED_AT.put(clazz, version);
                }
                TOUCHED.clear();
                for (final Realm realm : LIVE) {
                    if (!realm.deliveryPosted) {
                        realm.deliveryPosted = true;
                        realm.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                realm.deliver();
                            }
                        });
                    }
                }
            }
        }
        WRITE.unlock();
    }

    /** On this instance's Looper: re-evaluates the results whose table changed, then tells their listeners. */
    private void deliver() {
        synchronized (LOCK) {
            deliveryPosted = false;
        }
        if (closed) return;
        List<RealmResults<?>> changed = new ArrayList<>();
        for (WeakReference<RealmResults<?>> ref : new ArrayList<>(results)) {
            RealmResults<?> r = ref.get();
            if (r == null) {
                results.remove(ref);
            } else if (changedSince(r.table, r.version)) {
                r.evaluate();
                changed.add(r);
            }
        }
        for (RealmResults<?> r : changed) {
            r.notifyListeners();
        }
    }

    /** Called by each new RealmResults: it is kept up to date if this thread has a Looper. */
    void track(RealmResults<?> r) {
        if (handler != null) results.add(new WeakReference<RealmResults<?>>(r));
    }

    static long version() {
        return version;
    }

    private static boolean changedSince(Class<?> clazz, long since) {
        synchronized (LOCK) {
            Long at = CHANGED_AT.get(clazz);
            return at != null && at > since;
        }
    }

    /** The rows of a table that pass the condition, in insertion order. Caller holds LOCK. */
    static <E extends RealmObject> List<E> select(Class<E> clazz, RealmQuery.Condition condition) {
        if (WRITE.isHeldByCurrentThread()) TOUCHED.add(clazz);
        List<E> rows = new ArrayList<>();
        LinkedHashMap<Object, RealmObject> table = TABLES.get(clazz);
        if (table != null) {
            for (RealmObject row : table.values()) {
                if (condition.test(row)) rows.add(clazz.cast(row));
            }
        }
        return rows;
    }

    /** Removes the rows from their tables. */
    static void delete(List<? extends RealmObject> rows) {
        synchronized (LOCK) {
            for (RealmObject row : rows) {
                LinkedHashMap<Object, RealmObject> table = table(row.getClass());
                Object key = keyOf(row);
                if (table.get(key) == row) table.remove(key);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E object, boolean update, IdentityHashMap<RealmObject, RealmObject> done) {
        RealmObject row = done.get(object);
        if (row != null) return (E) row;
        Class<?> clazz = object.getClass();
        LinkedHashMap<Object, RealmObject> table = table(clazz);
        TOUCHED.add(clazz);
        Object key = keyOf(object);
        row = table.get(key);
        if (row == object) return object;
        if (row != null && !update) {
            throw new IllegalArgumentException("Primary key value already exists: " + key);
        }
        if (row == null) {
            row = newRow(clazz);
            table.put(primaryKey(clazz) == null ? new Identity(row) : key, row);
        }
        done.put(object, row);
        try {
            for (Field field : fields(clazz)) {
                field.set(row, stored(field, field.get(object), done));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return (E) row;
    }

    /** A field value as the row keeps it: referenced objects become stored rows, lists are never null. */
    private static Object stored(Field field, Object value, IdentityHashMap<RealmObject, RealmObject> done) {
        if (value instanceof RealmObject) {
            return copy((RealmObject) value, true, done);
        }
        if (RealmList.class.isAssignableFrom(field.getType())) {
            RealmList<RealmObject> list = new RealmList<>();
            if (value != null) {
                for (Object item : (List<?>) value) {
                    list.add(copy((RealmObject) item, true, done));
                }
            }
            return list;
        }
        return value;
    }

    private static RealmObject newRow(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No no-argument constructor in " + clazz.getName(), e);
        }
    }

    private static LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
        LinkedHashMap<Object, RealmObject> table = TABLES.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            TABLES.put(clazz, table);
        }
        return table;
    }

    private static Object keyOf(RealmObject row) {
        Field primaryKey = primaryKey(row.getClass());
        return primaryKey == null ? new Identity(row) : read(primaryKey, row);
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        return null;
    }

    /** The stored fields of a model class and its model superclasses. */
    static List<Field> fields(Class<?> clazz) {
        synchronized (LOCK) {
            List<Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || Modifier.isTransient(modifiers)
                                || field.isSynthetic()) {
                            continue;
                        }
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }
    }

    /** The field of a model class with this (Java) name. */
    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) return field;
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key of a row in a table without a primary key: the row itself, by identity. */
    private static final class Identity {
        private final Object row;

        Identity(Object row) {
            this.row = row;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Identity && ((Identity) other).row == row;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(row);
        }
    }
}
