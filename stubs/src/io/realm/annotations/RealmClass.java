// Stand-in for Realm Java 1.x (io.realm.annotations.RealmClass): marks a model class. The stand-in
// store needs no marking (every RealmObject subclass is a table), so this only has to exist.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
}
