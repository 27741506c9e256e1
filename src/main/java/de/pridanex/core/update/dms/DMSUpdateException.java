/*
 * Checked exception for a failed DMS update that records whether the DMS had already been changed
 * when the failure happened. The constructors without that flag assume it had.
 */
package de.pridanex.core.update.dms;

/**
 * Fehler beim Einspielen eines DMS-Updates. {@link #isDmsModified()} gibt an, ob das DMS dabei
 * bereits verändert wurde.
 */
public class DMSUpdateException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Set once by each constructor; it is true unless the caller passes false, so only an explicit
     * false marks the DMS as untouched.
     */
    private final boolean dmsModified;

    public DMSUpdateException(String message) {
        this(message, true);
    }

    public DMSUpdateException(String message, boolean dmsModified) {
        super(message);
        this.dmsModified = dmsModified;
    }

    public DMSUpdateException(Throwable cause) {
        super(cause);
        this.dmsModified = true;
    }

    public DMSUpdateException(String message, Throwable cause) {
        this(message, cause, true);
    }

    public DMSUpdateException(String message, Throwable cause, boolean dmsModified) {
        super(message, cause);
        this.dmsModified = dmsModified;
    }

    public boolean isDmsModified() {
        return dmsModified;
    }
}
