// Stand-in for Realm Java 1.x (io.realm.annotations.PrimaryKey): marks the field that keys a model
// class's table; copyToRealmOrUpdate replaces the row with the same value. Kept at run time because
// the stand-in store reads it by reflection.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
