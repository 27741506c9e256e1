package de.renvofen.csv.jlcp;

/**
 * CSV data could not be mapped to entities.
 */
public class CSVProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The cause keeps the parser, I/O or reflection failure behind this one.
     */
    public CSVProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
