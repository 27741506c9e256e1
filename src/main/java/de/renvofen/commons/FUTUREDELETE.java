package de.renvofen.commons;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that is meant to be removed later.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface FUTUREDELETE {

    /**
     * Required, as there is no default. With SOURCE retention the annotation is not in the class
     * files, so it cannot be read at runtime.
     */
    String description();
}
