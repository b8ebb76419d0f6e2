// Stand-in for Realm Java 1.x (io.realm.RealmList): a to-many field of a model class, here a plain
// java.util list. Storing the owning object also stores the objects in the list.
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {

    public RealmList() {
    }
}
