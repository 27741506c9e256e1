package de.renvofen.commons;

/**
 * A file system operation of {@link FileUtils} failed.
 */
public class FileUtilsException extends Exception {

    /**
     * Fixed so serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, with no cause attached.
     */
    public FileUtilsException(String message) {
        super(message);
    }
}
