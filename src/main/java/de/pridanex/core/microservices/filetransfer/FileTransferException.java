/*
 * Checked exception for failed file transfers, carrying a message and optionally the underlying
 * cause.
 */
package de.pridanex.core.microservices.filetransfer;

public class FileTransferException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileTransferException(String message) {
        super(message);
    }

    public FileTransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
