package de.lanvotix;

import java.util.Objects;

/**
 * Fehlercode einer generischen Anfrage. Die bekannten Codes stehen als Konstanten bereit,
 * weitere Codes (z.B. "OSB400") entstehen über {@link #from(String)}.
 */
public final class ErrorCode {

	public static final ErrorCode PARAMETER_MISSING = new ErrorCode("E001", "Parameter fehlt");
	public static final ErrorCode PARAMETER_FORMAT_ERROR = new ErrorCode("E002", "Parameter hat ein ungültiges Format");
	public static final ErrorCode NO_SUCH_METHOD = new ErrorCode("E003", "Unbekannte Methode");

	/**
	 * from returns these shared instances for their codes, so a new constant must be added here
	 * too.
	 */
	private static final ErrorCode[] KNOWN = { PARAMETER_MISSING, PARAMETER_FORMAT_ERROR, NO_SUCH_METHOD };

	private final String code;
	private final String description;

	private ErrorCode(String code, String description) {
		this.code = code;
		this.description = description;
	}

	/**
	 * Liefert den Fehlercode zum angegebenen Code; unbekannte Codes erhalten keine Beschreibung.
	 */
	public static ErrorCode from(String code) {
		// A null code matches nothing here and then fails at requireNonNull with a
		// NullPointerException.
		for (ErrorCode errorCode : KNOWN) {
			if (errorCode.code.equals(code))
				return errorCode;
		}
		// An unknown code gets a new instance without description. Equality goes by code only, so
		// two such instances are equal.
		return new ErrorCode(Objects.requireNonNull(code, "code"), null);
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ErrorCode && ((ErrorCode) obj).code.equals(code);
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	@Override
	public String toString() {
		return code;
	}
}
