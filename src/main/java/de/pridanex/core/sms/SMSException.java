/*
 * Checked exception for SMS failures: the message-only form serves validation errors, the
 * two-argument form wraps transport or parse errors.
 */
package de.pridanex.core.sms;

public class SMSException extends Exception {

    private static final long serialVersionUID = 1L;

    public SMSException(String message) {
        super(message);
    }

    public SMSException(String message, Throwable cause) {
        super(message, cause);
    }
}
