package de.renvofen.commons;

/**
 * A value does not have the required format.
 */
public class FormatException extends Exception {

    /**
     * Fixed so serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, with no cause attached.
     */
    public FormatException(String message) {
        super(message);
    }
}
