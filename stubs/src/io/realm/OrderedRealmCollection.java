// Stand-in for Realm Java 1.x (io.realm.OrderedRealmCollection): the list type RealmBaseAdapter
// takes; RealmResults is one.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E extends RealmObject> extends List<E> {
}
