/*
 * Checked exception that carries a message and optionally a cause, so callers must declare or
 * handle it.
 */
package de.pridanex.core.microservices.printserver;

public class PrinterDriverInstallationException extends Exception {

    private static final long serialVersionUID = 1L;

    public PrinterDriverInstallationException(String message) {
        super(message);
    }

    public PrinterDriverInstallationException(String message, Throwable cause) {
        super(message, cause);
    }
}
