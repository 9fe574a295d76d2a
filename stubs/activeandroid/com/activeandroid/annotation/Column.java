// Stands in for ActiveAndroid's annotation.Column (ActiveAndroid is not served here): a Model field
// stored in the column of this name.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * The name must be given here; in ActiveAndroid it may be left out, and the column then takes
     * the field's name.
     */
    String name();
}
