package de.renvofen.csv.driver;

/**
 * A CSV value cannot be read as the requested type.
 */
public class ValueFormatException extends Exception {

    /**
     * Fixed so serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Keeps the NumberFormatException as the cause.
     */
    public ValueFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
