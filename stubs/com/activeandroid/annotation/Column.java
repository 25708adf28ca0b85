/*
 * Stand-in for ActiveAndroid (an ORM over android.database.sqlite): marks a Model field as a column. notNull adds
 * NOT NULL; columns sharing an index group name get one index together.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * Required here; ActiveAndroid defaults it and then uses the field's name.
     */
    String name();

    boolean notNull() default false;

    String[] indexGroups() default {};
}
