package de.pridanex.api.license;

/**
 * Eine Lizenz konnte nicht bezogen oder geprüft werden. Der Fehlercode benennt den Grund (z.B. 1565:
 * keine freien Lizenzen mehr im Pool).
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public LicenseException(String message) {
		// Without an explicit reason the error code is 0.
		this(0, message);
	}

	public LicenseException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
