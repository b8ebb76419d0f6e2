// Stand-in for Realm Java 1.x (io.realm.RealmQuery): conditions on the Java field names of a model
// class, read by reflection. Conditions are joined by AND; or() starts a new AND group, and a row
// matches if any group matches. As in Realm, a query that ends in or() throws when it is run. The
// "Async" finds evaluate at once, so their results are already loaded.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    /** A test on one row. */
    interface Condition {
        boolean test(RealmObject row);
    }

    /** A test on one field value. */
    private interface ValueTest {
        boolean test(Object value);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<List<Condition>> groups = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<Condition>());
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return add(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                return value == null ? v == null : value.equals(v);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final Long value) {
        return add(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                return value == null ? v == null : v instanceof Number && ((Number) v).longValue() == value;
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final Boolean value) {
        return add(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                return value == null ? v == null : value.equals(v);
            }
        });
    }

    /** Case-sensitive substring match. */
    public RealmQuery<E> contains(String fieldName, final String value) {
        return add(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                return v != null && v.toString().contains(value);
            }
        });
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, final long value) {
        return add(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                return v instanceof Number && ((Number) v).longValue() >= value;
            }
        });
    }

    public RealmQuery<E> lessThan(String fieldName, final long value) {
        return add(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                return v instanceof Number && ((Number) v).longValue() < value;
            }
        });
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, final long value) {
        return add(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                return v instanceof Number && ((Number) v).longValue() <= value;
            }
        });
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Condition>());
        return this;
    }

    public long count() {
        synchronized (Realm.LOCK) {
            return Realm.select(clazz, condition()).size();
        }
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, condition(), null);
    }

    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    /** Ascending by the field; nulls first. */
    public RealmResults<E> findAllSortedAsync(String fieldName) {
        return new RealmResults<>(realm, clazz, condition(), Realm.field(clazz, fieldName));
    }

    /** The first matching row in insertion order, or null. */
    public E findFirst() {
        synchronized (Realm.LOCK) {
            List<E> rows = Realm.select(clazz, condition());
            return rows.isEmpty() ? null : rows.get(0);
        }
    }

    private RealmQuery<E> add(String fieldName, final ValueTest test) {
        final Field field = Realm.field(clazz, fieldName);
        groups.get(groups.size() - 1).add(new Condition() {
            @Override
            public boolean test(RealmObject row) {
                return test.test(Realm.read(field, row));
            }
        });
        return this;
    }

    /** The conditions as they are now: later changes to this query do not change it. */
    private Condition condition() {
        if (groups.size() > 1 && groups.get(groups.size() - 1).isEmpty())
            throw new UnsupportedOperationException("Missing right-hand side of OR");
        final List<List<Condition>> anyOf = new ArrayList<>();
        for (List<Condition> group : groups) {
            if (!group.isEmpty()) anyOf.add(new ArrayList<>(group));
        }
        return new Condition() {
            @Override
            public boolean test(RealmObject row) {
                if (anyOf.isEmpty()) return true;
                for (List<Condition> group : anyOf) {
                    boolean all = true;
                    for (Condition condition : group) {
                        if (!condition.test(row)) {
                            all = false;
                            break;
                        }
                    }
                    if (all) return true;
                }
                return false;
            }
        };
    }
}
