package de.renvofen.jgeneric;

/**
 * Thrown by a server handler to reject a request; the caller gets a JSON-RPC error.
 */
public class HandlerFault extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message becomes the error message under code HANDLER_FAULT (-32001).
     */
    public HandlerFault(String message) {
        super(message);
    }
}
