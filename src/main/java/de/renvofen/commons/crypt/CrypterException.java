package de.renvofen.commons.crypt;

/**
 * A value could not be encrypted or decrypted.
 */
public class CrypterException extends Exception {

    /**
     * Fixed so serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public CrypterException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying Base64 or crypto failure as the cause.
     */
    public CrypterException(String message, Throwable cause) {
        super(message, cause);
    }
}
