/*
 * Checked exception for a DMS update package in the wrong format. It is built from a message, a
 * cause or both, and holds no other state.
 */
package de.pridanex.core.update.dms;

/**
 * Das DMS-Updatepaket hat ein falsches Format.
 */
public class DMSUpdatePackageFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public DMSUpdatePackageFormatException(String message) {
        super(message);
    }

    public DMSUpdatePackageFormatException(Throwable cause) {
        super(cause);
    }

    public DMSUpdatePackageFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
