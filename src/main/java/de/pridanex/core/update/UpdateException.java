/*
 * Checked exception for update failures, built from a message and optionally the underlying cause.
 */
package de.pridanex.core.update;

public class UpdateException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
