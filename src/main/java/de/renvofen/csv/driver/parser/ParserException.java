package de.renvofen.csv.driver.parser;

/**
 * The CSV data does not have the expected form.
 */
public class ParserException extends Exception {

    /**
     * Exceptions are Serializable; the fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }
}
