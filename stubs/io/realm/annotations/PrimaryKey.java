/*
 * Stand-in for Realm (an object store kept in the app's files): marks the field whose value identifies an
 * object, so that Realm.copyToRealmOrUpdate replaces the stored object with the same value.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PrimaryKey {
}
