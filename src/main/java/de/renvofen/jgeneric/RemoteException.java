package de.renvofen.jgeneric;

/**
 * Failure of a remote call: an error answer of the remote side or a transport problem.
 */
public class RemoteException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteException(String message) {
        super(message);
    }

    /**
     * The cause holds the I/O or parse failure of the call.
     */
    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
