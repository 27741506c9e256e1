package de.renvofen.jgeneric;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a service method on the wire.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JRpcMethod {

    /**
     * Replaces the Java method name on both the client and the server side.
     */
    String value();
}
