/*
 * Registers JSON conversions with ObjectJson at most once: the java.time defaults, and a UUID
 * mapping that writes toString and parses the string back.
 */
package de.lanvotix.jgeneric.api;

import de.renvofen.jgeneric.ObjectJson;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class JGenericBootstrap {

    private static final AtomicBoolean INITILIZED = new AtomicBoolean(false);

    public static void initialize() {
        // compareAndSet lets only the first caller run the setup, even when calls overlap; later
        // calls return at once.
        if ( INITILIZED.compareAndSet(false, true) ) {
            ObjectJson.initJavaTimeDefault();

            ObjectJson.register(UUID.class, UUID::toString, s -> UUID.fromString((String)s));
        }
    }
}
